/*
 * A wizard option whose group offers two radio buttons, automatic and guided, where the guided
 * button is the run selection. Both buttons receive the stored selection listeners, and restoring
 * the default sets automatic to the opposite of guided. Optional images, which must be set before
 * the controls exist, switch the group to a two-column grid with an image beside each button.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class GuidedAndAutomaticOption extends BaseWizardOption
{
	public GuidedAndAutomaticOption(SubWizard wizard, String groupname, ProRequirementSynchronizer2 requires_pro, ProRequirementSynchronizer2.Key key)
	{
		super(wizard, groupname, requires_pro, key);
	}
	
	protected void fillGroup(Group group) 
	{
		boolean overridelayout = (_images != null);

		if (overridelayout)
			group.setLayout(new GridLayout(2, false));

		// Row 0 is automatic and row 1 guided; the row indexes into the images array.
		_automatic_selection = createButtonLine(group, 0);
		_automatic_selection.setText(TextFactory.getText(_group_name + "option_automatic"));
		// Automatic only gets the listeners; text, tooltip, default selection and synchronizer
		// setup go to the guided button through doThingsToRunSelection.
		attachListeners(_automatic_selection);
		
		_run_selection = createButtonLine(group, 1);
		doThingsToRunSelection(TextFactory.getText(_group_name + "option_guided"));
		
		restoreDefaultSelection();
	}
	
	private Control createImageControl(Composite parent, String image)
	{
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setImage(WPImageCache.getInstance().getImage(image));
		lbl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		return lbl;
	}
	
	private Button createButtonLine(Composite parent, int row)
	{
		Button button = new Button(parent, SWT.RADIO);
		
		if (_images != null)
		{
			String image = _images[row];
			GridData btn_layout_data = new GridData(SWT.FILL, SWT.CENTER, false, false);
			
			if (image != null)
				createImageControl(parent, image);
			else
				++ btn_layout_data.horizontalSpan;
			
			button.setLayoutData(btn_layout_data);
		}
		
		return button;
	}
	
	@Override
	public void restoreDefaultSelection()
	{
		super.restoreDefaultSelection();
		
		// automatic is the opposite of guided
		_automatic_selection.setSelection(! isRunSelected());
	}

	
	@Override
	public void addSelectionListener(Listener listener)
	{
		// Covers listeners added after creation; listeners added earlier are attached to automatic
		// in fillGroup.
		super.addSelectionListener(listener);
		
		if (_automatic_selection != null)
			_automatic_selection.addListener(SWT.Selection, listener);
	}

	@Deprecated
	public void setButtonImages(String auto, String guided)
	{
		// Images are only read while building the group, so setting them later throws instead of
		// having no effect.
		if (getControl() != null)
			throw new IllegalStateException("control already initialized");
		
		// Order matches the rows: automatic at index 0, guided at index 1.
		_images = new String[] { auto, guided };
	}

	
	//////////////////// MEMBERS

	@Deprecated
	private String[] _images = null;
	
	private Button _automatic_selection;
}
