package com.ixsadex.connector.plugins.web.fetcher.script;

/**
 * Used where JavaScript is not allowed: init accepts any script, hasFunction is always false and
 * runFunction always throws. The super constructor still creates a ScriptEngineManager.
 */
public class DisabledScriptRunner extends ScriptRunner {


	@Override
	public void init(final String jsScript) throws ScriptRunnerException {
		//This is disabled, so do not do anything
	}

	@Override
	public boolean hasFunction(final String function, final ArgsAndReturnType argsAndReturnType) {
		//This is disabled, so do not do anything
		return false;
	}

	@Override
	public <T> T runFunction(final String function, final ArgsAndReturnType<T> argsAndReturnType)
			throws ScriptRunnerException {
		String message = "Javascript execution is not allowed.";
		throw new ScriptRunnerException(message);
	}
}
