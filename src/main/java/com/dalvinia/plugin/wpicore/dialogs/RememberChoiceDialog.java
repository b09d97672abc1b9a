package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.Spacer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Base for dialogs whose OK/Cancel choice can be remembered. The choice is stored as an int under
 * the dialog's settings key. Once stored, open() skips the UI and runs the matching action.
 */
public abstract class RememberChoiceDialog extends WpiTitleAreaDialog
{
	/**
	 * Settings section where this dialog keeps track of remembered actions.
	 */
	public static final String SETTINGS_SECTION = "RememberChoiceDialog";

	/**
	 * Key prefix for remembered action settings.
	 */
	public static final String REMEMBERED_PREFIX = "Remembered";

	/**
	 * Generic code for the OK action.
	 */
	protected static final int ACTION_OK = 1;

	/**
	 * Generic code for the Cancel action.
	 */
	protected static final int ACTION_CANCEL = 2;

	public RememberChoiceDialog(Shell p_parentShell, String p_settings_key)
	{
		super(p_parentShell, p_settings_key);
		// The remembered choice is read once, here. A choice remembered later does not change how
		// this instance opens.
		checkRememberProperty();
	}

	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		body.setLayout(layout);

		Label l;
		l = new Label(body, SWT.WRAP);
		l.setText(getDetailedMessage());
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		int horizontal_indent = 10;
		data.horizontalIndent = horizontal_indent;
		data.verticalIndent = 10;
		// -1 is SWT.DEFAULT, which leaves the label at its natural width.
		data.widthHint = getDetailMessageWidth();
		l.setLayoutData(data);

		addAdditionalControls(body, horizontal_indent);

