/*
 * Hands a task a workbench window on the UI thread. Both entry points end in runNow, which takes
 * the active window, else the first open one. When no window exists yet, runNow registers a
 * one-shot window listener that runs the task once the first window has opened. The synchronous
 * entry point therefore waits for the task only when a window already exists; a deferred task runs
 * later.
 */
package com.dalvinia.plugin.wpicore.workbench;

import com.webperfcenter.util.Debug;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Runs {@link WorkbenchWindowTask}s in the active workbench window. While the workbench is still
 * starting and has no window, a task waits for the first window to open.
 */
public class WorkbenchUtils
{
	/**
	 * Runs the task on the UI thread: at once when called there, otherwise the caller waits for it.
	 */
	public static void runInActiveWindow(final WorkbenchWindowTask task)
	{
		Display display = PlatformUI.getWorkbench().getDisplay();
		if (Display.getCurrent() == display)
			runNow(task);
		else
			display.syncExec(() -> runNow(task));
	}

	/** Runs the task later on the UI thread; the caller does not wait. */
	public static void asyncRunInActiveWindow(final WorkbenchWindowTask task)
	{
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> runNow(task));
	}

	private static void runNow(final WorkbenchWindowTask task)
	{
		final IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		// The active window is null during start-up or while no window has focus, so any open
		// window is used instead.
		if (window == null && workbench.getWorkbenchWindowCount() > 0)
			window = workbench.getWorkbenchWindows()[0];
		if (window != null)
		{
			task.run(window);
			return;
		}
		Debug.log.out("WorkbenchUtils - no workbench window yet, the task waits for one");
		workbench.addWindowListener(new IWindowListener()
		{
			public void windowOpened(IWorkbenchWindow opened)
			{
				// The listener is removed first, so the task runs for one window only, even when
				// more windows open later.
				workbench.removeWindowListener(this);
				// Run after the opening has finished, so the window's shell is fully built.
				workbench.getDisplay().asyncExec(() -> task.run(opened));
			}

			public void windowActivated(IWorkbenchWindow w)
			{
			}

			public void windowDeactivated(IWorkbenchWindow w)
			{
			}

			public void windowClosed(IWorkbenchWindow w)
			{
			}
		});
	}
}
