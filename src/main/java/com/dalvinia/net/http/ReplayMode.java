/*
 * A two-value enum with no state; callers branch on INTERACTIVE or LOAD_TEST.
 */
package com.dalvinia.net.http;

/**
 * Who a replay runs for: a user watching it, or a load test.
 */
public enum ReplayMode
{
	INTERACTIVE,
	LOAD_TEST
}
