/*
 * Singleton rule that drops every engine chosen so far; readResolve keeps a single instance after
 * deserialization.
 */
package com.webperfcenter.trainer.model.engines;

/**
 * Engines no other rule names are left out of the test.
 */
public final class DisableAllRule implements EngineAssignmentRule
{
	public static final DisableAllRule INSTANCE = new DisableAllRule();

	private DisableAllRule()
	{
	}

	private Object readResolve()
	{
		return INSTANCE;
	}

	private static final long serialVersionUID = 1L;
}
