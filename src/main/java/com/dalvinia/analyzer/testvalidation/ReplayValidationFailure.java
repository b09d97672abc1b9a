/*
 * An exception that carries the failing testcase with its message, so callers can show which
 * testcase blocked the load test.
 */
package com.dalvinia.analyzer.testvalidation;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;

/**
 * A testcase of a load test is not ready: it was never replayed, or its last replay failed.
 */
public class ReplayValidationFailure extends Exception
{
	public ReplayValidationFailure(String message, ITestcase testcase)
	{
		super(message);
		_testcase = testcase;
	}

	public ITestcase getTestcase()
	{
		return _testcase;
	}

	/**
	 * Transient, so a serialized and restored failure returns null from getTestcase.
	 */
	private final transient ITestcase _testcase;
	private static final long serialVersionUID = 1L;
}
