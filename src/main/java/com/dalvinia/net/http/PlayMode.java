package com.dalvinia.net.http;

/**
 * How far a replay runs before it stops.
 */
public enum PlayMode
{
	/** The whole testcase, once, as an interactive replay does. */
	DEFAULT_MODE_REPLAY_INTERACTIVE,
	/** The whole testcase, ending any loop after its current pass. */
	TESTCASE_BREAK_LOOPS,
	/** The next page only. */
	SINGLE_PAGE,
	/** The next transaction only. */
	SINGLE_URL
}
