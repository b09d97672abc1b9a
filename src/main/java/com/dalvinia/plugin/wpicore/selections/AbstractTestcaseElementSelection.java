/*
 * Base for single-element selections inside an HTTP testcase, optionally inside one of its
 * replays. It keeps the root testcase and the replay, and the root-or-replay accessor picks the
 * replay's testcase whenever a replay is present. It reports itself as its own only selected
 * element. It extends the parent's equality and hash with the root testcase and the replay.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import java.util.Collection;
import java.util.Collections;

abstract class AbstractTestcaseElementSelection extends AbstractRepositoryElementSelection implements ISingleTestcaseElementSelection {

	//---------------------------------------------------------------//

	private final HTTPTestCase _root_testcase;

	/**
	 * Null when the selection refers to the recorded testcase rather than a replay; isReplay and
	 * getRootOrReplayTestcase branch on this.
	 */
	public final HTTPTestCaseReplay _replay;

	@Deprecated
	public final HTTPTestCase _testcase;

	//---------------------------------------------------------------//

	public AbstractTestcaseElementSelection(
			Repository repo,
			HTTPTestCase testcase, 
			HTTPTestCaseReplay replay,
			String source) {
		super(repo, source);
		_root_testcase = testcase;
		_replay = replay;
		// Computed once here, by the same rule that getRootOrReplayTestcase applies on every call.
		_testcase = _replay != null ? _replay.getTestcase() : _root_testcase;
	}
	
	public AbstractTestcaseElementSelection(
			Repository repo,
			HTTPTestCaseReplay replay,
			String source) {
		// The root testcase is taken from the replay's parent, so replay must not be null here or
		// this line throws NullPointerException.
		this(repo, replay.getParent(), replay, source);
	}
	
	public AbstractTestcaseElementSelection(
			Repository repo,
			HTTPTestCase testcase, 
			String source) {
		this(repo, testcase, null, source);
	}
	
	public AbstractTestcaseElementSelection(AbstractTestcaseElementSelection selection) {
		super(selection);
		_root_testcase = selection._root_testcase;
		_replay = selection._replay;
		_testcase = selection._testcase;
	}

	//---------------------------------------------------------------//

	@Override
	public HTTPTestCase getRootTestcase() {
		return _root_testcase;
	}

	@Override
	public ITestcase getITestcase() {
		// The generic interface exposes the root testcase, never the replay's testcase.
		return getRootTestcase();
	}

	/**
	 * Get the replay testcase, or the root testcase if this is not a replay
	 * @return
	 */
	@Override
	public HTTPTestCase getRootOrReplayTestcase() {
		if (_replay != null) {
			return _replay.getTestcase();
		}
		return _root_testcase;
	}
	
	@Override
	public boolean isReplay() {
		return _replay != null;
	}
	
	@Override
	public HTTPTestCaseReplay getReplay() {
		return _replay;
	}
	
	// - - - - - - - - -
	
	@Override
	public Collection<? extends ISingleTestcaseElementSelection> getSelectedElements() {
		return Collections.singleton(this);
	}
	
	// - - - - - - - - - 
	
	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		// The cast cannot fail here, because super.equals has already required identical runtime
		// classes.
		AbstractTestcaseElementSelection that = (AbstractTestcaseElementSelection) obj;
		return Utils.equal(this._root_testcase, that._root_testcase) &&
				Utils.equal(this._replay, that._replay);
	}
	
	@Override
	public int hashCode() {
		// Different rotation amounts keep equal replay and root hashes from cancelling each other
		// under XOR.
		return super.hashCode() ^ Integer.rotateLeft(Utils.lookupHash(_replay), 1)
				^ Integer.rotateLeft(Utils.lookupHash(_root_testcase), 3);
	}
}
