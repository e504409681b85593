/*
 * Turns script execution off: initialization does nothing, every function is reported missing, and
 * running any function throws a ScriptRunnerException.
 */
package com.ixsadex.connector.plugins.web.fetcher.script;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Script runner that does nothing, script operations are disabled.
 */
public class DisabledScriptRunner extends ScriptRunner {

    private static final Logger LOG = LoggerFactory.getLogger(DisabledScriptRunner.class);
    
    public DisabledScriptRunner() {
    }

    @Override
    public void init(String jsScript) throws ScriptRunnerException {
        // NO-OP
    }
    
    @Override
    public boolean hasFunction(String function, ArgsAndReturnType args) {
        // Returns false without invoking anything, whereas the base version actually runs the
        // function to probe for it.
        return false;
    }

    @Override
    public <T> T runFunction(String function, ArgsAndReturnType<T> args) throws ScriptRunnerException {
        String message = "Javascript execution is not allowed.";
        throw new ScriptRunnerException(message);
    }

}
