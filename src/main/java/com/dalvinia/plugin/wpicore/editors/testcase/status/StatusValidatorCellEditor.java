/*
 * Cell editor that, when activated, asks for the expected status codes of the cell's transactions
 * and applies the answer as one undoable ConfigureActorOperation through the editor pane. The
 * dialog starts with the codes all transactions share, and checks input with CODES_VALIDATOR,
 * which accepts empty text or text that FreeformStatusValidator can parse. The edits themselves
 * come from the cell's StatusValidatorCellEditorValue.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.status;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.viewers.AutoActivatingDialogCellEditor;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.plugin.wpicore.editors.testcase.ConfigureActorOperation;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Status cell editor: asks for the status codes the transactions must answer with ("200-299,
 * 304"; empty for no check) and replaces their status validators, undoably.
 */
class StatusValidatorCellEditor extends AutoActivatingDialogCellEditor
{
	StatusValidatorCellEditor(Composite parent, TestcaseEditorPane editor)
	{
		super(parent);
		_editor = editor;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow)
	{
		// The cell's value must be a StatusValidatorCellEditorValue; with no value no dialog opens
		// and null is returned.
		StatusValidatorCellEditorValue value = (StatusValidatorCellEditorValue) getValue();
		if (value == null)
			return null;
		String codes = value.getCommonCodes();
		InputDialog dialog = new InputDialog(cellEditorWindow.getShell(), TextFactory.getText("StatusValidatorCellEditor.title"),
			TextFactory.getText("StatusValidatorCellEditor.message"), codes == null ? "" : codes, CODES_VALIDATOR);
		if (dialog.open() != Window.OK)
			return null;
		// The input is trimmed so that surrounding spaces do not count as a change when
		// createEdits compares it with the stored codes.
		_editor.getOperationHelper().runOperation(
			new ConfigureActorOperation(TextFactory.getText("StatusValidatorCellEditor.operation"),
				value.createEdits(dialog.getValue().trim())));
		// The same value object is returned, because the change is made by the operation and not
		// by replacing the cell's value.
		return value;
	}

	private static final IInputValidator CODES_VALIDATOR = new IInputValidator()
	{
		public String isValid(String text)
		{
			if (text.trim().isEmpty())
				return null;
			try
			{
				// Parsing is checked by building a throwaway validator; its exception message
				// becomes the dialog's error text.
				new FreeformStatusValidator(text.trim());
				return null;
			}
			catch (IllegalArgumentException e)
			{
				return e.getMessage();
			}
		}
	};

	private final TestcaseEditorPane _editor;
}
