/*
 * Holds the self-test switches in one shared instance. The save failure is read from a system
 * property on every call, so it can be changed while the application runs. The browser flag is
 * fixed when the instance is made.
 */
package com.dalvinia.analyzer.test;

/**
 * Switches for testing the application itself: a forced failure when editors save their state,
 * and whether the default browser's configuration was left as it was.
 */
public class TestManager
{
	public static TestManager getInstance()
	{
		return INSTANCE;
	}

	/** Editors fail to save their state (off unless the system property wpicore.test.save_exception is set). */
	public boolean getSaveException()
	{
		// Boolean.getBoolean returns true only when the property exists and equals "true",
		// ignoring case.
		return Boolean.getBoolean("wpicore.test.save_exception");
	}

	/** False when the default browser's configuration must be saved at shutdown. */
	public boolean getBrowser_config_ok()
	{
		return _browser_config_ok;
	}

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final TestManager INSTANCE = new TestManager();
	private final boolean _browser_config_ok = true;
}
