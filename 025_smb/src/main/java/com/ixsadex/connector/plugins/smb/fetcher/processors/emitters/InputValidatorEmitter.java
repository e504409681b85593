/*
 * Wraps the three InputValidator checks for use inside processors. Each method runs one check. On
 * failure it emits a skip for the input carrying the validator's failure list and returns false;
 * on success it returns true. A caller can therefore chain the checks and stop at the first one
 * that skips the input. The regex check accepts any typed input, while the extension and size
 * checks take only file inputs.
 */
package com.ixsadex.connector.plugins.smb.fetcher.processors.emitters;

import com.ixsadex.connector.plugins.smb.inputs.FileInput;
import com.ixsadex.connector.plugins.smb.validation.InputValidator;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.input.SizedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputValidatorEmitter
{
  private static final Logger logger = LoggerFactory.getLogger(InputValidatorEmitter.class);

  private final InputValidator validator;

  @Inject
  public InputValidatorEmitter(InputValidator validator)
  {
    this.validator = validator;
  }

  public boolean regexChecker(TypedEmitter emitter, GsonModel.TypedInput input, NamedCheckerInput name)
  {
    CheckerResult result = validator.regexChecker(name);
    Optional<FailedCheckerResult> failedResult = result.getFailedResult();
    // A present failed result means the check rejected the name; the input is then skipped with
    // the failures, not reported as an error.
    if (failedResult.isPresent()) {
      logger.debug("Regex filtering input={}", name);
      emitter.emitSkip(input, failedResult.get().getFailures());
      return false;
    }
    return true;
  }

  public boolean extensionChecker(TypedEmitter emitter, FileInput input, NamedCheckerInput name)
  {
    CheckerResult result = validator.extensionChecker(name);
    Optional<FailedCheckerResult> failedResult = result.getFailedResult();
    if (failedResult.isPresent()) {
      logger.debug("Extension filtering input={}", name);
      emitter.emitSkip(input, failedResult.get().getFailures());
      return false;
    }
    return true;
  }

  public boolean sizeChecker(TypedEmitter emitter, FileInput input, SizedCheckerInput size)
  {
    CheckerResult result = validator.sizeChecker(size);
    Optional<FailedCheckerResult> failedResult = result.getFailedResult();
    // Same rule as the name checks, applied to the size carried by the sized checker input.
    if (failedResult.isPresent()) {
      logger.debug("Size filtering input={}", size);
      emitter.emitSkip(input, failedResult.get().getFailures());
      return false;
    }
    return true;
  }
}
