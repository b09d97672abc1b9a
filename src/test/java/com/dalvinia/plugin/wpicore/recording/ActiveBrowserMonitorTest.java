/*
 * Checks the poll interval that ActiveBrowserMonitor reports, using subclasses that ignore changes
 * and fix keepLooping to true or false.
 */
package com.dalvinia.plugin.wpicore.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webperfcenter.browser.Browser;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Watching for running browsers while the start-recording and terminate dialogs are open. */
class ActiveBrowserMonitorTest
{
	/**
	 * Starts from an empty set of active browsers; only keepLooping differs between the two
	 * monitors.
	 */
	private static ActiveBrowserMonitor monitor(final boolean looping)
	{
		return new ActiveBrowserMonitor(Collections.<Browser>emptySet())
		{
			public void changed(Set<Browser> active)
			{
			}

			protected boolean keepLooping()
			{
				return looping;
			}
		};
	}

	@Test
	void browsersArePolledEveryFewSecondsUntilStopped()
	{
		int seconds = monitor(true).loopIntervalInSeconds();
		assertTrue(seconds >= 1 && seconds <= 5, seconds + " s between polls");
		// With keepLooping false, the reported interval drops to 0.
		assertEquals(0, monitor(false).loopIntervalInSeconds());
	}
}
