/*
 * Warning dialog with OK and Cancel that shows two checkboxes next to the message naming the
 * testcase. One, to remove replays, appears only when the testcase has replays; the other, to
 * reconfigure, appears only when it is configured; both start checked. The constructor takes a
 * snapshot of those two facts and createCustomArea builds the checkboxes from it. buttonPressed
 * copies the checkbox states into Boolean fields before the dialog closes, so the getters can be
 * read after open returns.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Warns that changing the structure of a testcase may invalidate its replays and its
 * configuration, and lets the user remove the replays and mark the testcase as not configured.
 * The choices are read after OK.
 */
class TestcaseModificationWarningDialog extends MessageDialog
{
	TestcaseModificationWarningDialog(Shell shell, HTTPTestCase testcase)
	{
		// There is no title image, and OK is button 0 and the default button.
		super(shell, TextFactory.getText("TestcaseModificationWarningDialog.title"), null,
			TextFactory.getText("TestcaseModificationWarningDialog.message", new Object[] { testcase.getName() }),
			WARNING, new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
		// Read once here, so changes to the testcase while the dialog is open do not change which
		// checkboxes appear.
		_has_replays = !testcase.getReplays().isEmpty();
		_is_configured = testcase.isConfigured();
	}

	@Override
	protected Control createCustomArea(Composite parent)
	{
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout());
		if (_has_replays)
		{
			_remove_replays_button = new Button(area, SWT.CHECK);
			_remove_replays_button.setText(TextFactory.getText("TestcaseModificationWarningDialog.remove_replays"));
			// Removing replays is the default; the user has to uncheck the box to keep them.
			_remove_replays_button.setSelection(true);
		}
		if (_is_configured)
		{
			_reconfigure_button = new Button(area, SWT.CHECK);
			_reconfigure_button.setText(TextFactory.getText("TestcaseModificationWarningDialog.reconfigure"));
			_reconfigure_button.setSelection(true);
		}
		return area;
	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		// The checkboxes are gone once the dialog closes, so they are read here.
		if (_remove_replays_button != null)
			_remove_replays = Boolean.valueOf(_remove_replays_button.getSelection());
		if (_reconfigure_button != null)
			_reconfigure = Boolean.valueOf(_reconfigure_button.getSelection());
		// This runs for Cancel as well as OK, so the fields are filled either way; callers must
		// check what open returned before acting on them.
		super.buttonPressed(buttonId);
	}

	/** Null when the testcase had no replays. */
	Boolean getRemoveReplaysSelected()
	{
		return _remove_replays;
	}

	/** Null when the testcase was not configured. */
	Boolean getReconfigureTestcaseSelected()
	{
		return _reconfigure;
	}

	private final boolean _has_replays;
	private final boolean _is_configured;
	private Button _remove_replays_button;
	private Button _reconfigure_button;
	/**
	 * A Boolean rather than a boolean, so that null can stand for a checkbox that was never shown.
	 */
	private Boolean _remove_replays;
	private Boolean _reconfigure;
}
