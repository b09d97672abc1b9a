/*
 * A text wizard page that shows a fixed set of sub wizard options below its text, in plain or
 * form-toolkit mode, and hands them out so a compound wizard can register them. After the controls
 * are built, every option gets one shared listener that refreshes the wizard's buttons.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.TableWrapData;

public class MultiWizardLaunchPage extends PlainTextWizardPage implements WizardSelectionPage 
{
	public MultiWizardLaunchPage(String name, FormToolkitCreator ftc, SubWizardOption[] options)
	{
		super(name, ftc);
		Assert.isNotNull(options);
		
		_options = options;
	}
	
	//////////////////////////// OVERRIDES
	
	@Override
	public void createControl(Composite parent)
	{
		super.createControl(parent);
		// Done after the controls are built, when the page already belongs to a wizard, because
		// the listener is bound to getWizard.
		attachListeners();
	}

	@Override
	protected Control createPlainControl(Composite parent)
	{
		// A new composite holds both the text and the option groups and is returned as the page
		// control.
		parent = new Composite(parent, SWT.NONE);
		
		Control text_control = super.createPlainControl(parent);
		createTextWrapData(text_control, _suggested_height);
		
		addOptions(parent);
		
		return parent;
	}
	
	@Override
	protected Form createToolkitControl(Composite parent)
	{
		Form form = super.createToolkitControl(parent);
		Composite body = form.getBody();
		addOptions(body);
		return form;
	}
	
	
	private void addOptions(Composite body)
	{
		for (SubWizardOption opt : _options)
		{
			Control ctrl = opt.createGroupControl(body);
			// Each option group fills the width of the form body.
			ctrl.setLayoutData(new TableWrapData(TableWrapData.FILL));
		}
	}
	
	private void attachListeners()
	{
		ButtonUpdateListener listener = new ButtonUpdateListener(this.getWizard());
		
		for (SubWizardOption opt : _options)
			opt.addSelectionListener(listener);
	}
	
	//////////////////////////// ACCESSORS
	

	public SubWizardOption[] getSubWizardOptions()
	{
		return _options;
	}
	
	//////////////////////////// MEMBERS
	
	private final SubWizardOption[] _options;
}
