/*
 * Turns InputValidator results into skip emissions for Box inputs. Each method runs one check. If
 * the result has no failure, it returns true. Otherwise it logs the item, emits a skip for the
 * BoxInput carrying the failure list, and returns false. The boolean tells the caller whether the
 * item passed. The methods share no state, so callers choose which checks run and in what order.
 */
package com.ixsadex.connector.plugins.box.fetcher.validation;

import com.ixsadex.connector.plugins.box.input.BoxInput;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.input.SizedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputValidatorEmitter {

  private static final Logger logger = LoggerFactory.getLogger(InputValidatorEmitter.class);

  private final InputValidator validator;

  @Inject
  public InputValidatorEmitter(final InputValidator validator) {
    this.validator = validator;
  }

  public boolean regexChecker(
      final TypedEmitter emitter, final BoxInput input, final NamedCheckerInput name) {
    // A result with an empty failed part means the name passed, and nothing is emitted.
    final CheckerResult result = validator.checkRegex(name);
    final Optional<FailedCheckerResult> failedResult = result.getFailedResult();
    if (!failedResult.isPresent()) {
      return true;
    }
    logger.info("Skipping item [{}], it didn't pass the regex validation", name.getName());
    // The skip is attached to the BoxInput, not to the checker input, so the skipped item is the
    // one being processed.
    emitter.emitSkip(input, failedResult.get().getFailures());
    return false;
  }

  public boolean extensionChecker(
      final TypedEmitter emitter, final BoxInput input, final NamedCheckerInput name) {
    final CheckerResult result = validator.checkExtension(name);
    final Optional<FailedCheckerResult> failedResult = result.getFailedResult();
    if (!failedResult.isPresent()) {
      return true;
    }
    logger.info("Skipping item [{}], it didn't pass the extension validation", name.getName());
    // Same skip path as the regex check, differing only in the checker used and the log text.
    emitter.emitSkip(input, failedResult.get().getFailures());
    return false;
  }

  public boolean sizeChecker(
      final TypedEmitter emitter, final BoxInput input, final SizedCheckerInput size) {
    final CheckerResult result = validator.checkSize(size);
    final Optional<FailedCheckerResult> failedResult = result.getFailedResult();
    if (!failedResult.isPresent()) {
      return true;
    }
    // The log uses the input id here, because a sized checker input is not read for a name.
    logger.info("Skipping item [{}], it didn't pass the size validation", input.inputId());
    emitter.emitSkip(input, failedResult.get().getFailures());
    return false;
  }
}
