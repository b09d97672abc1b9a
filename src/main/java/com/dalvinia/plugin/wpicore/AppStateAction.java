/*
 * Base for workbench action delegates whose enablement depends on the program's busy state and on
 * the current selection. Whichever init runs first registers a single weak listener with the state
 * monitor. State changes then reach checkState on the UI thread, while selection changes call it
 * directly with the new selection. The delegate remembers the last action, window and selection it
 * was given, falling back to the active window and its selection. dispose removes the listener
 * again.
 */
package com.dalvinia.plugin.wpicore;

import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.repository.Repository;

import java.lang.ref.WeakReference;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Base of the action delegates whose enablement follows the program's state and the selection:
 * {@link #checkState} is called on each selection change and, on the UI thread, on each state
 * change.
 */
public abstract class AppStateAction implements IWorkbenchWindowActionDelegate, IActionDelegate2, AppStateListener
{
    /**
     * Sets the enablement of {@link #getAction()} (null until the delegate has an action).
     */
    public abstract void checkState(AppState state, ISelection selection);

    public void init(IWorkbenchWindow window)
    {
        _window = window;
        register();
    }

    /**
     * Checking at once gives the action the right enablement before the first selection or state
     * change arrives.
     */
    public void init(IAction action)
    {
        _action = action;
        register();
        checkState(getState(), getSelection());
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
        // The action is recorded here too, so getAction is set for checkState even if
        // init(IAction) has not run.
        _action = action;
        _selection = selection;
        Repository repository = selection instanceof IRepositoryElementSelection
            ? ((IRepositoryElementSelection) selection).getRepository() : null;
        // A selection outside any repository, or in a writable one, counts as not read-only.
        // Subclasses read this flag in checkState.
        _readOnlyRepo = repository != null && !repository.isWriteEnabled();
        checkState(getState(), selection);
    }

    public void run(IAction action)
    {
        // Only the action is recorded here; subclasses supply the work.
        _action = action;
    }

    public void runWithEvent(IAction action, Event event)
    {
        // The event is ignored, so running with or without one behaves the same.
        run(action);
    }

    public void applicationStateChanged(AppState state)
    {
        // Reached on the UI thread through WeakListener, and always paired with the remembered
        // selection, never one from the caller.
        checkState(state, getSelection());
    }

    public void dispose()
    {
        if (_listener != null)
            AppStateMonitor.getInstance().removeAppStateListener(_listener);
        // Clearing the field lets a later init register a fresh listener.
        _listener = null;
    }

    protected AppState getState()
    {
        return AppStateMonitor.getInstance().getState();
    }

    protected IAction getAction()
    {
        return _action;
    }

    /**
     * The last selection given to this delegate, else the window's current selection.
     */
    protected ISelection getSelection()
    {
        // A remembered selection wins even when the window's selection has changed since.
        if (_selection != null)
            return _selection;
        IWorkbenchWindow window = getWindow();
        return window == null ? null : window.getSelectionService().getSelection();
    }

    /**
     * The window given at init, else the active window.
     */
    protected IWorkbenchWindow getWindow()
    {
        if (_window != null)
            return _window;
        // This is null when the workbench is not running, and getSelection then returns null too.
        return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
    }

    private void register()
    {
        // Both init methods call this, and the guard keeps the monitor from holding two listeners
        // for one delegate.
        if (_listener == null)
        {
            // The monitor holds only this wrapper, so it never keeps the delegate itself
            // reachable.
            _listener = new WeakListener(this);
            AppStateMonitor.getInstance().addAppStateListener(_listener);
        }
    }

    /**
     * Passes state changes to the UI thread, holding the delegate weakly so the monitor does not
     * keep it alive; it removes itself once the delegate is gone.
     */
    private static final class WeakListener implements AppStateListener
    {
        WeakListener(AppStateAction action)
        {
            _delegate = new WeakReference<AppStateAction>(action);
        }

        public void applicationStateChanged(final AppState state)
        {
            final AppStateAction action = _delegate.get();
            // When the workbench is not running but the delegate is still alive, the change is
            // dropped and the listener stays registered.
            if (action == null || !PlatformUI.isWorkbenchRunning())
            {
                // Only a delegate that has been garbage collected unregisters the wrapper.
                if (action == null)
                    AppStateMonitor.getInstance().removeAppStateListener(this);
                return;
            }
            Display display = PlatformUI.getWorkbench().getDisplay();
            // The change is skipped once the display is disposed. asyncExec returns at once, so
            // the notifying thread never waits for the UI.
            if (!display.isDisposed())
                display.asyncExec(new Runnable()
                {
                    public void run()
                    {
                        // The strong local reference captured above keeps the delegate alive until
                        // this runnable has run.
                        action.applicationStateChanged(state);
                    }
                });
        }

        private final WeakReference<AppStateAction> _delegate;
    }

    /**
     * Whether the selection lies in a repository that may not be changed.
     */
    protected boolean _readOnlyRepo = false;

    /**
     * This is set only by init(IWorkbenchWindow); while it is null, getWindow uses the active
     * window.
     */
    private IWorkbenchWindow _window;
    private IAction _action;
    /**
     * Once selectionChanged has set this, it is never cleared, so getSelection stops consulting
     * the window.
     */
    private ISelection _selection;
    /**
     * The WeakListener registered with the monitor; it is null before registration and after
     * dispose.
     */
    private AppStateListener _listener;
}
