/*
 * Value type for a testcase kind, identified by nothing but a display label. The two built-in
 * kinds take their labels from the text factory, and any other label can be wrapped freely.
 * Equality is by object identity, since equals isn't overridden.
 */
package com.dalvinia.trainer.model;

import java.util.Arrays;
import java.util.List;

import com.webperfcenter.util.TextFactory;

/**
 * A kind of testcase a load engine runs: HTTP, real browser, or one named by the user.
 */
public class TestcaseType
{
	public static final TestcaseType HTTP = new TestcaseType(TextFactory.getText("TestcaseType.http"));
	public static final TestcaseType REAL_BROWSER = new TestcaseType(TextFactory.getText("TestcaseType.real_browser"));

	public TestcaseType(String label)
	{
		_label = label;
	}

	public String getLabel()
	{
		return _label;
	}

	@Override
	public String toString()
	{
		return _label;
	}

	/**
	 * Returns a fixed-size list of the two built-in kinds, with HTTP first and real browser
	 * second.
	 */
	public static List<TestcaseType> getDefaultTypes()
	{
		return Arrays.asList(HTTP, REAL_BROWSER);
	}

	private final String _label;
}
