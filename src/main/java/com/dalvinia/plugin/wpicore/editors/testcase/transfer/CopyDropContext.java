/*
 * Drop context whose element type, data acceptance and element source all come from a
 * CopySourceFactory, combined with the copy operation key.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;

import org.eclipse.swt.dnd.TransferData;

/**
 * Drop context for elements copied in from outside the editor (another editor, the navigator).
 */
class CopyDropContext extends IncomingDropContext
{
	CopyDropContext(TestcaseEditorPane editor, CopySourceFactory factory)
	{
		super(editor, factory.getElementType());
		_factory = factory;
	}

	@Override
	protected ElementSource createSource(Object data)
	{
		// Null data gives no source and never reaches the factory.
		return data == null ? null : _factory.convertToSource(data);
	}

	@Override
	protected String getOperationKey()
	{
		return "Copy_X";
	}

	@Override
	public boolean validateWithType(TransferData data)
	{
		// Whether a transfer type can be taken is decided entirely by the factory.
		return _factory.isValidFor(data);
	}

	private final CopySourceFactory _factory;
}
