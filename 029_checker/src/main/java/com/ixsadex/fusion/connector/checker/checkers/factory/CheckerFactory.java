package com.ixsadex.fusion.connector.checker.checkers.factory;

import com.google.inject.ImplementedBy;
import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.schema.Model;

import java.util.Optional;

/**
 * Factory for Checkers.
 * It can be used to get a {@link Checker} implementation for a given {@link Model} configuration.
 */
@ImplementedBy(DefaultCheckerFactory.class)
public interface CheckerFactory {

  /**
   * Create a {@link Checker} for a given {@link Model} configuration.
   *
   * @param config the configuration of a checker
   * @param <C>    the type of the configuration
   * @param <CHECKER>    the type of the checker
   *
   * @return optional of the checker, may be empty if no implementation is found for the given configuration
   */
  <C extends Model, CHECKER extends Checker> Optional<CHECKER> create(C config);
}
