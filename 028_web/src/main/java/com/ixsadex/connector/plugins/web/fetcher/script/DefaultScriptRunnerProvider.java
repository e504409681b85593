/*
 * Supplies a ScriptRunner per request, returning a disabled runner only when the managed system
 * property parses as "true".
 */
package com.ixsadex.connector.plugins.web.fetcher.script;

import javax.inject.Provider;

public class DefaultScriptRunnerProvider implements Provider<ScriptRunner> {
    @Override
    public ScriptRunner get() {
        boolean disableJs = Boolean.parseBoolean(System.getProperty("com.ixsadex.fusion.managed", "false"));
        if (disableJs) {
            return new DisabledScriptRunner();
        }
        return new ScriptRunner();
    }
}
