/*
 * Edits a cloud machine launch recipe in place through a dialog with four labelled inputs: name,
 * image id, software version and instance type. createDialogAreaControl lays them out in rows and
 * prefills each one from the recipe. okPressed copies the edited values back into that same recipe
 * object before the dialog closes. The widgets exist only after the dialog area has been built, so
 * okPressed depends on createDialogAreaControl having run first. Callers read the result through
 * getImage.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.amazonaws.services.ec2.model.InstanceType;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.util.Version;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AmiDescriptorEditDialog extends WpiTitleAreaDialog
{

	private Text _name_field;
	private Text _id_field;
	private Text _version_field;
	private InstanceTypeSelector _instance_type;

	/**
	 * The recipe passed in is mutated directly rather than copied, and only when OK is pressed;
	 * cancelling leaves it untouched.
	 */
	private AmazonAMICloudMachineLaunchRecipe _image;


	public AmiDescriptorEditDialog(final Shell s, final AmazonAMICloudMachineLaunchRecipe image)
	{
		super(s);

		_image = image;
	}

	@Override
	protected Control createDialogAreaControl(final Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		// Each row is a label in the first column, then a context-help container that holds the
		// input and fills the second column.
		body.setLayout(new GridLayout(2, false));

		Label label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText("Name"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		ContextHelpContainer name_container = new ContextHelpContainer(body,
				"com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_id_name");
		name_container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		_name_field = new Text(name_container, SWT.BORDER);
		if (_image.getName() != null)
		{
			_name_field.setText(_image.getName());
		}
		else
		{
			// Only the name gets a default; a missing id or version leaves its field empty.
			_name_field.setText("Load Engine image");
		}

		label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText("AmiDescriptorEditDialog.AMI_ID"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		ContextHelpContainer id_container = new ContextHelpContainer(body,
				"com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_id");
		id_container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		_id_field = new Text(id_container, SWT.BORDER);
		if (_image.getId() != null)
		{
			_id_field.setText(_image.getId());
		}


		label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText("AmiDescriptorEditDialog.ltversion"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		ContextHelpContainer version_container = new ContextHelpContainer(body,
				"com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_lt_version");
		version_container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		_version_field = new Text(version_container, SWT.BORDER);
		if (_image.getSoftwareVersion() != null)
		{
			_version_field.setText(_image.getSoftwareVersion().toString());
		}


		label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText("AmiDescriptorEditDialog.instance_type"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		ContextHelpContainer instance_type_container = new ContextHelpContainer(body,
				"com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_instance_type");
		instance_type_container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false));
		_instance_type = new InstanceTypeSelector(instance_type_container);
		// default when the image has no saved instance type
		InstanceType initial_selection = InstanceType.C1Medium;

		String saved_type = _image.getInstanceType();
		if (saved_type != null)
		{
			// A value saved by okPressed through toString maps back to the same enum constant
			// here.
			initial_selection = InstanceType.fromValue(saved_type);
		}
		_instance_type.setSelectedType(initial_selection);


		return body;
	}

	@Override
	protected void okPressed()
	{
		_image.setName(_name_field.getText());
		_image.setId(_id_field.getText());
		// The version text is parsed even when it is empty or was never prefilled.
		_image.setSoftwareVersion(new Version(_version_field.getText()));
		final InstanceType selected_type = _instance_type.getSelectedType();
		// With no selection, the recipe keeps its previous instance type.
		if (selected_type != null)
		{
			_image.setInstanceType(selected_type.toString());
		}
		// The fields are copied before the superclass call, because that call closes the dialog
		// and disposes the widgets read above.
		super.okPressed();
	}

	public AmazonAMICloudMachineLaunchRecipe getImage()
	{
		return _image;
	}
}
