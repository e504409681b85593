package com.ixsadex.fusion.connector.checker.checkers;

import com.ixsadex.fusion.connector.checker.input.CheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.schema.Model;

import java.util.function.Function;

/**
 * Checkers arbitrate the ability for downstream processing of data based on a
 * given set of criteria, of which there are many variants.
 * In general, this interface encourages the use of functional composition by
 * requiring any Checker to be a Function.
 *
 * @param <I> type of the checker's input
 * @param <C> type of the checker's configuration
 */
public interface Checker<I extends CheckerInput, C extends Model> extends Function<I, CheckerResult> {
  /**
   * Shared failure reason for an input that cannot be evaluated at all, such as a null name or a
   * path that cannot be parsed.
   */
  String INVALID_ITEM = "invalid-item";

}
