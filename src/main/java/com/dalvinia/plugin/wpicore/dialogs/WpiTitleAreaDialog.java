package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.help.ui.internal.views.HelpTray;
import org.eclipse.jface.dialogs.DialogTray;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog with a specific standardized title area and editing area/buttons.
 */
public abstract class WpiTitleAreaDialog
extends TitleAreaDialog {

	/**
	 * Constructor.
	 * 
	 * @param s		Parent shell.
	 */
	public WpiTitleAreaDialog(Shell s) {
		this(s, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param s				Parent shell.
	 * @param settings_key	Optional custom key for dialog settings (set to <code>null</code> for the default).
	 */
	public WpiTitleAreaDialog(Shell s, String settings_key) {
		super(s);
		if (settings_key == null) {
			// The default key is the fully qualified class name, giving each subclass its own
			// settings section. Text keys use the simple name instead.
			settings_key = this.getClass().getName();
		}
		_settings_key = settings_key;
	}

	/**
	 * Returns whether this dialog is resizable.
	 * Defaults to <code>true</code>.
	 * 
	 * @see org.eclipse.jface.window.Window#isResizable()
	 */
	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell s) {
		super.configureShell(s);

		// Set the correct title
		String title = getDefaultWindowTitle();
		// A null title leaves the shell text as the superclass set it.
		if (title != null) {
			s.setText(title);
		}
	}

	/**
	 * Returns the default form title.
	 * 
	 * @return Form title.
	 */
	protected String getDefaultFormTitle() {
		// Null means not yet looked up. Setting null makes the next call look the text up again.
		if (_default_form_title == null) {
			setDefaultFormTitle(getTextSubkey("title"));
		}
		return _default_form_title;
	}

	/**
	 * Sets the default form title. If none is set, the text for "*.title"
	 * of the class is used.
	 * 
	 * @param title		Title of the form area (form title).
	 */
	public void setDefaultFormTitle(String title) {
		_default_form_title = title;
	}

	/**
	 * Returns the default title for the dialog window.
	 * 
	 * @return Window title.
	 */
	protected String getDefaultWindowTitle() {
		if (_default_window_title == null) {
			setDefaultWindowTitle(getTextSubkey("window_title"));
		}
		return _default_window_title;
	}

	/**
	 * Sets the default title of the dialog window.
	 * 
	 * @param title		Title of the dialog window.
	 * @see org.eclipse.jface.window.Window#configureShell(Shell)
	 */
	public void setDefaultWindowTitle(String title) {
		_default_window_title = title;
	}

	/**
	 * Returns the default message for the dialog.
	 * 
	 * @return Message to show.
	 */
	protected String getDefaultMessage() {
		if (_default_message == null) {
			setDefaultMessage(getTextSubkey("message"));
		}
		return _default_message;
	}

	/**
	 * Sets the default message. If none is set, the text for "*.message"
	 * of the class is used.
	 * 
	 * @param message	Message in the form area (form content).
	 */
	public void setDefaultMessage(String message) {
		_default_message = message;
	}

	/**
	 * Returns the default message type.
	 * 
	 * @return Message type.
	 */
	protected int getDefaultMessageType() {
		return IMessageProvider.NONE;
	}

	/**
	 * Restores the message to the default message for the dialog.
	 */
	protected void restoreDefaultMessage() {
		this.setMessage(getDefaultMessage(), getDefaultMessageType());
	}

	/**
	 * Records that the OK button was pressed, then closes the dialog.
	 */
	@Override
	protected void okPressed() {
		// Set before super closes the dialog, because closing saves the bounds through
		// getDialogBoundsSettings, which reads this flag.
		_ok_pressed = true;
		super.okPressed();
	}

	/**
	 * Creates the content area for the dialog and sets the form title and message.
	 * 
	 * @param parent	Parent widget.
	 */
	@Override
	protected Control createContents(Composite parent) {
		// Title and message are set after super.createContents, because the title area widgets
		// exist only from then on.
		Control c = super.createContents(parent);

		// Set title and message
		this.setTitle(getDefaultFormTitle());
		restoreDefaultMessage();

		return c;
	}

	/**
	 * Creates the content for the dialog e.g. details fields.
	 * 
	 * @param parent	Parent widget.
	 */
	@Override
	final protected Control createDialogArea(Composite parent) {
		Control c = createDialogAreaControl(parent);
		// Makes the subclass control fill and grow with the dialog, overriding any layout data it
		// set.
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return c;
	}

	/**
	 * Creates the top-level dialog area control.
	 * 
	 * @param parent	Parent widget.
	 */
	protected abstract Control createDialogAreaControl(Composite parent);

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		Control bar = super.createButtonBar(parent);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		return bar;
	}

	/**
	 * Creates our OK/Cancel buttons.
	 * 
	 * @param parent	Parent widget.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Override because we want to control disablement
		createButton(parent, IDialogConstants.OK_ID, getOkButtonLabel(), true);
		createButton(parent, IDialogConstants.CANCEL_ID, getCancelButtonLabel(), false);
		// Called after both buttons exist, so getButton(OK_ID) finds the OK button here.
		setInitialButtonState();
	}

	/**
	 * Returns the label text for the OK button.
	 * Default is the standard "OK".
	 * 
	 * @return OK button label text.
	 */
	protected String getOkButtonLabel() {
		return IDialogConstants.OK_LABEL;
	}

	/**
	 * Returns the label text for the Cancel button.
	 * Default is the standard "Cancel".
	 * 
	 * @return Cancel button label text.
	 */
	protected String getCancelButtonLabel() {
		return IDialogConstants.CANCEL_LABEL;
	}

	/**
	 * Returns the dialog settings used for remembering dialog location and size.
	 * 
	 * @return Dialog settings, or <code>null</code> if no settings should be
	 * used.
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		// A settings section is created only after OK was pressed. Before that, only an existing
		// section is returned, and null means JFace does not remember the bounds.
		return getDialogSettings(_ok_pressed);
	}

	/**
	 * Returns dialog settings used for remembering dialog location and size. If
	 * no sub-section is found, one may optionally be created.
	 * 
	 * @param force_non_null Whether or not to return a non-null object. If
	 * <code>true</code> and the dialog settings were not found, a new one will
	 * be added.
	 * 
	 * @return Dialog settings, or null if none were found and "force_non_null"
	 * was <code>false</code>.
	 */
	protected IDialogSettings getDialogSettings(boolean force_non_null) {
		IDialogSettings core_settings = WpiCore.getDefault().getDialogSettings();
		IDialogSettings settings = core_settings.getSection(_settings_key);

		if ((settings == null) && force_non_null) {
			settings = core_settings.addNewSection(_settings_key);
		}

		return settings;
	}

	/**
	 * Opens the tray. For a help tray, help documents are not shown in place
	 * inside the help part.
	 */
	@Override
	public void openTray(DialogTray tray) throws IllegalStateException, UnsupportedOperationException {
		super.openTray(tray);
		// Only a HelpTray is changed; other trays open as the superclass leaves them.
		if (tray instanceof HelpTray) {
			// Don't show help documents in place within the tray
			((HelpTray) tray).getHelpPart().setShowDocumentsInPlace(false);
		}
	}

	/**
	 * Returns a key for remembering dialog bounds.
	 * 
	 * @return Key of dialog settings section.
	 */
	protected String getSettingsKey() {
		return _settings_key;
	}

	/**
	 * Applies standard key text processing. An unqualified key is given
	 * standard prefix/suffix processing to get the full text key consisting of
	 * "<classname>.key"
	 * 
	 * @param subkey Unqualified text key.
	 */
	protected String getTextSubkey(String subkey) {
		// For example, subclass FooDialog with subkey "title" looks up "FooDialog.title".
		return TextFactory.getText(this.getClass().getSimpleName() + '.' + subkey);
	}

	/**
	 * Sets whether the OK button should be enabled.
	 * 
	 * @param enabled <code>true</code> to enable, <code>false</code> to
	 * disable.
	 */
	protected void setOkEnabled(boolean enabled) {
		Button button = getButton(IDialogConstants.OK_ID);
		// Null until the button bar has been created.
		if (button != null) {
			button.setEnabled(enabled);
		}
	}

	/**
	 * For subclasses to implement; called when creating the dialog's buttons.
	 */
	protected void setInitialButtonState() {
	}

	/**
	 * When the dialog is cancelled, "handleDialogCancelled" is called, the
	 * same as when the shell is closed.
	 */
	@Override
	protected void cancelPressed() {
		super.cancelPressed();
		// super.cancelPressed has already closed the dialog, so overrides should not rely on its
		// widgets.
		handleDialogCancelled();
	}

	/**
	 * Upon canceling the dialog (closing or using the cancel button), the
	 * default implementation does nothing, but subclasses can override as
	 * desired.
	 */
	protected void handleDialogCancelled() {
	}

	/**
	 * See the comment for "cancelPressed" - here we handle close events (from
	 * selecting the X icon in the dialog).
	 * 
	 * @see org.eclipse.jface.window.Window#handleShellCloseEvent()
	 */
	@Override
	protected void handleShellCloseEvent() {
		super.handleShellCloseEvent();
		// The superclass closes the shell first, as with Cancel, so overrides see the same state
		// in both paths.
		handleDialogCancelled();
	}
	/**
	 * Whether the dialog was closed by clicking the OK button.
	 */
	private boolean _ok_pressed = false;

	/**
	 * The dialog settings key (used for recording specific settings, such as
	 * dialog bounds).
	 */
	private final String _settings_key;

	/**
	 * Default message.
	 */
	private String _default_message;

	/**
	 * Default window title.
	 */
	private String _default_window_title;

	/**
	 * Default form title.
	 */
	private String _default_form_title;
}
