package com.ixsadex.fusion.connector.checker.provider;

import com.ixsadex.fusion.connector.checker.checkers.factory.CheckerFactory;
import com.ixsadex.fusion.connector.checker.processor.CheckerProcessor;

import javax.inject.Provider;

/**
 * Base of the providers that assemble a connector's checker processor from the checker factory.
 */
public abstract class CheckerProcessorProvider<T> implements Provider<CheckerProcessor<T>> {

    protected final CheckerFactory checkerFactory;

    protected CheckerProcessorProvider(CheckerFactory checkerFactory) {
        this.checkerFactory = checkerFactory;
    }
}
