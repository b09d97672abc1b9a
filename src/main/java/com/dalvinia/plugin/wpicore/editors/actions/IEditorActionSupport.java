/*
 * A three-call contract between an editor and its global action handlers: one setup with the site,
 * any number of refills of the action bars, and one teardown.
 */
package com.dalvinia.plugin.wpicore.editors.actions;

import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * The actions an editor contributes to the workbench's global action handlers (undo, redo, cut,
 * find...). The editor calls init once its site is set, fillActionBars whenever its actions change,
 * and dispose when it closes.
 */
public interface IEditorActionSupport
{
	void init(IWorkbenchPartSite site);

	void fillActionBars(IActionBars bars);

	void dispose();
}
