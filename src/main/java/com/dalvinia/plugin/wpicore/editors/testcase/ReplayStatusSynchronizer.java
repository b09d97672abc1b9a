package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.model.CompositeEvent;
import com.webperfcenter.model.iCompositeListener;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.AbstractSelectableUrlViewer;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Duration;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;

/**
 * This class is responsible for handling events from the replayer for a single testcase
 */
class ReplayStatusSynchronizer
	implements ReplayerListener
{
	private ReplayStatusSynchronizer(TestcaseEditorPane editor, IReplaySelectionBar replay_bar)
	{
		_editor = editor;
		_replay_bar = replay_bar;
		_control = _replay_bar.getControl();
		_root_testcase = editor.getCoreData().testcase;
	}
	
	/**
	 * @return The listener attached to the replayer
	 */
	public static ReplayStatusSynchronizer attach(
			TestcaseEditorPane editor, IReplaySelectionBar replay_bar)
	{
		// The dispose listener detaches from the shared Replayer when the bar's control goes away.
		final ReplayStatusSynchronizer listener = new ReplayStatusSynchronizer(editor, replay_bar);
		
		listener._control.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				Replayer.getInstance().removeReplayerListener(listener);
			}
		});
		
		Replayer.getInstance().addReplayerListener(listener);
		listener.noticeAvailableReplays();
		return listener;
	}
	
	/**
	 * Remembers a copy of the root testcase's current replay list
	 */
	public void noticeAvailableReplays()
	{
		// A copy, so later changes to the live list do not alter it. It is held softly, so it may
		// be reclaimed under memory pressure.
		_last_known_replays = new SoftReference<List<HTTPTestCaseReplay>>(
				new ArrayList<HTTPTestCaseReplay>(_root_testcase.getReplays()));
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.analyzer.replay.ReplayerListener#replayStopped()
	 */
	public void replayStopped()
	{
		Replayer replayer = Replayer.getInstance();
		// Replayer is a single shared instance serving every editor. Events for other testcases
		// are ignored here and in every listener method below.
		if(replayer.getTestcase() != _root_testcase) return;
		
		// Read now, before the replayer moves on, and captured for the display-thread runnable,
		// which is skipped if the control is disposed.
		final HTTPTestCaseReplay replay = replayer.getReplay();
		AsyncUpdater.asyncIfNotDisposed(_control,
				new Runnable() {
			public void run() {
				_replay_bar.handleReplayStopped(replay);
				_editor.refreshNow();
			}
		});
		// setBusy(false) comes first so it can schedule a final selection. setActiveReplay(null)
		// then defers clearing until that selection has run, instead of dropping the replay at
		// once.
		_selection_monitor.setBusy(false);
		_selection_monitor.setActiveReplay(null);
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.analyzer.replay.ReplayerListener#replayStarted()
	 */
	public void replayStarted()
	{
		Replayer replayer = Replayer.getInstance();
		if(replayer.getTestcase() != _root_testcase) return;
		
		final HTTPTestCaseReplay replay = replayer.getReplay();
		_selection_monitor.setActiveReplay(replay);
		
		AsyncUpdater.asyncIfNotDisposed(_control, new Runnable() {
			public void run() {
				//Record an undoable change if replays were removed from the list
				pushReplayReplacementOperation();
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.analyzer.replay.ReplayerListener#replayPaused()
	 */
	public void replayPaused()
	{
		Replayer replayer = Replayer.getInstance();
		if(replayer.getTestcase() != _root_testcase) return;
		_selection_monitor.setBusy(false);
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.analyzer.replay.ReplayerListener#pageCompleted(java.lang.Object)
	 */
	public void pageCompleted(Object id)
	{
		Replayer replayer = Replayer.getInstance();
		if(replayer.getTestcase() != _root_testcase) return;
		// The id must be an Integer page index; anything else throws ClassCastException.
		_selection_monitor.replayPageCompleted((Integer)id);
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.analyzer.replay.ReplayerListener#isThinking(boolean)
	 */
	public void isThinking(boolean thinking)
	{
		Replayer replayer = Replayer.getInstance();
		if(replayer.getTestcase() != _root_testcase) return;
		// Think time counts as idle, so the replayed page may be selected then.
		_selection_monitor.setBusy(!thinking);
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.analyzer.replay.ReplayerListener#aboutToStartReplay()
	 */
	public void aboutToStartReplay()
	{
		Replayer replayer = Replayer.getInstance();
		if(replayer.getTestcase() != _root_testcase) return;
		
		final HTTPTestCaseReplay replay = replayer.getReplay();
		
		_selection_monitor.setActiveReplay(replay);
		AsyncUpdater.asyncIfNotDisposed(_control, new Runnable() {
			public void run() {
				//Tell the replay bar that a replay has started immediately
				_replay_bar.handleReplayStarted(replay);
			}
		});
	}
	
	/**
	 * The new snapshot is taken before any early return, so the baseline always advances. An undo
	 * step is recorded only if some old replay is gone from the live list, e.g. old [A,B,C] and
	 * new [B,C,D]. Nothing is recorded without a prior snapshot or after that snapshot was
	 * reclaimed.
	 */
	void pushReplayReplacementOperation()
	{
		Reference<List<HTTPTestCaseReplay>> last_known_replaylist = _last_known_replays;
		noticeAvailableReplays();
		if(last_known_replaylist == null) return;
		
		List<HTTPTestCaseReplay> newreplays = _root_testcase.getReplays();
		List<HTTPTestCaseReplay> oldreplays = last_known_replaylist.get();
		if(oldreplays == null) return;
		if(newreplays.containsAll(oldreplays)) return;
		
		_editor.getOperationHelper().addPreExecutedOperation(
				new ReplaceReplayListOperation(_editor, last_known_replaylist));
	}
	
	/**
	 * This class is responsible for issuing selection event from this replay
	 */
	private class ReplaySelectionMonitor
		implements iCompositeListener
	{
		ReplaySelectionMonitor()
		{
		}
		
		/* (non-Javadoc)
		 * @see com.webperfcenter.model.iCompositeListener#compositeEventOccurred(com.webperfcenter.model.CompositeEvent)
		 */
		public void compositeEventOccurred(CompositeEvent event)
		{
			//Only events from the active replay's testcase are handled
			HTTPTestCase testcase = getTestcase();
			if(testcase != event.getSource()) return;
			
			_current_page_count = testcase.getNumberPages();
			if(_current_page_count >= _last_page_replayed+1) {
				sendSelection();
			}
		}
		
		public void replayPageCompleted(int page)
		{
			_last_page_replayed = page;
			sendSelection();
		}
		
		public void setBusy(boolean busy)
		{
			_busy = busy;
			if(!busy) {
				sendSelection();
			}
		}
		
		synchronized HTTPTestCase getTestcase()
		{
			if(_active_replay == null) return null;
			return _active_replay.getTestcase();
		}

		/**
		 * @param only_if_idle
		 * @return the page ideal to select or -1
		 */
		int getPageToSelect(boolean only_if_idle)
		{
			//Don't make selections when busy replaying
			if(only_if_idle & _busy) return -1;
			
			// In idle mode, -1 means busy or the page is not yet in the model. Otherwise the index
			// is clamped to the last model page: last replayed 5 with 3 pages gives -1 when
			// idle-only, or 2 otherwise. With no active replay the count is -1, so the result is
			// negative.
			int target_page = _last_page_replayed;
			
			int pages_in_model = _current_page_count;
			if(target_page >= pages_in_model) {
				if(only_if_idle) return -1;
				//The replayed page is not in the model yet, so just select the last available page
				target_page = pages_in_model-1;
			}
			return target_page;
		}
		
		synchronized WebPageSelection createSelection(int page_index)
		{
			if(page_index < 0) return null;
			
			HTTPTestCase replaytc = _active_replay.getTestcase();
			WebPage page = replaytc.getPage(page_index);
			
			return new WebPageSelection(page, _active_replay,
					_editor.getCoreData().repository,
					"com.dalvinia.plugin.wpicore.editor.WPEditor");
		}
		
		private void sendSelection()
		{
			//Nothing to select while busy or before the replayed page is in the model
			if(getPageToSelect(true) < 0) return;
			
			// At most one messenger is queued at a time; calls arriving while one is pending are
			// folded into it.
			if(_selection_scheduled.compareAndSet(false, true)) {
				AsyncUpdater.delayedExecIfNotDisposed(_control, SELECTION_DELAY,
						new SelectionMessenger(true));
			}
		}
		
		/**
		 * Sends the selection of the replayed page to the editor's viewer
		 */
		private class SelectionMessenger
			implements Runnable
		{
			SelectionMessenger(boolean onlyidle)
			{
				_only_if_idle = onlyidle;
			}
			
			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run()
			{
				try {
					sendSelectionToViewer();
				} finally {
					// A rescheduled messenger leaves the flag set, since its follow-up now owns
					// it.
					if(!_rescheduled) {
						_selection_scheduled.set(false);
						//If the clear replay flag is set, then this makes sure that no more notifications
						//come in, before clearing the selection replay
						if(_clear_replay_on_selection.getAndSet(false)) {
							// A deferred clear completes only when this pass selected the final
							// page. Otherwise the flag is set again and a non-idle pass retries.
							if(_selection_page == getPageToSelect(false)) {
								setActiveReplay(null);
							} else {
								//Wait for the next pass and clear this one
								_clear_replay_on_selection.set(true);
								if(_selection_scheduled.compareAndSet(false, true)) {
									reschedule(false);
								}
							}
						}
					}
				}
			}
			
			private void sendSelectionToViewer()
			{
				_selection_page = getPageToSelect(_only_if_idle);
				WebPageSelection selection = createSelection(_selection_page);
				if(selection == null) return;
				
				//- This makes sure that the top resource viewer is showing the resource view in order
				// to render the current webpage state
				AbstractSelectableUrlViewer topviewer = _editor.getSelectableViewer();
				// If the resource viewer is not showing, the selection is dropped, not retried.
				if(!topviewer.getSelectedViewer().contains(_editor.getOrderedViewerFactory())) {
					return;
				}
				
				if(!topviewer.canSelect(selection.getWebPage())) {
					//Note: Wait for the resource list to catch up
					reschedule(false);
					return;
				}
				
				_editor.getSelectionProvider().setSelection(selection);
			}
			
			/**
			 * Each messenger may reschedule once; the follow-up inherits the scheduled flag.
			 */
			private void reschedule(boolean only_on_idle)
			{
				if(_rescheduled) {
					throw new IllegalStateException();
				}
				AsyncUpdater.delayedExecIfNotDisposed(_control, SELECTION_DELAY,
						new SelectionMessenger(only_on_idle));
				_rescheduled = true;
			}
			
			private final boolean _only_if_idle;
			private boolean _rescheduled = false;
			
			private int _selection_page;
		}
		
		/**
		 * Setting the active replay clears the replay after the last selection has occurred
		 * or immediately if no selection has been scheduled
		 * 
		 * @param replay
		 */
		synchronized void setActiveReplay(HTTPTestCaseReplay replay)
		{
			// A replay being set cancels any clear deferred from an earlier stop.
			if(replay != null) _clear_replay_on_selection.set(false);
			// Setting the same replay does nothing more, so replayStarted after aboutToStartReplay
			// changes nothing.
			if(_active_replay == replay) return;
			
			if(replay == null && _selection_scheduled.get()) {
				//- Wait for the current selection scheduler to finish
				//Doing so ensures that no new updater is put in the queue, so we can remove after
				// the client has ask for that event
				_clear_replay_on_selection.set(true);
				return;
			}
			
			if(_active_replay != null) {
				_active_replay.getTestcase().removeCompositeListener(this);
			}
			_active_replay = replay;
			if(_active_replay!= null) {
				HTTPTestCase tc = _active_replay.getTestcase();
				//Prevents changes from happening on the replayed tc
				synchronized(tc.getModificationLock()) {
					// Registering and counting under one lock means no page added in between goes
					// unseen.
					tc.addCompositeListener(this);
					_current_page_count = tc.getNumberPages();
				}
			} else {
				//Set this to a fake value
				_current_page_count = -1;
			}
			_busy = false;
		}
		
		private HTTPTestCaseReplay _active_replay;
		//Set while the replay is busy
		private volatile boolean _busy = false;
		private volatile int _current_page_count;
		private volatile int _last_page_replayed;
		/**
		 * True from scheduling until the last messenger in a chain finishes.
		 */
		final AtomicBoolean _selection_scheduled = new AtomicBoolean(false);
		final AtomicBoolean _clear_replay_on_selection = new AtomicBoolean(false);
	};
	private final ReplaySelectionMonitor _selection_monitor = new ReplaySelectionMonitor();
	final IReplaySelectionBar _replay_bar;
	final TestcaseEditorPane _editor;
	private final HTTPTestCase _root_testcase;
	private Reference<List<HTTPTestCaseReplay>> _last_known_replays;
	final Control _control;
	
	/**
	 * Delay before each selection pass and each retry.
	 */
	static final Duration SELECTION_DELAY = new Duration(100, Duration.Unit.MILLISECONDS);
}
