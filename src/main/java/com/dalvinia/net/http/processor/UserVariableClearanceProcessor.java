/*
 * Runs before each request and wipes user variables in UserState: all of them when built with
 * null, otherwise only the listed names, each set to null.
 */
package com.dalvinia.net.http.processor;

import java.io.Serializable;
import java.util.List;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.webperfcenter.util.TextFactory;

/**
 * Clears user variables before a request, so a value extracted on an earlier pass of a loop is
 * not sent again. Added by the replay machinery, not shown to the user.
 */
public class UserVariableClearanceProcessor implements TransactionProcessor, Serializable
{
	/** @param names  the variables to clear; null clears them all */
	public UserVariableClearanceProcessor(List<String> names)
	{
		_names = names;
	}

	public int getPriorityClass()
	{
		return BEFORE_REQUEST;
	}

	public void process(HttpTransaction txn, UserState state)
	{
		// null and an empty list differ: null clears everything, while an empty list clears
		// nothing.
		if (_names == null)
		{
			state.clearVariables();
			return;
		}
		for (String name : _names)
		{
			// Names are cleared in list order; a duplicate name is simply cleared twice.
			state.setVariable(name, null);
		}
	}

	public String getDescription()
	{
		return TextFactory.getText("UserVariableClearanceProcessor.description");
	}

	public String getTag()
	{
		return _tag;
	}

	public void setTag(String tag)
	{
		_tag = tag;
	}

	private final List<String> _names;
	private String _tag;
	private static final long serialVersionUID = 1L;
}
