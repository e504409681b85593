/*
 * Recrawl rule that hands the decision to a refresh-policy script from the config. The constructor
 * loads the script and checks that a shouldRefresh function exists, throwing WebConnectorException
 * otherwise. Each shouldRecrawl call passes the input's ID and selected metadata to that function
 * and returns its Boolean.
 */
package com.ixsadex.connector.plugins.web.fetcher.recrawl;

import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.RecrawlRulesConfig;
import com.ixsadex.connector.plugins.web.fetcher.script.ArgsAndReturnType;
import com.ixsadex.connector.plugins.web.fetcher.script.ScriptRunner;
import com.ixsadex.connector.plugins.web.fetcher.script.ScriptRunnerException;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

public class RecrawlScript implements RecrawlRule {

    public static final String SHOULD_REFRESH_FUNCTION = "shouldRefresh";

    private final ScriptRunner runner;

    public RecrawlScript(RecrawlRulesConfig config, ScriptRunner scriptRunner) {
        try {
            this.runner = scriptRunner;
            this.runner.init(config.refreshScript());

            // hasFunction is probed with arguments built from a throwaway input, so the check uses
            // the same argument shape as real calls.
            if (!this.runner.hasFunction(SHOULD_REFRESH_FUNCTION,
                    new ShouldRefreshArgsAndReturnType(new FetchInput.Builder("foo").build()))) {
                throw new WebConnectorException("Missing 'shouldRefresh()' in refresh-policy script or Javascript " +
                        "execution is not allowed.");
            }
        } catch (ScriptRunnerException e) {
            // Script-runner errors during init or the probe are wrapped, so a bad script stops the
            // rule set from being built.
            throw new WebConnectorException("Failed to initialize the refresh-policy script-runner", e);
        }
    }

    @Override
    public boolean shouldRecrawl(FetchInput ci) {
        try {
            return this.runner.runFunction(SHOULD_REFRESH_FUNCTION, new ShouldRefreshArgsAndReturnType(ci));

        } catch (ScriptRunnerException e) {
            // A script failure on one input is rethrown rather than treated as false.
            throw new WebConnectorException("Could not execute shouldRefresh() function", e);
        }
    }

    private static final class ShouldRefreshArgsAndReturnType extends ArgsAndReturnType<Boolean> {

        private final Object[] args;

        private ShouldRefreshArgsAndReturnType(FetchInput ci) {
            // The argument order is the script's parameter order: id, lastModified, lastFetched,
            // lastEmitted, signature, error.
            this.args = new Object[] {
                    ci.getId(),
                    ci.getMetadata().get("lastModified"),
                    ci.getMetadata().get("lastFetched"),
                    ci.getMetadata().get("lastEmitted"),
                    ci.getMetadata().get("signature"),
                    ci.getMetadata().get("error")
            };
        }

        @Override
        public Class<Boolean> getReturnType() {
            return Boolean.class;
        }

        @Override
        public Object[] getArgs() {
            return this.args;
        }

        /**
         * No checks are done; metadata values are passed through as stored.
         */
        @Override
        public void validateArgs() { }
    }

}
