/*
 * Asks the user for a list of status codes to accept and builds a FreeformStatusValidator from it.
 * The text field starts with the edited validator's codes. Every change is checked by trying to
 * construct a validator from the trimmed text; an IllegalArgumentException becomes the error
 * message and disables OK. createActor builds the validator from the same trimmed text.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Creates or edits a validator accepting the status codes the user lists.
 */
class FreeformStatusValidatorCreationDialog extends ActorCreationDialog<HttpValidator> {

	public FreeformStatusValidatorCreationDialog(Shell shell, HttpTransaction txn, Repository repo,
			FreeformStatusValidator validator) {
		super(shell, repo);
		// With no validator to edit, the field starts empty, which means OK starts disabled.
		_initial_codes = validator != null ? validator.getCodes() : "";
	}

	@Override
	protected Control createDialogAreaControl(Composite parent) {
		setTitle(TextFactory.getText("FreeformStatusValidatorCreationDialog.title"));
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(2, false));
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new Label(body, SWT.NONE).setText(TextFactory.getText("FreeformStatusValidatorCreationDialog.codes"));
		_codes = new Text(body, SWT.BORDER | SWT.SINGLE);
		_codes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// This guard covers getCodes returning null, so setText always receives a string.
		_codes.setText(_initial_codes == null ? "" : _initial_codes);
		_codes.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				checkCodes();
			}
		});
		// This first check runs before the user types anything, so OK matches the initial text
		// right away. For example, an empty field keeps OK disabled.
		checkCodes();
		return body;
	}

	/**
	 * OK only for a list the validator can read; a list it can't read is named in the message
	 * area.
	 */
	private void checkCodes() {
		String codes = _codes.getText().trim();
		String error = null;
		try {
			// Empty text is never parsed. It leaves the error at null, but the status check below
			// still keeps OK off.
			if (codes.length() > 0)
				new FreeformStatusValidator(codes);
		} catch (IllegalArgumentException e) {
			error = e.getMessage();
		}
		setErrorMessage(error);
		// OK is enabled only if the trimmed list is non-empty and the constructor did not throw.
		setOkStatus(codes.length() > 0 && error == null);
	}

	@Override
	protected HttpValidator createActor() {
		// The text is trimmed again here. Because checkCodes ran on every Modify event, this input
		// has already been accepted by the constructor once.
		return new FreeformStatusValidator(_codes.getText().trim());
	}

	private final String _initial_codes;
	private Text _codes;
}
