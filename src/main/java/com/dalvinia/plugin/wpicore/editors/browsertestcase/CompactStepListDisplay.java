/*
 * Shows a browser testcase as a fully expanded tree of its steps, under a panel that details the
 * selected steps. Tree selection changes feed that panel. Testcase edits, application state
 * changes and the refresh manager all lead to refresh, which queues at most one tree refresh on
 * the display thread at a time and later another refresh to clear new-item highlighting.
 * Programmatic selection changes set a suppression flag, so the panel is updated once by the code
 * making the change rather than through the selection listener. The tree also moves or copies
 * steps by drag and drop and offers a context menu rebuilt on every showing. createControl must
 * run before the other methods, since they use the tree it builds.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.jface.viewers.ViewerDropAdapterWithPath;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.ModifyStepsOperation;
import com.dalvinia.plugin.wpicore.jface.ColorfulTagLabelProvider;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseChangeListener;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseFacade;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.diagnostics.CompositeHelper;
import com.dalvinia.util.Duration;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class CompactStepListDisplay {
	public CompactStepListDisplay(StepDisplayContext context) {
		_context = context;
	}

	public void createControl(Composite parent) {
		_control = new Composite(parent, SWT.NONE);
		_control.setLayout(new GridLayout(1, false));

		_step_display = new MultiplexedStepDisplay(_context);
		_step_display.createControl(_control).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		_tree_viewer = new TreeViewer(_control, SWT.FULL_SELECTION|SWT.MULTI|SWT.BORDER);
		_tree_viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_tree_viewer.setContentProvider(new CompactStepListDisplayContentProvider());
		_tree_viewer.setLabelProvider(new ColorfulTagLabelProvider(new CompactStepListDisplayLabelProvider()));
		_tree_viewer.setInput(createInput());
		_tree_viewer.expandAll();

		// Starts with the first top-level step selected, or with the testcase itself when it has
		// no steps. The panel gets a selection built from that same step, with an empty step list
		// in the no-step case.
		BrowserTestcaseSelection initial_selection = BrowserTestcaseSelection.createSteppedTestcaseSelection(
			Collections.<Step>emptyList(), null, getTestcase(), _context._repository
		);
		if (getTestcase().getChildSteps().size() == 0) {
			_tree_viewer.setSelection(new StructuredSelection(getTestcase()));
			_step_display.setSelection(initial_selection);
		} else {
			_tree_viewer.setSelection(new StructuredSelection(getTestcase().getChildSteps().get(0)));
			_step_display.setSelection(initial_selection.withSteps(Collections.singletonList(getTestcase().getChildSteps().get(0))));
		}

		_tree_viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override public void selectionChanged(SelectionChangedEvent evt) {
				// The editor is notified of every change, but the panel update is skipped during
				// programmatic changes because that code updates the panel itself.
				if (!_suppress_selection_changes.get()) {
					_step_display.setSelection(getSelection());
				}
				_context._editor.notifySelectionChanged();
			}
		});
		// The lazy getters return the same listener objects each time, so the removals on dispose
		// match the instances added here.
		_context._testcase.addSteppedTestcaseChangeListener(getSteppedTestcaseChangeListener());
		AppStateMonitor.getInstance().addAppStateListener(getAppStateListener());
		_tree_viewer.getControl().addDisposeListener(new DisposeListener() {
			@Override public void widgetDisposed(DisposeEvent event) {
				_context._testcase.removeSteppedTestcaseChangeListener(getSteppedTestcaseChangeListener());
				AppStateMonitor.getInstance().removeAppStateListener(getAppStateListener());
			}
		});

		RefreshManager.getInstance().addRefreshable(new RefreshManager.Refreshable() {
			@Override public void refreshNow() {
				refresh();
			}
		}, _tree_viewer.getControl());

		MenuManager menu_manager = new MenuManager();
		// The menu is emptied before every showing and refilled from the selection current at that
		// moment.
		menu_manager.setRemoveAllWhenShown(true);
		menu_manager.addMenuListener(getMenuListener());
		Menu menu = menu_manager.createContextMenu(_tree_viewer.getControl());
		_tree_viewer.getControl().setMenu(menu);

		_tree_viewer.addOpenListener(new IOpenListener() {
			@Override public void open(OpenEvent evt) {
				// Opening an element, such as by double-click, flashes the detail panel yellow for
				// 250 ms.
				CompositeHelper.colorize(_step_display.getControl(), ColorCache.YELLOW);
				AsyncUpdater.delayedExecIfNotDisposed(_step_display.getControl(), Duration.millisecondsToDuration(250), new Runnable() {
					@Override public void run() {
						CompositeHelper.colorize(_step_display.getControl(), null);
					}
				});
			}
		});

		_tree_viewer.addDragSupport(DND.DROP_MOVE|DND.DROP_COPY, new Transfer[]{SteppedTestcaseEditor.STEP_TRANSFER}, new DragSourceListener() {
			@Override public void dragStart(DragSourceEvent event) {
				// Dragging is refused in three cases: while this testcase is replaying and not
				// paused, while this testcase is being recorded, or when a selected step has a
				// selected ancestor, such as a group together with one of its inner steps.
				if (Replayer.getInstance().isPlaying() && !Replayer.getInstance().isPaused() && Replayer.getInstance().getVirtualUser().getTestCase() == _context._testcase)
					event.doit = false;
				if (RealBrowserRecorder.getInstance().getRecording() && RealBrowserRecorder.getInstance().getTestcase() == _context._testcase)
					event.doit = false;

				Set<StepID> selection = StepID.resolveAll(((IStructuredSelection) _tree_viewer.getSelection()).toList());
				if (!Collections.disjoint(StepID.resolveAll(Steps.ancestors(_context._testcase, selection)), selection))
					event.doit = false;
			}
			@Override public void dragSetData(DragSourceEvent event) {
				@SuppressWarnings({"unchecked", "rawtypes"}) List<? extends ToStep> elements = ((IStructuredSelection) _tree_viewer.getSelection()).toList();
				// Copies the selection into a new list, which becomes the transfer payload read
				// back in performDrop.
				event.data = new ArrayList<ToStep>(elements);
			}
			@Override public void dragFinished(DragSourceEvent event) { }
		});
		_tree_viewer.addDropSupport(DND.DROP_MOVE|DND.DROP_COPY, new Transfer[]{SteppedTestcaseEditor.STEP_TRANSFER}, new ViewerDropAdapterWithPath(_tree_viewer) {
			@Override public boolean validateDrop(Object object, int operation, TransferData xfer) {
				// Every drop passes validation here; the real checks happen in performDrop, which
				// can still return false.
				return true;
			}

			@SuppressWarnings("unchecked")
			@Override public boolean performDrop(Object object) {
				final List<? extends ToStep> source = (List<ToStep>) object;

				ToStep destination = (ToStep) determineTarget(getCurrentEvent());
				// We drop on nothing to cause it to append to the overall test case.
				if (destination == null) destination = _context._testcase.toStep();

				// Can't move steps into their own children.
				List<Step> path_to_destination = Steps.search(_context._testcase.toStep(), destination);
				// Example: if the destination lies inside a dragged step, that step appears on the
				// path from the root to the destination, so the drop is refused.
				if (!Collections.disjoint(StepID.resolveAll(source), StepID.resolveAll(path_to_destination)))
					return false;

				// The location from determineLocation is passed through unchanged. The operation
				// moves the steps when the gesture is a move and copies them otherwise. Both the
				// source and destination selections come from the editor's current browser
				// selection, with only the steps replaced.
				final int dnd_location = determineLocation(getCurrentEvent());
				ModifyStepsOperation.doNow(ModifyStepsOperation.moveSteps(
					TextFactory.getText("CompactStepListDisplay.drop_step"),
					_context._editor.getStepListDisplay().getBrowserSelection().withSteps(source),
					_context._editor.getStepListDisplay().getBrowserSelection().withSteps(Collections.singletonList(destination)),
					dnd_location, getCurrentEvent().detail == DND.DROP_MOVE
				));
				return true;
			}
		});
	}

	private AppStateListener getAppStateListener() {
		// Created once and reused so that the same instance can be removed on dispose. State
		// changes are handled on the display thread, where the tree is refreshed and fully
		// re-expanded.
		if (_app_state_listener == null) {
			_app_state_listener = new AppStateListener() {
				@Override public void applicationStateChanged(AppState state) {
					AsyncUpdater.displayExec(new Runnable() {
						@Override public void run() {
							refresh();
							_tree_viewer.expandAll();
						}
					});
				}
			};
		}
		return _app_state_listener;
	}

	private CompactStepListDisplayInput createInput() {
		return new CompactStepListDisplayInput(getTestcase());
	}

	private IMenuListener getMenuListener() {
		return new IMenuListener() {
			@Override public void menuAboutToShow(IMenuManager menu) {
				// The menu's actions get a fixed snapshot of the browser selection taken when the
				// menu opens, and actions that are permanently disabled are hidden.
				SelectionAttachment selection = SelectionAttachment.fixedSelection(_context._editor.getStepListDisplay().getBrowserSelection());
				ActionContributionItemFactory factory = new ActionContributionItemFactory();
				factory.setSelectionAttachment(selection);
				factory.shouldHidePermanentlyDisabled();

				SteppedTestcaseMenus.fillMenu(menu, factory);
			}
		};
	}

	private SteppedTestcaseChangeListener getSteppedTestcaseChangeListener() {
		// Created once for the same reason as the app state listener. Step edits trigger a
		// refresh, and a request for user attention selects the given steps.
		if (_testcase_listener == null) {
			_testcase_listener = new SteppedTestcaseChangeListener() {
				@Override public void stepsEdited(Modification<Step> changes) {
					refresh();
				}

				@Override public void bringUserAttentionToSteps(Set<Step> step) {
					select(step);
				}
			};
		}
		return _testcase_listener;
	}

	public void select(final Collection<? extends ToStep> step) {
		AsyncUpdater.displayExec(new Runnable() {
			@Override public void run() {
				try {
					// Runs on the display thread with the suppression flag set, so the selection
					// listener leaves the panel alone. The panel is updated once at the end, even
					// when no new selection was set.
					_suppress_selection_changes.set(true);

					// Don't overwrite an existing multiple selection.
					if (getSelectedSteps().size() <= 1 && step != null) {
						_tree_viewer.setSelection(new StructuredSelection(getTestcase().find(step)));
					}
					_step_display.setSelection(getSelection());
				} finally {
					_suppress_selection_changes.set(false);
				}
			}
		});
	}


	public void refresh() {
		// Returns at once when a refresh is already queued, and such a skipped call also skips
		// rescheduling the highlight clearing. The flag is cleared at the start of the queued run,
		// so a refresh requested while that run is in progress queues another.
		if (_refresh_pending.getAndSet(true)) return;

		AsyncUpdater.displayExec(new Runnable() {
			@Override public void run() {
				_refresh_pending.set(false);

				try {
					_suppress_selection_changes.set(true);
					// Refreshing can change the tree selection. The suppression flag stops the
					// listener from updating the panel, which is instead updated once from the
					// resulting selection.
					_tree_viewer.refresh();
					_tree_viewer.expandAll();
					_step_display.setSelection(getSelection());
				} finally {
					_suppress_selection_changes.set(false);
				}
			}
		});
		clearYellowHilight();
	}

	/**
	 * Target time of the latest scheduled highlight clearing. A delayed run acts only if this
	 * still equals the time it was scheduled with, and it stays 0 until the first refresh.
	 */
	private final AtomicLong yellow_hilight_dirty_until = new AtomicLong(0);
	private AppStateListener _app_state_listener;
	private Composite _control;
	private MultiplexedStepDisplay _step_display;
	private TreeViewer _tree_viewer;
	private final StepDisplayContext _context;
	private SteppedTestcaseChangeListener _testcase_listener;


	/** Refreshes the tree once the new-item highlight has expired, unless a later call has rescheduled it. */
	private void clearYellowHilight() {
		// Example: a 1000 ms highlight delay scales to 1100 ms, so the tree is refreshed about 1.1
		// s after the last refresh call, a little after the highlight delay ends.
		final Duration interval_to_clear_hilight = SystemProperties.getInstance().getNewItemHighlightDelay().scale(1.1);
		final long target_time = System.currentTimeMillis() + interval_to_clear_hilight.toMilliSeconds();
		yellow_hilight_dirty_until.set(target_time);
		AsyncUpdater.delayedExecIfNotDisposed(_tree_viewer.getTree(), interval_to_clear_hilight, new Runnable() {
			@Override public void run() {
				if (yellow_hilight_dirty_until.get() != target_time) return;
				_tree_viewer.refresh();
			}
		});
	}

	public Control getControl() {
		return _control;
	}

	public BrowserTestcaseSelection getSelection() {
		// Builds a fresh selection from the currently selected steps and the testcase on each
		// call.
		return BrowserTestcaseSelection.createSteppedTestcaseSelection(getSelectedSteps(), null, getTestcase(), _context.getRepository());
	}

	private BrowserTestcaseFacade getTestcase() {
		// A new facade wraps the context's testcase on every call; nothing is cached.
		return new BrowserTestcaseFacade(_context._testcase);
	}

	public List<ToStep> getSelectedSteps() {
		List<ToStep> result = new ArrayList<ToStep>();

		// Keeps only ToStep elements, so a selected element of any other type is left out. The
		// result is a read-only snapshot.
		for (Object selected_element: ((ITreeSelection) _tree_viewer.getSelection()).toList()) {
			if (selected_element instanceof ToStep) {
				result.add((ToStep) selected_element);
			}
		}

		return Collections.unmodifiableList(result);
	}

	public void updateReplayStep() {
		// The refresh is queued, while the replaying step is selected at once. When no step is
		// replaying, the selection is left as it is. This change is not suppressed, so the
		// listener updates the panel.
		refresh();
		ToStep step = new BrowserTestcaseFacade(_context.getTestcase()).getCurrentlyReplayingStep();
		if (step != null)
			_tree_viewer.setSelection(new StructuredSelection(getTestcase().find(step)));
	}


	/** Set while a refresh is queued on the display thread. */
	private final AtomicBoolean _refresh_pending = new AtomicBoolean(false);

	/** Set while the tree selection is changed programmatically; the step display is then updated directly. */
	private AtomicBoolean _suppress_selection_changes = new AtomicBoolean(false);
}
