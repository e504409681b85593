/*
 * Contract for running registered checkers against an entity of type T to produce one
 * CheckerResult. The add overloads register a checker either directly or from a config. Each may
 * take a predicate that decides whether the checker applies, and a mapper that turns T into the
 * checker's input type.
 */
package com.ixsadex.fusion.connector.checker.processor;

import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.connector.checker.input.CheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.schema.Model;

import java.util.function.Function;
import java.util.function.Predicate;

public interface CheckerProcessor<T> {

    CheckerResult process(T entityName);

    <I extends CheckerInput, C extends Model> void add(Checker<I, C> checker, Function<T, I> mapper);

    <I extends CheckerInput, C extends Model> void add(Checker<I, C> checker, Predicate<T> inputTest, Function<T, I> mapper);

    <I extends CheckerInput, C extends Model> void add(C config, Predicate<T> testInput, Function<T, I> mapper) throws Exception;

    <I extends CheckerInput, C extends Model> void add(C config, Function<T, I> inputMapper) throws Exception;

    <I extends CheckerInput, C extends Model> void add(Checker<I, C> checker, Predicate<T> testInput);

    <I extends CheckerInput, C extends Model> void add(Checker<I, C> checker);

}
