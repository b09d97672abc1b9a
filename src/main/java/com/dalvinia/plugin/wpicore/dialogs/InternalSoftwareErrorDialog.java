/*
 * Title-area dialog showing the message as an error under the title. Below it,
 * TroubleshootingAndSupportOptions adds a support option filled with the title, the message and
 * any HTTP testcase, then the common options. A single OK button closes the dialog.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells the user that the program failed internally (a software error, not a configuration
 * problem) and offers to report it to support, with the testcase at hand when there is one.
 */
public class InternalSoftwareErrorDialog extends TitleAreaDialog
{
	/**
	 * @param testcase the testcase being worked on, attached to a support request; may be null.
	 */
	public InternalSoftwareErrorDialog(Shell parent, String message, ITestcase testcase)
	{
		super(parent);
		// The message is kept for both the title area and the support option.
		_message = message;
		// Only HTTP testcases can go with a support request.
		_testcase = testcase instanceof HTTPTestCase ? (HTTPTestCase) testcase : null;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(TextFactory.getText("InternalSoftwareErrorDialog.title"));
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(TextFactory.getText("InternalSoftwareErrorDialog.title"));
		// Runs inside createDialogArea, after TitleAreaDialog has built its title area.
		setMessage(_message, IMessageProvider.ERROR);

		TroubleshootingAndSupportOptions options = new TroubleshootingAndSupportOptions(area);
		// Fills the width but does not take extra height.
		options.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// _testcase is null when the testcase given was not an HTTPTestCase.
		options.createSupportWizardOption(TextFactory.getText("InternalSoftwareErrorDialog.title"), _message, _testcase, false);
		options.createCommonOptions();
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// OK is the default button, so Enter closes the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	private final String _message;
	private final HTTPTestCase _testcase;
}
