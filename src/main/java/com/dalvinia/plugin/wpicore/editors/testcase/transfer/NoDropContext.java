/*
 * Drop context that rejects every target and never builds a source. It still passes the base class
 * the element type that TestcaseElementCopyManager looks up for the transfer type.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;

import org.eclipse.swt.dnd.TransferData;

/**
 * Drop context refusing every drop, for data or operations the editor can't take.
 */
class NoDropContext extends IncomingDropContext
{
	NoDropContext(TestcaseEditorPane editor, TransferData type)
	{
		super(editor, TestcaseElementCopyManager.lookupChildType(type));
	}

	@Override
	protected ElementSource createSource(Object data)
	{
		return null;
	}

	@Override
	protected String getOperationKey()
	{
		return "Move_X";
	}

	@Override
	public boolean isValidTarget(ISingleTestcaseElementSelection target, int location)
	{
		return false;
	}
}
