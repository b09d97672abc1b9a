/*
 * Holds one LocalSystem, chosen once when the class initializes: any Windows other than XP, 2000
 * or 2003 gets a VistaSystem, and every other system gets a plain LocalSystem.
 */
package com.webperfcenter.trainer.server;

/**
 * Gives the description of the operating system this program runs on.
 */
public class SystemFactory
{
	public static SystemFactory getInstance()
	{
		return INSTANCE;
	}

	public LocalSystem getSystem()
	{
		return _system;
	}

	private static LocalSystem create()
	{
		String os = System.getProperty("os.name", "").toLowerCase();
		// For example, "windows 10" holds none of the excluded words and gets a VistaSystem, while
		// "windows xp" does not.
		if (os.startsWith("windows") && !os.contains("xp") && !os.contains("2003") && !os.contains("2000"))
			return new VistaSystem();
		return new LocalSystem();
	}

	private static final SystemFactory INSTANCE = new SystemFactory();
	private final LocalSystem _system = create();
}
