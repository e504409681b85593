/*
 * Evaluates an entity against an ordered list of checkers, each wrapped with an applicability
 * predicate and an input mapper. Every add overload ends in the three-argument checker form, which
 * appends a RuntimeChecker. The config-based overloads first ask the injected CheckerFactory for a
 * checker and register nothing when it returns empty. The list is changed by add and read by
 * process without synchronization.
 */
package com.ixsadex.fusion.connector.checker.processor;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.connector.checker.checkers.factory.CheckerFactory;
import com.ixsadex.fusion.connector.checker.input.CheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.PassedCheckerResult;
import com.ixsadex.fusion.schema.Model;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.inject.Inject;

public class DefaultCheckerProcessor<T> implements CheckerProcessor<T> {

    /**
     * Registration order is evaluation order, and this matters because process stops at the first
     * failure.
     */
    private final List<RuntimeChecker<T, ? extends CheckerInput, ? extends Model>> checkers = Lists.newArrayList();
    private final CheckerFactory factory;

    @Inject
    public DefaultCheckerProcessor(CheckerFactory factory) {
        this.factory = factory;
    }

    @Override
    public CheckerResult process(T input) {
        // the first failing applicable checker decides the result
        return checkers.stream()
                .filter(mappedChecker -> mappedChecker.test(input))
                .map(mappedChecker -> mappedChecker.process(input))
                .filter(CheckerResult::failed)
                .findFirst()
                .orElse(PassedCheckerResult.passedResult());
    }

    @Override
    public <I extends CheckerInput, C extends Model> void add(Checker<I, C> checker, Function<T, I> mapper) {
        // An always-true predicate makes the checker apply to every input.
        add(checker, input -> true, mapper);
    }

    @Override
    public <I extends CheckerInput, C extends Model> void add(Checker<I, C> checker, Predicate<T> inputTest, Function<T, I> mapper) {
        checkers.add(new RuntimeChecker<>(checker, inputTest, mapper));
    }

    @Override
    public <I extends CheckerInput, C extends Model> void add(C config, Predicate<T> testInput, Function<T, I> inputMapper) {
        // The factory returns a raw Optional<Checker>. When it is empty, registration is skipped,
        // so a config with no matching checker adds no check.
        Optional<Checker> checker = factory.create(config);
        if (checker.isPresent()) {
            add(checker.get(), testInput, inputMapper);
        }
    }

    @Override
    public <I extends CheckerInput, C extends Model> void add(C config, Function<T, I> inputMapper) {
        add(config, input -> true, inputMapper);
    }

    @Override
    public <I extends CheckerInput, C extends Model> void add(Checker<I, C> checker, Predicate<T> testInput) {
        add(checker, testInput, input -> (I)input);
    }

    @Override
    public <I extends CheckerInput, C extends Model> void add(Checker<I, C> checker) {
        // The cast to Predicate<T> selects the two-argument predicate overload, because a bare
        // lambda would also fit Function<T, I> and the call would be ambiguous.
        add(checker, (Predicate<T>) input -> true);
    }

    /**
     * Its own T shadows the outer T. It implements both Predicate and Function, so process can
     * filter with test and then map with apply.
     */
    class RuntimeChecker<T, I extends CheckerInput, C extends Model> implements Predicate<T>, Function<T, I> {

        private final Checker<I, C> checker;
        private final Predicate<T> inputTest;
        private final Function<T, I> mapper;

        public RuntimeChecker(Checker<I, C> checker, Predicate<T> inputTest, Function<T, I> mapper) {
            this.checker = checker;
            this.inputTest = inputTest;
            this.mapper = mapper;
        }

        /**
         * Maps the entity through apply and then runs the checker. The predicate is not consulted
         * here, so callers must call test first.
         */
        CheckerResult process(T input) {
            return checker.apply(apply(input));
        }

        @Override
        public I apply(T input) {
            return mapper.apply(input);
        }

        @Override
        public boolean test(T input) {
            return inputTest.test(input);
        }

    }

}
