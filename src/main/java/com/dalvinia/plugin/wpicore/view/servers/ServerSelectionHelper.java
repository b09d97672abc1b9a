/*
 * Base for server table buttons. It registers itself as the button's listener and starts disabled.
 * updateEnableState enables the button when edits are allowed and the subclass accepts the
 * selection.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Button;

/**
 * A button of the servers view that acts on the selected servers; it is enabled only while the
 * selection suits it.
 */
abstract class ServerSelectionHelper extends SelectionAdapter
{
	ServerSelectionHelper(Button button, ServerTable table)
	{
		_button = button;
		_table = table;
		button.addSelectionListener(this);
		// The button stays disabled until updateEnableState is first called.
		button.setEnabled(false);
	}

	/** Whether the operation applies to the current selection. */
	protected abstract boolean canOperateOnSelection();

	protected StructuredSelection getSelection()
	{
		// Assumes the table viewer's selection is a StructuredSelection.
		return (StructuredSelection)_table.getViewer().getSelection();
	}

	/** Enables the button when modifications are allowed and the selection suits the operation. */
	void updateEnableState(boolean allowed)
	{
		_button.setEnabled(allowed && canOperateOnSelection());
	}

	final Button _button;
	final ServerTable _table;
}
