/*
 * Static helper for local actions that take the place of workbench global actions. It has no
 * instances.
 */
package com.dalvinia.plugin.wpicore.editors.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Helpers for actions standing in for the workbench's global actions.
 */
public final class Actions
{
	private Actions()
	{
	}

	/**
	 * Gives the action the id and command id of the global action, so it is bound to the same key
	 * and shows the same accelerator.
	 */
	public static void copyIdsToAction(ActionFactory global, IAction action)
	{
		action.setId(global.getId());
		// The command id ties the action to the command's key binding, so the menu shows that
		// binding's accelerator.
		action.setActionDefinitionId(global.getCommandId());
	}
}
