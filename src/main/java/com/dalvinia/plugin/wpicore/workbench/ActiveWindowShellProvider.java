/*
 * Shell provider for dialogs opened with no part or window at hand. It prefers the active
 * workbench window's shell, then the first workbench window's, then the display's active shell.
 */
package com.dalvinia.plugin.wpicore.workbench;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Gives the shell of the active workbench window, for dialogs opened without a part at hand.
 */
public class ActiveWindowShellProvider implements IShellProvider
{
	/**
	 * The only instance; the constructor is private.
	 */
	public static final ActiveWindowShellProvider INSTANCE=new ActiveWindowShellProvider();

	/**
	 * The active window's shell; without one (e.g. while starting), the first window's shell, or
	 * the display's active shell; null when there is no workbench.
	 */
	public Shell getShell()
	{
		if(!PlatformUI.isWorkbenchRunning())
			return Display.getDefault().getActiveShell();
		IWorkbenchWindow window=PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// No window is active during startup or while another application has focus, so the first
		// open window stands in.
		if(window==null && PlatformUI.getWorkbench().getWorkbenchWindowCount()>0)
			window=PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		if(window!=null)
			return window.getShell();
		// Reached only when the workbench has no windows at all.
		return PlatformUI.getWorkbench().getDisplay().getActiveShell();
	}

	private ActiveWindowShellProvider()
	{
	}
}
