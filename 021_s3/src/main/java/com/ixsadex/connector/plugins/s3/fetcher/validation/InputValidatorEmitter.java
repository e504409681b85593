/*
 * Runs one InputValidator check per method and turns the outcome into a boolean. It returns true
 * when the result has no failure; otherwise it emits a skip for the S3 input carrying the
 * checker's failures and returns false, letting callers stop handling that input. The three
 * methods follow the same steps and differ only in the check they run.
 */
package com.ixsadex.connector.plugins.s3.fetcher.validation;

import com.ixsadex.connector.plugins.s3.input.S3Input;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;

import java.util.Optional;

import javax.inject.Inject;

public class InputValidatorEmitter {

    private final InputValidator validator;

    @Inject
    public InputValidatorEmitter(final InputValidator validator) {
        this.validator = validator;
    }

    public boolean regexChecker(TypedEmitter emitter, S3Input input, NamedCheckerInput name) {
        CheckerResult result = validator.regexCheck(name);
        Optional<FailedCheckerResult> failedResult = result.getFailedResult();

        if (!failedResult.isPresent()) {
            return true;
        }

        // The skip reason is the checker's own failure list, so the input is recorded as skipped
        // rather than dropped silently.
        emitter.emitSkip(input, failedResult.get().getFailures());

        return false;
    }

    public boolean extensionChecker(TypedEmitter emitter, S3Input input, NamedCheckerInput name) {
        CheckerResult result = validator.extensionCheck(name);
        Optional<FailedCheckerResult> failedResult = result.getFailedResult();

        if (!failedResult.isPresent()) {
            return true;
        }

        emitter.emitSkip(input, failedResult.get().getFailures());

        return false;
    }

    public boolean sizeChecker(TypedEmitter emitter, S3Input input, Long size) {
        // The size is wrapped in a lambda as the SizedCheckerInput and passed on as given,
        // including null.
        CheckerResult result = validator.sizeCheck(() -> size);
        Optional<FailedCheckerResult> failedResult = result.getFailedResult();

        if (!failedResult.isPresent()) {
            return true;
        }

        emitter.emitSkip(input, failedResult.get().getFailures());

        return false;
    }
}
