/*
 * Promotes a replay into its parent testcase as an undoable operation. The parent's transactions
 * are replaced with the replayed testcase's transactions, every replay is removed, the testcase is
 * marked unconfigured, and its start and stop times are taken from the replay. The replay list and
 * the content token are kept only through soft references, so undo stays possible only until the
 * garbage collector clears either of them. Configured state and times are kept as plain fields and
 * restored along with them.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.TestCaseEnumerationAdapter;
import com.webperfcenter.trainer.model.TestCaseEnumerator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.actors.ActorListAccessor;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PromoteReplayOperation extends AbstractOperation
{
	private final TestcaseEditorPane _editor;
	final HTTPTestCaseReplay _replay_to_promote;

	private Reference<List<HTTPTestCaseReplay>> _old_replays;
	private Reference<HTTPTestCase.ContentReplacementToken> _old_content;
	private boolean _was_configured;
	private long _old_start_time;
	private long _old_stop_time;

	public PromoteReplayOperation(TestcaseEditorPane editor, HTTPTestCaseReplay replay)
	{
		super(TextFactory.getText("PromoteReplayOperation.label")); //$NON-NLS-1$
		_editor = editor;
		_replay_to_promote = replay;
	}

	public static boolean canPromote(HTTPTestCaseReplay replay)
	{
		return true;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		// The first run copies untagged actors and request data sources from the parent's
		// transactions onto the replayed ones before importing them.
		return doPromote(true);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		// Skips that copy, because the replayed testcase's transactions were already changed in
		// place during execute.
		return doPromote(false);
	}

	@Override
	public boolean canUndo()
	{
		// Both soft references must still hold values; once either is cleared, undo is reported as
		// unavailable rather than failing later.
		return super.canUndo() && hasValue(_old_replays) && hasValue(_old_content);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		// Throws if a reference was never set or has been cleared.
		List<HTTPTestCaseReplay> replays = getValueOrFail(_old_replays);
		HTTPTestCase.ContentReplacementToken contenttoken = getValueOrFail(_old_content);

		HTTPTestCase roottc = _replay_to_promote.getParent();
		roottc.setReplays(replays);
		// The token restores the transactions that importTransactions replaced.
		contenttoken.undo();
		roottc.setStartTime(_old_start_time);
		roottc.setStopTime(_old_stop_time);
		roottc.setConfigured(_was_configured);

		_editor.refreshReplays();
		// Shows the promoted replay again after the refresh, reversing the switch to the testcase
		// view made by doPromote.
		_editor.getTestcaseSelection().showReplay(_replay_to_promote);
		return Status.OK_STATUS;
	}

	private static <T> T getValueOrFail(Reference<T> ref) throws ExecutionException
	{
		T value = null;
		if (ref != null) value = ref.get();
		if (value == null) throw new ExecutionException("cannot undo");
		return value;
	}

	private static boolean hasValue(Reference<? > ref)
	{
		return ref != null && ref.get() != null;
	}

	private IStatus doPromote(boolean sync_user_fields)
	{
		HTTPTestCase roottc = _replay_to_promote.getParent();
		HTTPTestCase replaytc = _replay_to_promote.getTestcase();

		_was_configured = roottc.isConfigured();
		_old_start_time = roottc.getStartTime();
		_old_stop_time = roottc.getStopTime();

		List<HTTPTestCaseReplay> replays = roottc.getReplays();
		// A copy of the list is stored, so later changes to the testcase's own list, such as
		// removeAllReplays, do not empty what undo restores.
		_old_replays = new SoftReference<List<HTTPTestCaseReplay>>(new ArrayList<HTTPTestCaseReplay>(replays));

		// if requested, copy user-configured fields from the original testcase
		if (sync_user_fields)
		{
			// copy over untagged actors and the request data source of each transaction
			new TestCaseEnumerator(replaytc, new TestCaseEnumerationAdapter() {
				@Override
				public void transaction(HttpTransaction replaytxn, int number)
				{
					// Matches each replayed transaction to the parent's transaction by its
					// transaction id.
					HttpTransaction srctxn = _replay_to_promote.getParent().findTransactionById(replaytxn.getTransactionId());
					// Visits every actor list kind that ActorListAccessor exposes.
					for(ActorListAccessor<? extends Actor> accessor : ActorListAccessor.accessors())
					{
						copyActors(srctxn, replaytxn, accessor);
					}
					replaytxn.setRequestDataSource(srctxn.getRequestDataSource());

				}

				private <A extends Actor> void copyActors(HttpTransaction source, HttpTransaction target, ActorListAccessor<A> accessor)
				{
					final ActorList<A> srclist = accessor.getListFrom(source);
					final ActorList<A> targetlist = accessor.getListFrom(target);
					for (int i = 0; i < srclist.size(); i++)
					{
						A actor = srclist.get(i);
						// Only untagged actors are appended; null entries and tagged actors are
						// left out.
						if (actor != null && actor.getTag() == null) targetlist.addActor(actor);
					}
				}
			}).enumerate();
		}
		// Keeps the token returned by importTransactions so undo can put the previous transactions
		// back.
		_old_content = new SoftReference<HTTPTestCase.ContentReplacementToken>(roottc.importTransactions(replaytc));
		// delete replays
		roottc.removeAllReplays();
		// mark as unconfigured
		roottc.setConfigured(false);
		Date starttime = _replay_to_promote.getStartTime();
		if (starttime != null)
		{
			long starttime_ms = starttime.getTime();
			// The stop time is the replay's start plus the replayed testcase's duration, so a
			// start of 1000 ms and a duration of 500 ms give a stop time of 1500 ms; with no start
			// date both times stay unchanged.
			long stoptime = replaytc.getDuration() + starttime_ms;
			roottc.setStopTime(stoptime);
			roottc.setStartTime(starttime_ms);
		}
		_editor.getTestcaseSelection().showTestcase();
		_editor.refreshReplays();
		return Status.OK_STATUS;
	}
}
