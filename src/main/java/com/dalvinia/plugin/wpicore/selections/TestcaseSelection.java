/*
 * Selects a whole testcase, either a root testcase or one of its replays, on top of
 * AbstractTestcaseElementSelection. Its child selections are one WebPageSelection per web page of
 * the current testcase, each pointing back to this selection.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TestcaseSelection extends AbstractTestcaseElementSelection
{
	/**
	 * @param testcase
	 * @param repository
	 * @param source_id
	 */
	public TestcaseSelection(HTTPTestCase testcase, Repository repository, String source_id)
	{
		// Passing a null replay makes this a plain root-testcase selection.
		super(repository, testcase, null, source_id);
	}

	/**
	 * Construct or reconstruct an object given an explicit replay.
	 * @param replay
	 * @param repository
	 * @param source_id
	 */
	public TestcaseSelection(HTTPTestCaseReplay replay, Repository repository, String source_id)
	{
		// The root testcase is taken from the replay's parent, so replay must be non-null.
		super(repository, replay.getParent(), replay, source_id);
	}

	public TestcaseSelection(Repository repo, HTTPTestCase testcase, HTTPTestCaseReplay replay, String source)
	{
		super(repo, testcase, replay, source);
	}

	/**
	 * Construct a new selection based on a filtered version of a larger selection.
	 * @param copy
	 */
	TestcaseSelection(AbstractTestcaseElementSelection copy)
	{
		super(copy);
	}

	@Override
	public String toString()
	{
		// For a replay, the leading name is the replay testcase and the parent's name is added at
		// the end.
		return "testcase="+getRootOrReplayTestcase().getName()
			   +", repository="+getRepository().getFilePath()
			   +",\n      source= "+getSource()
			   +(!isReplay()
						  ? ", not a replay"
						  : ", parent Testcase= "+getReplay().getParent().getName());
	}

	@Override
	public String getTitle()
	{ return getRootOrReplayTestcase().getName(); }

	/**
	 * A new list is built on each call, in the testcase's page order. A testcase with no pages
	 * gives an empty list.
	 */
	@Override
    public Collection<WebPageSelection> getInherentSelections()
	{
	    HTTPTestCase testcase=getRootOrReplayTestcase();
	    List<WebPage> pages=testcase.getWebPages();
	    List<WebPageSelection> pageselections=new ArrayList<WebPageSelection>(pages.size());
	    for(WebPage wp : pages)
	        pageselections.add(new WebPageSelection(this, wp));

	    return pageselections;
	}

	@Override
	protected Object getElement()
	{ return getRootOrReplayTestcase(); }
}
