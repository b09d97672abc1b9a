/*
 * Plain holder read through its public final fields. The constructor stores both references as
 * given, with no copying and no null checks.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.repository.Repository;

/**
 * The testcase a testcase editor was opened on and the repository holding it. Both are fixed for
 * the editor's life.
 */
public class TestcaseEditorData
{
	public TestcaseEditorData(HTTPTestCase testcase, Repository repository)
	{
		this.testcase = testcase;
		this.repository = repository;
	}

	public final HTTPTestCase testcase;
	public final Repository repository;
}
