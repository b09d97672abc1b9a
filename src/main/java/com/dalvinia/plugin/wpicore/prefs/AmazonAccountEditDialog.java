/*
 * Edits an Amazon EC2 account configuration and checks it against the cloud before saving. The
 * dialog builds its form from the given account and the account's custom AMI launch recipes. Edits
 * to the credentials or region, and the Verify button, start Ec2Controller queries; their
 * callbacks on this class update the key list, the status link and the button states through
 * AsyncUpdater. OK saves directly, or first creates the load-engine security group and saves from
 * that callback. Nothing is written to the account or to the recipe store until saveChanges runs.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.KeyPairInfo;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonRegion;
import com.webperfcenter.trainer.controller.engines.amazon.Ec2Controller;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.DetailedError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * Prompts the user for the data that needs to connect to Amazon EC2 service. User is able to 
 * verify the data prior to closing the dialog.
 *
 */
public class AmazonAccountEditDialog
        extends WpiTitleAreaDialog 
        implements 
            SelectionListener,
            Ec2Controller.DescribeKeysHandler, 
            Ec2Controller.DescribeSecurityGroupsHandler,
            Ec2Controller.InitializeSecurityGroupHandler, 
            Ec2Controller.DescribeImageHandler,
            ModifyListener,
            FocusListener
{
    /**
     * Loads the account's custom AMI recipes into the list the dialog edits; adds and removes
     * change this list, and saveChanges writes them out.
     */
    public AmazonAccountEditDialog(Shell shell, AmazonConfiguration account) {
        super(shell);
        _account = account;
        _images = CloudMachineLaunchRecipe.getCustomAMICloudLaunchRecipes(_account);
    }
    
    public AmazonConfiguration getAccount() {
        return _account;
    }
    
    //=========================================================================
    // implementation details
    //
    @Override
    protected Control createDialogAreaControl(Composite parent) {
        // Builds a three-column grid: each labelled row is a label in column one and a help
        // container spanning the other two. The image list spans two columns and three rows, with
        // Add, Edit and Remove stacked in column three beside it.
        IWorkbenchHelpSystem helpSystem = PlatformUI.getWorkbench().getHelpSystem();
        
        Composite body = new Composite(parent, SWT.NONE);
        body.setLayout(new GridLayout(3, false));
        
        // account name
        Label label = new Label(body, SWT.NONE);
        label.setText(TextFactory.getText("Name"));
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
        
        ContextHelpContainer name_container = new ContextHelpContainer(body, 
                "com.dalvinia.analyzer.help.cloud_account_ec2_account_name");
        name_container.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
        _name_field = new Text(name_container, SWT.BORDER);
        _name_field.setText(_account.getName());
        
        // access key id
        label = new Label(body, SWT.NONE);
        label.setText(TextFactory.getText("CloudAccounts.amazon.Access_Key_ID"));
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
        
        ContextHelpContainer access_key_container = new ContextHelpContainer(body, 
                "com.dalvinia.analyzer.help.cloud_account_ec2_account_access_key_id");
        access_key_container.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
        _access_key_field = new Text(access_key_container, SWT.BORDER);
        // The modify listener is added only after setText, so filling in the stored key does not
        // disable OK or show the verify prompt when the dialog opens.
        _access_key_field.setText(_account.getAccessKeyId());
        _access_key_field.addModifyListener(this);
        _access_key_field.addFocusListener(this);
        
        // secret key
        label = new Label(body, SWT.NONE);
        label.setText(TextFactory.getText("CloudAccounts.amazon.Secret_Access_Key"));
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
        
        ContextHelpContainer secret_key_container = new ContextHelpContainer(body, 
                "com.dalvinia.analyzer.help.cloud_account_ec2_account_secret_access_key");
        secret_key_container.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
        _secret_key_field = new Text(secret_key_container, SWT.BORDER);
        _secret_key_field.setText(_account.getSecretKey());
        _secret_key_field.addModifyListener(this);
        _secret_key_field.addFocusListener(this);
        
        // region
        label = new Label(body, SWT.NONE);
        label.setText(TextFactory.getText("CloudAccounts.amazon.region"));
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
        
        ContextHelpContainer region_container = new ContextHelpContainer(body, 
                "com.dalvinia.analyzer.help.cloud_account_ec2_account_region", false);
        region_container.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
      
        _region_chooser = new Combo(region_container, SWT.DROP_DOWN | SWT.READ_ONLY);
        _region_chooser.addSelectionListener(this);
        // Combo item positions match AMAZON_REGIONS positions, so a later getSelectionIndex can
        // index that array directly; the account's region is selected by matching it while the
        // items are added.
        int index = 0;
        for (AmazonRegion region : AMAZON_REGIONS) {
        	_region_chooser.add(region.getName());
        	if (region.equals(_account.getRegion())) {
        		_region_chooser.select(index);
        	}
        	index++;
        }
        
        
        // security key chooser
        label = new Label(body, SWT.NONE);
        label.setText(TextFactory.getText("CloudAccounts.amazon.security_key"));
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
        
        ContextHelpContainer security_key_container = new ContextHelpContainer(body, 
                "com.dalvinia.analyzer.help.cloud_account_ec2_account_security_key", false);
        security_key_container.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
      
        // The key combo starts disabled and holds one item, the stored key or a placeholder text;
        // describeKeysSucceeded replaces the items with the real key names and enables it.
        _security_key_chooser = new Combo(security_key_container, SWT.DROP_DOWN | SWT.READ_ONLY);
        _security_key_chooser.setEnabled(false);
        _security_key_chooser.addSelectionListener(this);
        _selected_key = _account.getSecurityKey();
        if(_selected_key == null) {
        	_security_key_chooser.add(TextFactory.getText("CloudAccounts.amazon.security_key.not_available"));
        }
        else {
        	_security_key_chooser.add(_selected_key);
        }
        // Selects the single item so the combo never shows empty; _selected_key is set from the
        // account above, not from this item.
        _security_key_chooser.select(0);
        
        // "create security group" checkbox
        ContextHelpContainer security_group_container = new ContextHelpContainer(body, 
                "com.dalvinia.analyzer.help.create_cloud_engine_ec2_security_group");
        security_group_container.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 3, 1));
        _create_security_group = new Button(security_group_container, SWT.CHECK);
        _create_security_group.setText(
        		TextFactory.getText("CloudAccounts.amazon.create_security_group_label"));
        // Checked by default, so OK creates the security group unless a group query has found it
        // or the user unchecks the box.
        _create_security_group.setSelection(true);
        _create_security_group.addSelectionListener(this);
        
        // image IDs
        ContextHelpContainer ami_label_container = new ContextHelpContainer(body, 
                "com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_id_prompt"
                );
        ami_label_container.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
        
        label = new Label(ami_label_container, SWT.NONE);
        label.setText(TextFactory.getText("CloudAccounts.amazon.image_id_label"));
        
        // The two spacers fill the second and third columns, so the image list starts on a new
        // row.
        new Spacer(body, 100, 1);
        new Spacer(body, 1, 1);

        _image_listbox = new org.eclipse.swt.widgets.List(body, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        _image_listbox.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true, 2, 3));
        _image_listbox.addSelectionListener(this);
        helpSystem.setHelp(_image_listbox, "com.dalvinia.analyzer.help.cloud_account_ec2_accont_custom_ami_id");

        _add_id_button = new Button(body, SWT.PUSH);
        _add_id_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
        _add_id_button.setText(TextFactory.getText("Add..."));
        _add_id_button.addSelectionListener(this);
        helpSystem.setHelp(_add_id_button, "com.dalvinia.analyzer.help.cloud_account_ec2_accont_custom_ami_id");
        
        _edit_id_button = new Button(body, SWT.PUSH);
        _edit_id_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
        _edit_id_button.setText(TextFactory.getText("Edit..."));
        _edit_id_button.addSelectionListener(this);
        _edit_id_button.setEnabled(false);
        helpSystem.setHelp(_edit_id_button, "com.dalvinia.analyzer.help.cloud_account_ec2_accont_custom_ami_id");
        
        _remove_id_button = new Button(body, SWT.PUSH);
        _remove_id_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
        _remove_id_button.setText(TextFactory.getText("Remove"));
        _remove_id_button.addSelectionListener(this);
        _remove_id_button.setEnabled(false);
        helpSystem.setHelp(_remove_id_button, "com.dalvinia.analyzer.help.cloud_account_ec2_accont_custom_ami_id");
        
        // "verify" button
        _verify_button = new Button(body, SWT.PUSH);
        _verify_button.setText(TextFactory.getText("Verify..."));
        _verify_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
        _verify_button.addSelectionListener(this);
        
        // status label
        _status_label = new Link(body, SWT.NONE);
        _status_label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
        _status_label.addSelectionListener(this);
        
        // populate data staight after UI initialization
        populateImageIdList(null);
        
        // start the process
        if(_account.getAccessKeyId().length() > 0 && _account.getSecretKey().length() > 0) {
	        new Ec2Controller(_account).describeKeys(this);
        }
        
        return body;
    }
    
    /**
     * Rebuilds the list from _images, so list positions stay equal to _images indexes, which the
     * Edit and Remove handlers rely on. A null argument, or a recipe no longer in _images, leaves
     * nothing selected.
     */
    private void populateImageIdList(CloudMachineLaunchRecipe selected_image) {
        _image_listbox.removeAll();
        for (CloudMachineLaunchRecipe image : _images) {
            _image_listbox.add(image.toString());
        }
        
        _edit_id_button.setEnabled(false);
        _remove_id_button.setEnabled(false);
        
        if (selected_image != null) {
            int index = _images.indexOf(selected_image);
            if (index >= 0) {
                _image_listbox.setSelection(index);
            }
        }
        
        updateButtonStates();
    }
    
    private void updateButtonStates() {
        // The list is single-select, so Edit and Remove are enabled exactly when one recipe is
        // selected.
        int num_selected = _image_listbox.getSelectionCount();
        _edit_id_button.setEnabled(num_selected > 0);
        _remove_id_button.setEnabled(num_selected > 0);
    }
    
    @Override
    protected void okPressed() {
        // gather data from the controls
        _account_name = _name_field.getText();
        _account_access_id = _access_key_field.getText();
        _account_secret_key = _secret_key_field.getText();
        _account_region = AMAZON_REGIONS[_region_chooser.getSelectionIndex()];

        // Validate that an SSH key is selected
        if (_selected_key == null || _selected_key.trim().isEmpty() || 
            _selected_key.equals(TextFactory.getText("CloudAccounts.amazon.security_key.not_available"))) {
            MessageDialog.openError(getShell(),
                TextFactory.getText("Error"),
                "Cannot save AWS account without an SSH key pair.\n\n" +
                "Please ensure:\n" +
                "1. You have created a key pair in AWS EC2 Console\n" +
                "2. The key pair is available in the selected region\n" +
                "3. You have selected the key pair from the dropdown\n\n" +
                "Without an SSH key, Load Engines cannot be accessed after launch.");
            return;
        }

        // if we're checking the create security group button - we'll create a security group.
        if(_create_security_group.getSelection() && !_security_group_found) {
            // disable the button
            AsyncUpdater.getInstance().updateEnabledState(getButton(OK), false);
            updateStatus(new Status(TextFactory.getText("CloudAccounts.amazon.creating_security_group")));
            // The controller uses the credentials and region as typed, not the stored account, so
            // the group is created in the region being saved.
            Ec2Controller controller = new Ec2Controller(createTemporaryAccount());
            controller.createLoadEngineSecurityGroup(this);
        } else {
            // save changes to the account
            saveChanges();
            super.okPressed();
        }
        
        // at this point we must return and wait for the callback from the cloud to complete
    }
    
    /**
     * Copies the values gathered in okPressed into the account, then persists the recorded recipe
     * additions, edits and removals.
     */
    private void saveChanges() {
        _account.setName(_account_name);
        _account.setAccessKeyId(_account_access_id);
        _account.setSecretKey(_account_secret_key);
        _account.setRegion(_account_region);
        _account.setSecurityKey(_selected_key);
        
        try {
            // Changed recipes are saved before removed ones are deleted. A recipe that was edited
            // and then removed is in both lists and ends up deleted.
            CloudMachineLaunchRecipe.saveCustomCloudLaunchRecipes(_images_changed);
            CloudMachineLaunchRecipe.deleteCustomCloudLaunchRecipes(_images_removed);
        }
        catch(IOException e) {
            // A write failure does not stop the dialog from closing; the error dialog opens on the
            // workbench window's shell through AsyncUpdater.
            Debug.log.out("AmazonAccountEditDialog.saveChanges() - ");
            DetailedError err = new DetailedError("", 
                    TextFactory.getText("Error"), 
                    TextFactory.getText("CloudAccountPage.save_error.short_desc"),
                    TextFactory.getText("CloudAccountPage.save_error.long_desc"),
                    new String[] {
                        TextFactory.getText("CloudAccountPage.save_error.solution1"),
                        TextFactory.getText("CloudAccountPage.save_error.solution2")
                        });
            DetailedErrorDialog dlg = new DetailedErrorDialog(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), err);
            AsyncUpdater.getInstance().openDialog(dlg);
        }
    }
    
    /**
     * Builds a configuration from the typed credentials and selected region only. Every query uses
     * it, so verifying never changes _account before OK.
     */
    private AmazonConfiguration createTemporaryAccount() {
        return new AmazonConfiguration(
                _access_key_field.getText(), 
                _secret_key_field.getText(), 
                AMAZON_REGIONS[_region_chooser.getSelectionIndex()]);
    }

    //=========================================================================
    // helper classes
    //
    /**
     * Helper class to recursively verify that all the cloud images are readable in the cloud.
     */
    class ImageIdVerifier implements AsyncUpdateTarget {
        /**
         * The argument is the id of the image verified last, or null to start from the first
         * recipe.
         */
        ImageIdVerifier(String last_image_id) {
            _last_image_id = last_image_id;
        }
        
        /**
         * Each run describes just the recipe after the last verified one; describeImageSuccessful
         * schedules a new verifier with that image's id, and this repeats down the list. For ids
         * A, B, C: null describes A, A describes B, B describes C, and C is the last index, so
         * success is reported. An id that matches no recipe gives -1, so the first recipe is
         * described.
         */
        @Override
        public void execute() {
            if (_images.size() == 0) {
                // no images - no need to verify them ;)
                return;
            }
            
            // Without a break, the last recipe carrying the id wins when ids repeat.
            int last_index = -1;
            for (int i = 0; i < _images.size(); i++) {
                if (_images.get(i).getId().equals(_last_image_id)) {
                    last_index = i;
                }
            }
            
            if (last_index == _images.size() - 1) {
                // that's the end of the list...
                imageVerificationSuccessful();
                return;
            }
            
            Ec2Controller controller = new Ec2Controller(createTemporaryAccount());
            // The dialog itself receives the result; describeImageFailed ends the chain without
            // scheduling another verifier.
            controller.describeImage(_images.get(last_index + 1), AmazonAccountEditDialog.this);
        }
        
        private String _last_image_id;
    }
    
    /**
     * Reached only when every recipe in _images has been described in turn.
     */
    private void imageVerificationSuccessful() {
        updateStatus(new Status(TextFactory.getText("CloudAccounts.amazon.image_ids_verified")));
    }
    
    //=========================================================================
    // ModifyListener Methods
    //
    public void modifyText(ModifyEvent e) {
        // one of the parameters that may affect cloud engine policy changed -
        // "OK" button is now disabled until user verifies all relevant 
        // controls
        AsyncUpdater.getInstance().updateEnabledState(getButton(OK), false);
        // Only the two credential fields have this listener, so editing the name or the image list
        // never disables OK.
        updateStatus(new Status(TextFactory.getText("CloudAccounts.prompt_verify")));
    }
    
    //=========================================================================
    // FocusListener Methods
    //
    public void focusGained(FocusEvent e) {
    }

    /**
     * Detects focus loss in the access key / secret key fields so we may reload the Amazon EC security groups
     */
    public void focusLost(FocusEvent e) {
    	// A query starts only when both credentials are non-empty. Leaving the field starts a
    	// group and key refresh for the typed values even if nothing changed.
    	if((e.getSource() == _access_key_field || e.getSource() == _secret_key_field) &&
    			_access_key_field.getText().length() > 0 && _secret_key_field.getText().length() > 0) {
    			// trigger a polulation of the groups and keys
    			Ec2Controller controller = new Ec2Controller(createTemporaryAccount());
    			controller.describeSecurityGroups(this);
    			controller.describeKeys(this);
    	}
    }
       
    //=========================================================================
    // SelectionListener Methods
    //
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Dispatches on the source widget, because one listener serves every button, list, combo and
     * the status link.
     */
    public void widgetSelected(SelectionEvent e) {
        if (e.getSource() == _verify_button) {
            // disable the button - we'll re-enable it when the security group query completed
            updateStatus(new Status(TextFactory.getText("verifing...")));
            _verify_button.setEnabled(false);

            Ec2Controller controller = new Ec2Controller(createTemporaryAccount());
            controller.describeKeys(this);
            controller.describeSecurityGroups(this);
            
        }
        else if (e.getSource() == _add_id_button) {
            AmiDescriptorEditDialog dialog = new AmiDescriptorEditDialog(getShell(),
                    new AmazonAMICloudMachineLaunchRecipe(_account.getInternalId()));
            if (dialog.open() == Window.OK) {
                AmazonAMICloudMachineLaunchRecipe image = dialog.getImage();
                _images.add(image);
                _images_changed.add(image);
                populateImageIdList(image);
            }
        }
        else if (e.getSource() == _edit_id_button) {
            // The selection index works as an _images index because populateImageIdList keeps both
            // in the same order.
            AmazonAMICloudMachineLaunchRecipe image = _images.get(_image_listbox.getSelectionIndex());
            AmiDescriptorEditDialog dialog = new AmiDescriptorEditDialog(getShell(), image);
            if (dialog.open() == Window.OK) {
                // The same recipe object is passed to the edit dialog and then recorded as
                // changed. Editing it twice adds it to _images_changed twice.
                _images_changed.add(image);
                populateImageIdList(image);
            }
        }
        else if (e.getSource() == _remove_id_button) {
            AmazonAMICloudMachineLaunchRecipe image = _images.get(_image_listbox.getSelectionIndex());
            _images.remove(image);
            _images_removed.add(image);
            // The list item is removed by hand, but populateImageIdList then rebuilds the whole
            // list and clears the selection anyway.
            _image_listbox.remove(_image_listbox.getSelectionIndex());
            populateImageIdList(null);
        }
        else if (e.getSource() == _image_listbox) {
            // Only a list selection reaches this branch; selection changes made in code do not
            // fire it.
            updateButtonStates();
        }
        else if(e.getSource() == _create_security_group) {
            // fact that we clicked on the box - we clear the "group exists" flag
            _security_group_found = false;
        }
        else if (e.getSource() == _security_key_chooser) {
        	int index = _security_key_chooser.getSelectionIndex();
        	// An index of -1 means no item is selected. The null then blocks saving in okPressed.
        	if(index == -1) {
        		_selected_key = null;
        	}
        	else {
        		_selected_key = _security_key_chooser.getItem(index);
        	}
        }
        else if(e.getSource() == _region_chooser) {
        	// refresh the list of available keys for this region
        	_security_key_chooser.setEnabled(false);

        	// load the keys and groups again
        	Ec2Controller controller = new Ec2Controller(createTemporaryAccount());
        	controller.describeKeys(this);
        	controller.describeSecurityGroups(this);
        }
        else if (e.getSource() == _status_label) {
            // The link only holds an anchor when the status carries an exception, so this opens
            // the error details of the last failed query.
            _current_status.openDetailsDialog();
        }
    }
    
    //=========================================================================
    // Ec2Controller.DescribeSecurityGroupsHandler Methods
    //
    public void querySecurityGroupsSucceeded(List<SecurityGroup> groups) {
        // A successful group query counts as proof that the credentials work, so OK is enabled and
        // the image verification chain is scheduled from the first recipe.
        updateStatus(new Status(TextFactory.getText("CloudAccounts.amazon.credentials_verified")));
        AsyncUpdater.getInstance().updateEnabledState(_verify_button, true);
        AsyncUpdater.getInstance().updateEnabledState(getButton(OK), true);
        
        AsyncUpdater.getInstance().schedule(new ImageIdVerifier(null));
        // Reset before the search, so a list without the group clears any earlier find.
        _security_group_found = false;
        
        for(SecurityGroup group : groups) {
        	// The name is matched exactly and case-sensitively; finding it makes okPressed skip
        	// group creation.
        	if(group.getGroupName().equals("WPLoadEngine")) {
        		// create group not necessary - we found what we're looking for.
        		_security_group_found = true;
        		break;
        	}
        }
    }

    public void querySecurityGroupsFailed(Exception ex) {
        // OK is not re-enabled here; if an edit disabled it, it stays disabled until a later query
        // succeeds.
        Debug.log.out("CloudEngineEditDialog.queryGroupsFailed()", ex);
        updateStatus(new Status(
                TextFactory.getText("CloudAccounts.amazon.credentials_rejected"), ex));
        AsyncUpdater.getInstance().updateEnabledState(_verify_button, true);
    }
        
    //=========================================================================
    // Ec2Controller.DescribeImageHandler Methods
    //
    public void describeImageSuccessful(AmazonAMICloudMachineLaunchRecipe image_descriptor, Image image) {
        // re-enable the "verify" and "OK" buttons
        AsyncUpdater.getInstance().updateEnabledState(_verify_button, true);
        // Each verified image enables both buttons again, so they stay usable while the rest of
        // the chain runs.
        AsyncUpdater.getInstance().updateEnabledState(getButton(OK), true);
        
        // The next verifier looks up this id among the recipe ids, so the chain only advances when
        // the described image's id matches a recipe's id.
        String image_id = image.getImageId();
        updateStatus(new Status(image_id + " " + TextFactory.getText("verified")));
        AsyncUpdater.getInstance().schedule(new ImageIdVerifier(image_id));
    }

    public void describeImageFailed(AmazonAMICloudMachineLaunchRecipe image_descriptor, Exception ex) {
        // The status names the rejected recipe and carries the exception, so its Details link
        // shows the cause; no further images are checked and OK keeps its state.
        updateStatus(new Status(
                TextFactory.getText("CloudAccounts.amazon.image_id_rejected") + 
                " " + image_descriptor, ex));
        AsyncUpdater.getInstance().updateEnabledState(_verify_button, true);
    }
    
    //=========================================================================
    // Ec2Controller.InitializeSecurityGroupHandler Methods
    //
    public void securityGroupInitializationSuccessfull(String group_name, String group_id) {
        Debug.log.out("AmazonAccountEditDialog.createSecurityGroupSucceeded() - " + group_name);
        // flag for the security group existence after successful creation
        _security_group_found = true;
        // simply issue "OK" here...
        saveChanges();
        // The values gathered by okPressed are saved here, and the dialog is closed through
        // AsyncUpdater rather than super.okPressed.
        AsyncUpdater.getInstance().closeDialog(this);
    }

    public void securityGroupInitializationFailed(Exception ex) {
        Debug.log.out("AmazonAccountEditDialog.createSecurityGroupFailed()", ex);
        // OK is enabled again so the user can retry creation or uncheck the box and save without
        // the group.
        AsyncUpdater.getInstance().updateEnabledState(getButton(OK), true);
        updateStatus(new Status(
                TextFactory.getText("CloudAccounts.amazon.security_group_creation_failed"), ex));
    }
    
    //=========================================================================
    // Ec2Controller.DescribeKeysHandler Methods
    //
    public void describeKeysSucceeded(List<KeyPairInfo> keys) {
    	// Key names are copied in response order; the combo shows them in this order and the first
    	// one is the default.
    	String[] key_names = new String[keys.size()];
    	for(int i = 0; i < key_names.length; i++) {
    		key_names[i] = keys.get(i).getKeyName();
    	}
    	
    	// we use the first key anyway.
    	int selection = 0;
    	
    	// If the stored key is missing from the new list, or none was stored, the first key replaces
    	// it. With an empty list, the stored key is kept.
    	if(_selected_key == null) {
    		if(key_names.length > 0) {
    			_selected_key = key_names[selection];
    		}
    	}
    	else {
    		// see if we can find allocated key in the new array
    		int index = ArrayUtils.findInStringArray(key_names, _selected_key);
    		if(index >= 0) {
    			selection = index;
    		} 
    		else {
    			// else we select the default first
    			if(key_names.length > 0) {
    				_selected_key = key_names[selection];
    			}
    		}
    	}
    	
    	// indicate that keys are populated
    	AsyncUpdater.getInstance().updateCombo(_security_key_chooser, key_names, selection);
	    AsyncUpdater.getInstance().updateEnabledState(_security_key_chooser, true);
    }
    
    public void describeKeysFailed(Exception ex) {
        // Only logged, so the combo keeps its items and enabled state from before.
        Debug.log.out("AmazonAccountEditDialog.queryKeysFailed()", ex);
    }
        
    //=========================================================================
    // private methods
    //
    private void updateStatus(Status status) {
        // The lock guards the field, since query callbacks may set a status while a click on the
        // link reads it; the link text is then updated through AsyncUpdater.
        synchronized (this) {
            _current_status = status;
        }
        AsyncUpdater.getInstance().updateLink(_status_label, status.getStatusLabel());
    }
    
    /**
     * Holds one status message and, when it describes a failure, the exception behind it.
     */
    private class Status {
        public Status(String message) {
            this(message, null);
        }
        
        public Status(String message, Exception failure) {
            _friendly_message = message;
            _failure = failure;
        }
        
        /**
         * A failure status gets an anchor so the Link widget fires a selection event, which opens
         * openDetailsDialog through widgetSelected.
         */
        public String getStatusLabel() {
            if (_failure == null) {
                return _friendly_message;
            }
            else {
                return _friendly_message+ " <a>" + TextFactory.getText("Details...") + "</a>";
            }
        }
        
        /**
         * Without an exception the result is INFO with the friendly message; with one it is ERROR
         * with the exception's localized message, and the exception is attached.
         */
        public IStatus getIStatus() { 
            int type;
            String message;
            if (_failure == null) {
                type = IStatus.INFO;
                message = _friendly_message;
            }
            else {
                type = IStatus.ERROR;
                message = _failure.getLocalizedMessage();
            }
            return new org.eclipse.core.runtime.Status(type, "com.dalvinia.wpicore", message, _failure);
        }
        
        public void openDetailsDialog() {
            ErrorDialog.openError(getShell(), TextFactory.getText("Details"), _friendly_message, getIStatus());
        }
        
        private final String _friendly_message;
        private final Exception _failure;
    }
    
    //=========================================================================
    // private members
    //
    private AmazonConfiguration _account;
    /**
     * Working copy of the account's recipes; its order is the list box order.
     */
    private List<AmazonAMICloudMachineLaunchRecipe> _images;
    /**
     * Recipes removed in this session, deleted from the store by saveChanges.
     */
    private List<AmazonAMICloudMachineLaunchRecipe> _images_removed = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
    /**
     * Recipes added or edited in this session, saved by saveChanges; the same recipe may appear
     * more than once.
     */
    private List<AmazonAMICloudMachineLaunchRecipe> _images_changed = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
    /**
     * True only after a group query found the group, or after the group was created, and not since
     * cleared by a checkbox click.
     */
    private boolean _security_group_found = false; 
    
    /**
     * Filled by okPressed and read by saveChanges, possibly later from the group creation
     * callback.
     */
    private String _account_name;
    private String _account_access_id;
    private String _account_secret_key;
    /**
     * Key name to save. It changes when the user picks a key or a key query replaces a missing
     * one, and null means no key.
     */
    private String _selected_key;
    private AmazonRegion _account_region;
    
    /**
     * Starts as an empty, failure-free status, so the link has no anchor until a query reports.
     */
    private Status _current_status = new Status("");
    
    private Text _name_field;
    private Text _access_key_field;
    private Text _secret_key_field;
    private Button _create_security_group;
    private org.eclipse.swt.widgets.Button _verify_button;
    private Link _status_label;
    private org.eclipse.swt.widgets.List _image_listbox;
    private Button _add_id_button;
    private Button _edit_id_button;
    private Button _remove_id_button;
    private Combo _region_chooser;
    private Combo _security_key_chooser;
    
    /**
     * Region order shared by the region combo and every lookup by its selection index.
     */
    static final AmazonRegion[] AMAZON_REGIONS = AmazonRegion.values();
}
