/*
 * Dialog for one content validator, with a multi-line content field and a check box that makes a
 * match an error. When editing, both controls are filled from the given validator. OK is enabled
 * only while the content is non-empty, and pressing it builds a validator from the two controls.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.ContentValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Creates or edits a validator checking that the response content contains (or, when a match is
 * an error, does not contain) the given text.
 */
class ContentValidatorCreationDialog extends ActorCreationDialog<HttpValidator> {

	public ContentValidatorCreationDialog(Shell shell, HttpTransaction txn, HTTPTestCase testcase, Repository repo,
			ContentValidator validator) {
		super(shell, repo);
		// Null when creating a new validator.
		_initial = validator;
	}

	@Override
	protected Control createDialogAreaControl(Composite parent) {
		setTitle(TextFactory.getText("ContentValidatorCreationDialog.title"));
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(1, false));
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new Label(body, SWT.NONE).setText(TextFactory.getText("ContentValidatorCreationDialog.content"));
		_content = new Text(body, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Starts the content box at 80 pixels high; it takes the remaining space as the dialog
		// grows.
		data.heightHint = 80;
		_content.setLayoutData(data);
		_match_is_error = new Button(body, SWT.CHECK);
		_match_is_error.setText(TextFactory.getText("ContentValidatorCreationDialog.match_is_error"));
		if (_initial != null) {
			_content.setText(_initial.getContent());
			_match_is_error.setSelection(_initial.getMatchIsError());
		}
		_content.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The length is not trimmed, so content of only spaces still enables OK.
				setOkStatus(_content.getText().length() > 0);
			}
		});
		// Sets the starting state, since setText above runs before the listener is added; the base
		// dialog keeps this state until the OK button exists.
		setOkStatus(_content.getText().length() > 0);
		return body;
	}

	@Override
	protected HttpValidator createActor() {
		// Always a new validator, even when editing; the initial one is left as it was.
		return new ContentValidator(_content.getText(), _match_is_error.getSelection());
	}

	private final ContentValidator _initial;
	private Text _content;
	private Button _match_is_error;
}
