/*
 * A base for a wizard option shown as a group that holds one run check button, whose default state
 * and selection listeners may be set before or after that button exists. Listeners are kept in an
 * array, attached to each run button when it is created, and added at once to a button that
 * already exists. Texts for the group header, the button and its tooltip are looked up by the
 * group name plus a fixed suffix. runTask runs a runnable in the wizard container and turns
 * failure or cancellation into an error message on the dialog.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.util.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;

abstract class AbstractWizardOption implements SubWizardOption
{
	public AbstractWizardOption(String groupname, ProRequirementSynchronizer2 requires_pro, ProRequirementSynchronizer2.Key key)
	{
		_group_name = groupname;
		_requires_pro = requires_pro;
		_key = key;
	}
	
	public void setDefaultRunState(boolean runstate)
	{
		_default_run_state = runstate;
	}
	
	protected boolean getDefaultRunState()
	{
		return _default_run_state;
	}
	
	/**
	 * With a pro synchronizer, the button comes from it; the given text is still applied in
	 * doThingsToRunSelection.
	 */
	public Button createRunOption(Composite parent, String text, int style)
	{
		if (_requires_pro != null)
		{
			_run_selection = _requires_pro.createProFlaggedButton(parent, style, _key)._button;
		}
		else 
		{
			_run_selection = new Button(parent, style);
			_run_selection.setText(text);
		}
		
		doThingsToRunSelection(text);
		
		return _run_selection;
	}
	
	public Button createRunOption(FormToolkit toolkit, Composite parent, String text, int style)
	{
		// The toolkit variant always adds the flat style and the toolkit's orientation to the
		// requested style.
		style |= SWT.FLAT | toolkit.getOrientation();
		
		if (_requires_pro != null)
		{
			_run_selection = _requires_pro.createProFlaggedButton(parent, style, _key)._button;
			toolkit.adapt(_run_selection, true, true);
		}
		else
		{
			_run_selection = toolkit.createButton(parent, text, style);
		}
		
		doThingsToRunSelection(text);
	
		return _run_selection;
	}
	
	/**
	 * Shared setup for both creation paths, and for subclasses that assign _run_selection
	 * themselves: text, the tooltip looked up as group name plus "option_tooltip", the default
	 * selection, stored listeners and the synchronizer link.
	 */
	protected void doThingsToRunSelection(String text)
	{
		_run_selection.setText(text);
		_run_selection.setToolTipText(TextFactory.getText(_group_name + "option_tooltip"));
		_run_selection.setSelection(getDefaultRunState());
		
		attachListeners(_run_selection);

		if (_requires_pro != null)
			_requires_pro.connectToButton(_key, _run_selection);
	}
	
	protected void attachListeners(Button btn)
	{
		for (Listener listener : _listeners)
			btn.addListener(SWT.Selection, listener);
	}
	
	/**
	 * Default implementation, subclasses can choose to override, e.g. if they depend upon the enabled state of other
	 * controls for their own selection / enablement.
	 * 
	 * @param enabled
	 */
	public void setEnabled(boolean enabled)
	{
		SwtUtils.setEnabledRecursive(getControl(), enabled);	
	}

	public void addSelectionListener(Listener listener)
	{
		Assert.isNotNull(listener);
		// Storing the listener lets buttons created later receive it, while an existing button
		// gets it here, so each button receives each listener once.
		_listeners = ArrayUtils.addTo(_listeners, listener);
			
		if (_run_selection == null)
			return;
		
		_run_selection.addListener(SWT.Selection, listener);
	}

	public Control createGroupControl(Composite parent)
	{
		_group = new Group(parent, SWT.NONE);
		_group.setText(TextFactory.getText(_group_name + "header"));
		_group.setLayout(new FillLayout(SWT.VERTICAL));
		
		fillGroup(_group);
		
		return _group;
	}
	
	
	protected void fillGroup(Group group)
	{
		String button_name = TextFactory.getText(_group_name + "option");
		createRunOption(group, button_name, SWT.CHECK);
		restoreDefaultSelection();
	}
	
	/**
	 * Returns the group once createGroupControl has run, otherwise the bare button, or null if
	 * neither exists yet; setEnabled works on whatever is returned.
	 */
	public Control getControl()
	{
		if (_group != null)
			return _group;
			
		return _run_selection;
	}
	
	/**
	 * Before the button exists, the default state is reported as the selection.
	 */
	protected boolean isRunSelected()
	{
		if (_run_selection == null)
			return getDefaultRunState();
		
		return _run_selection.getSelection();
	}
	
	/**
	 * Requires the run button to have been created.
	 */
	public void setRunSelected(boolean selected)
	{
		_run_selection.setSelection(selected);
	}
	
	@Override
	public void restoreDefaultSelection()
	{
		setRunSelected(getDefaultRunState());
	}
	
	/**
	 * Runs the runnable forked and cancelable and returns true on success; on failure or
	 * cancellation it returns false and sets the error message when the container is a
	 * TitleAreaDialog.
	 */
	protected boolean runTask(IWizardContainer container, IRunnableWithProgress runner)
	{
		String errormessage;
		
		try 
		{
			container.run(true, true, runner);
			return true;
		} 
		catch (InvocationTargetException ite) 
		{
            Debug.log.out("BaseWizardOption - unable to run automatic configuration", ite);
			errormessage = ExceptionUtils.getMessageForUser(ite);
		}
		catch (InterruptedException ie) 
		{
			// Cancellation shows a fixed text rather than an exception message.
			errormessage = TextFactory.getText("Operation_Canceled");
		}
		
		if (container instanceof TitleAreaDialog)
			((TitleAreaDialog)container).setErrorMessage(errormessage);
		
		return false;
	}

	private boolean _default_run_state = false;

	@Deprecated
	private ProRequirementSynchronizer2 _requires_pro;
	@Deprecated
	private ProRequirementSynchronizer2.Key _key;
	
	private Group _group;
	protected Button _run_selection;
	/**
	 * Starts as a shared empty array and is replaced by the array returned from each addTo call.
	 */
	private Listener[] _listeners = NO_LISTENERS;

	protected final String _group_name;

	private static final Listener[] NO_LISTENERS = new Listener[0];
}
