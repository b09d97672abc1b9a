/*
 * Pairs a testcase with one replay of it, keeping both the testcase that was replayed and the
 * replay's own testcase plus the time the replay started. All of these are fixed at construction;
 * only the result can be attached later, so a replay can exist before its metrics do.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import java.util.Date;

/**
 * One replay of a testcase: its own copy of the testcase, holding what was sent and received, and
 * the testcase it belongs to.
 */
public class HTTPTestCaseReplay implements Serializable
{
	/** A replay of the parent testcase, named after its start time. */
	public HTTPTestCaseReplay(HTTPTestCase parent, HTTPTestCase testcase, Date start_time)
	{
		_parent = parent;
		_testcase = testcase;
		_start_time = start_time;
	}

	public String getName()
	{
		// The name comes from the replay's own testcase, not from the parent or the start time;
		// toString shows the same name.
		return _testcase.getName();
	}

	@Override
	public String toString()
	{
		return getName();
	}

	/** The testcase that was replayed. */
	public HTTPTestCase getParent()
	{
		return _parent;
	}

	/** The transactions of this replay. */
	public HTTPTestCase getTestcase()
	{
		return _testcase;
	}

	public Date getStartTime()
	{
		return _start_time;
	}

	/** The metrics and errors of this replay, or null. */
	public LoadtestResult getResult()
	{
		return _result;
	}

	public void setResult(LoadtestResult result)
	{
		// The only mutable state; it stays null until a result is attached.
		_result = result;
	}

	private static final long serialVersionUID = 1L;

	private final HTTPTestCase _parent;
	private final HTTPTestCase _testcase;
	private final Date _start_time;
	private LoadtestResult _result;
}
