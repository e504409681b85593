/*
 * Chains boolean steps so that a later step runs only while every earlier one returned true. Each
 * condition is evaluated at once when it is passed in, and once one returns false, the later
 * conditions are never called.
 */
package com.ixsadex.connectors.components.processor.chained;

import java.util.function.BooleanSupplier;

public class ChainedContinueSupplier {

    private ChainedContinueSupplier() {
    }

    public static ChainedSupplier chained(BooleanSupplier condition) {
        return new ChainedSupplier(condition);
    }

    public static class ChainedSupplier {

        boolean proceed;

        ChainedSupplier(BooleanSupplier condition) {
            // The condition runs here in the constructor, not lazily.
            this.proceed = condition.getAsBoolean();
        }

        /**
         * When proceed is false, this returns the same instance, so a false result carries through
         * every remaining call without evaluating them.
         */
        public ChainedSupplier ifContinue(BooleanSupplier condition) {
            if (proceed) {
                return new ChainedSupplier(condition);
            }

            return this;
        }

    }

}
