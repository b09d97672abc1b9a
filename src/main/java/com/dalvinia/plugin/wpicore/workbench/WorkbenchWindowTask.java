/*
 * Callback that receives the window chosen by WorkbenchUtils, always on the UI thread.
 */
package com.dalvinia.plugin.wpicore.workbench;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Work that needs a workbench window, run on the UI thread by {@link WorkbenchUtils}.
 */
public interface WorkbenchWindowTask
{
	void run(IWorkbenchWindow window);
}