		Spacer space = new Spacer(body, 1, 1);
		space.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, true));

		org.eclipse.swt.widgets.Label line = new org.eclipse.swt.widgets.Label(body, SWT.SEPARATOR | SWT.HORIZONTAL);
		line.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		return body;
	}

	/**
	 * Returns the detailed message to display in the dialog body.
	 */
	protected String getDetailedMessage()
	{
		return getTextSubkey("detail");
	}

	/**
	 * Returns the desired pixel width for the detailed message, or -1 for
	 * no width restriction. Derived classes may override this.
	 */
	protected int getDetailMessageWidth()
	{
		return -1;
	}

	@Override
	protected Control createButtonBar(Composite parent)
	{
		// Create our own button bar, that has a remember choice + regular buttons
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayoutData(new GridData(SWT.FILL, GridData.END, false, false));
		GridLayout layout = new GridLayout(2, false);
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginLeft = 0;
		body.setLayout(layout);
		_remember = new Button(body, SWT.CHECK);
		_remember.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false));
		_remember.setText(getRememberPrompt());

		// The standard button bar becomes the second column of this composite, so the checkbox and
		// the buttons share one row.
		Control button_area = super.createButtonBar(body);
		button_area.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));

		return body;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		if (isYesNo())
		{
			// Create Yes and No buttons instead of OK and Cancel.
			createButton(parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL);
			createButton(parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL);
		}
		else
		{
			// Create OK and Cancel buttons by default
			super.createButtonsForButtonBar(parent);
		}
	}

	/**
	 * Create a button just as the base class would, but mark it as the
	 * default only if its id matches getDefaultButtonId().
	 */
	protected void createButton(Composite p_parent, int p_id, String p_label)
	{
		createButton(p_parent, p_id, p_label, p_id == getDefaultButtonId());
	}

	/**
	 * Derived classes can override this and add additional controls that will
	 * be put immediately below the detail message. For example, it could add
	 * a text entry field that goes with a checkbox.
	 */
	protected void addAdditionalControls(Composite p_parent, int p_horizontal_indent)
	{
		;
	}

	/**
	 * Return which kind of message icon to display.
	 */
	@Override
	protected int getDefaultMessageType()
	{
		return 2;
	}

	/**
	 * If the user has already asked for his choice to be remembered, the
	 * normal dialog presentation is skipped and executes the appropriate
	 * handler immediately.
	 */
	@Override
	public int open()
	{
		if (!isActionRemembered())
		{
			// Choice was not previously remembered -- display dialog
			return super.open();
		}

		// Any value other than ACTION_OK, including codes a subclass invents, takes the cancel
		// path.
		if (getRememberedAction(_remembered_action) == ACTION_OK)
		{
			// Simulate an OK press
			performOkAction();
			close();
			// Returns the same Window codes a real OK or Cancel press would.
			return OK;
		}
		else
		{
			// Simulate a Cancel press
			performCancelAction();
			close();
			return CANCEL;
		}
	}

	/**
	 * Return the description of the 'remember choice' checkbox.
	 */
	protected String getRememberPrompt()
	{
		return TextFactory.getText("RememberChoiceDialog.remember");
	}

	/**
	 * Normally notifies that the OK button of this dialog has been pressed.
	 * If the user has asked that his choice be remembered, the choice will
	 * be remembered. The dialog block no longer appears though -- instead the
	 * appropriate handler just executes as soon as the dialog is opened.
	 * 
	 * Derived classes must not override this method, but must override performOkAction()
	 * instead.
	 */
	@Override
	protected void okPressed()
	{
		// The choice is stored before the base OK handling and before performOkAction() runs.
		int action = ACTION_OK;
		if (isRememberSelected())
			rememberAction(action);

		super.okPressed();

		performOkAction();
	}

	/**
	 * Normally notifies that the Cancel button of this dialog has been pressed.
	 * If the user has asked that his choice be remembered, the choice will
	 * be remembered. The dialog block no longer appears though -- instead the
	 * appropriate handler just executes as soon as the dialog is opened.
	 * 
	 * Derived classes must not override this method, but must override performCancelAction()
	 * instead.
	 */
	@Override
	protected void cancelPressed()
	{
		// Cancel is stored only when the subclass allows it. Unlike okPressed(), this path does
		// not call performCancelAction() directly.
		if (isRememberSelected() && isRememberCancelAllowed())
			rememberAction(ACTION_CANCEL);

		super.cancelPressed();
	}

	/**
	 * Always call performCancelAction(), so that if the Dialog X is pressed,
	 * we will still perform the Cancel action.
	 */
	@Override
	protected void handleDialogCancelled()
	{
		performCancelAction();
	}

	/**
	 * Handler for Yes and No buttons; every button is also passed on to the
	 * base class.
	 */
	@Override
	protected void buttonPressed(int p_buttonId)
	{
		if (p_buttonId == IDialogConstants.YES_ID)
			okPressed();
		else if (p_buttonId == IDialogConstants.NO_ID)
			cancelPressed();
		// The base class still receives every id, including YES and NO after they have been routed
		// above.
		super.buttonPressed(p_buttonId);
	}

	/**
	 * Return true if the dialog should display Yes and No buttons.
	 * Default is an OK/Cancel dialog.
	 */
	protected boolean isYesNo()
	{
		return false;
	}

	/**
	 * Return the button ID that should be marked as the default.
	 * By default, this is the OK button if the dialog is OK/Cancel,
	 * or the No button if the dialog is Yes/No. Subclasses may
	 * override this.
	 */
	protected int getDefaultButtonId()
	{
		if (isYesNo())
			return IDialogConstants.NO_ID;
		else
			return IDialogConstants.OK_ID;
	}

	protected boolean isRememberCancelAllowed()
	{
		return true;
	}

	/**
	 * Return if the 'remember' checkbox is selected.
	 */
	private boolean isRememberSelected()
	{
		return _remember.getSelection();
	}

	/**
	 * Return true if a previous decision was already remembered. If so, the
	 * dialog is not displayed -- instead, the remembered action is executed
	 * in open(). 
	 */
	public boolean isActionRemembered()
	{
		return _is_action_remembered;
	}

	/**
	 * If a previous action was remembered, this is an opportunity for a
	 * derived class to refine which action is remembered and executed.
	 * The return value of this method should be ACTION_OK or ACTION_CANCEL, or
	 * a value that the derived class recognizes.
	 * By default, the return value is equal to the input parameter.
	 */
	protected int getRememberedAction(int p_remembered_action)
	{
		return p_remembered_action;
	}

	/**
	 * Check if there is a remember-this-choice property for this class. If so,
	 * the dialog is not necessary. It is immediately simulated as if the OK or
	 * Cancel button was pressed -- thus execution does not stop for any dialog
	 * to interact with the user.
	 */
	private void checkRememberProperty()
	{
		IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS_SECTION);

		try
		{
			// A missing or non-numeric setting makes getInt throw NumberFormatException, which
			// counts as "not remembered".
			_remembered_action = settings.getInt(getSettingsKey());
			_is_action_remembered = true;
		}
		catch (NumberFormatException dne)
		{
			_is_action_remembered = false;
		}
	}

	/**
	 * Remember the user's choice between OK and Cancel.
	 */
	private void rememberAction(int p_action)
	{
		rememberAction(getSettingsKey(), getActionToRemember(p_action), getDialogDescription());
	}

	/**
	 * Remember the user's choice between OK and Cancel.
	 */
	public static void rememberAction(String p_settingskey, int p_action, String p_description)
	{
		IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS_SECTION);

		// Overwrites any action already stored for this key.
		settings.put(p_settingskey, p_action);

		int index = 0;
		// Finds the first unused "RememberedN" key. With Remembered0 and Remembered1 present, the
		// entry goes to Remembered2 as "key|description". An entry is appended on every call, even
		// for a key that is already listed.
		while (settings.get(REMEMBERED_PREFIX + index) != null)
			index++;
		settings.put(REMEMBERED_PREFIX + index, p_settingskey + '|' + p_description);
	}

	public static Integer getRememberedAction(String p_settingskey)
	{
		IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS_SECTION);
		try
		{
			// Returns null when no action has been stored for the key.
			return settings.getInt(p_settingskey);
		}
		catch (NumberFormatException e)
		{
			// There is no preference for p_settingskey - return null
			return null;
		}
	}

	/**
	 * The default behavior is to remember exactly what the user clicked on.
	 * If the user presses OK, we'll remember ACTION_OK. If the user presses
	 * Cancel, we'll remember ACTION_CANCEL. However, derived classes may
	 * override this and refine which action should be remembered.
	 */
	protected int getActionToRemember(int p_action)
	{
		return p_action;
	}

	/**
	 * Return the descriptive text that should be put in the list of actions
	 * remembered. By default, this will be a description of what the dialog
	 * does.
	 */
	protected String getDialogDescription()
	{
		return getTextSubkey("description");
	}

	/**
	 * Derived classes must override this method in order to perform the user's OK choice.
	 */
	protected abstract void performOkAction();

	/**
	 * Derived classes may override this method in order to perform the user's Cancel choice.
	 */
	protected void performCancelAction()
	{
		;
	}

	private Button _remember;
	private boolean _is_action_remembered = false;
	/**
	 * Stays -1 unless checkRememberProperty() found a stored value.
	 */
	private int _remembered_action = -1;
}
