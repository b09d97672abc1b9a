/*
 * Gathers several element selections that all belong to one testcase, together with that
 * testcase's repository, root testcase and optional replay. Whether a replay is present decides
 * which testcase counts as the current one.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.repository.Repository;

import java.util.Collection;

public class SingleTestcaseMultipleElementsSelection extends TestcaseElementsSelection
                                                     implements ISingleTestcaseMultipleElementsSelection
{
	public SingleTestcaseMultipleElementsSelection(Repository repo, HTTPTestCase roottc, HTTPTestCaseReplay replay,
	                                               Collection<? extends ISingleTestcaseElementSelection> selections)
	{
		super(selections);
		_repo=repo;
		_root_tc=roottc;
		_replay=replay;
	}

	public Repository getRepository()
	{ return _repo; }

	public HTTPTestCase getRootTestcase()
	{ return _root_tc; }

	/**
	 * A selection counts as a replay exactly when a non-null replay was passed in.
	 */
	public boolean isReplay()
	{ return _replay!=null; }

	public HTTPTestCase getITestcase()
	{ return getRootTestcase(); }

	/**
	 * With a replay, the replay's own testcase is returned, for example the replayed copy rather
	 * than the recorded root. Without one, the root testcase is returned.
	 */
	public HTTPTestCase getRootOrReplayTestcase()
	{
		if(isReplay())
			return _replay.getTestcase();
		else
			return _root_tc;
	}

	public HTTPTestCaseReplay getReplay()
	{ return _replay; }

	private final Repository _repo;
	private final HTTPTestCase _root_tc;
	private final HTTPTestCaseReplay _replay;
}
