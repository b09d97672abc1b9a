/*
 * Resizable title-area dialog; subclasses build its controls and the actor. The OK state is kept
 * in a field because subclasses usually set it while the dialog area is built, before the button
 * bar exists. It is applied again once the buttons are made. Pressing OK builds the actor before
 * the dialog closes.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the dialogs creating or editing one actor; after OK, {@link #getActor()} returns it.
 */
public abstract class ActorCreationDialog<A extends Actor> extends TitleAreaDialog {

	public ActorCreationDialog(Shell shell, Repository repo) {
		super(shell);
		setShellStyle(getShellStyle() | org.eclipse.swt.SWT.RESIZE);
		_repository = repo;
	}

	/**
	 * Builds the dialog's own controls under the given parent.
	 */
	protected abstract Control createDialogAreaControl(Composite parent);

	/**
	 * Builds the actor from the dialog's controls; called when OK is pressed.
	 */
	protected abstract A createActor();

	/**
	 * Returns the actor confirmed with OK, or null while none is (cancelled or still open).
	 */
	public A getActor() {
		return _actor;
	}

	/**
	 * Enables or disables the OK button; the state is kept until the button exists.
	 */
	protected void setOkStatus(boolean ok) {
		// Remembered so the state can be applied when the button bar is created later.
		_ok = ok;
		Button button = getButton(IDialogConstants.OK_ID);
		if (button != null && !button.isDisposed()) {
			button.setEnabled(ok);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		createDialogAreaControl(area);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Applies any state set while the dialog area was built.
		setOkStatus(_ok);
	}

	@Override
	protected void okPressed() {
		// Must run before super.okPressed, which closes the dialog and disposes the controls that
		// createActor reads.
		_actor = createActor();
		super.okPressed();
	}

	protected final Repository _repository;
	private A _actor;
	/**
	 * OK starts enabled unless a subclass disables it.
	 */
	private boolean _ok = true;
}
