/*
 * Shows a dialog that launches a chosen number of Amazon EC2 load engines, built from one machine
 * image per test case type plus a security group. createDialogAreaControl builds the widgets. It
 * starts background queries for images, security groups and the account's maximum instance count,
 * and their results come back to fill combos and fields. A single Revalidator is attached to the
 * spinner, the type selector and each image combo, so any change recomputes whether Create is
 * enabled. okPressed combines the chosen recipe and group and launches the engines. The run
 * handler registers the new engines, saves the chosen group for next time and closes the dialog.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.model.AccountAttribute;
import com.amazonaws.services.ec2.model.AccountAttributeValue;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonCloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConnection;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonEngineIdentifier;
import com.webperfcenter.trainer.controller.engines.amazon.Ec2Controller;
import com.webperfcenter.trainer.controller.engines.amazon.UserDataEngines;
import com.webperfcenter.trainer.model.engines.CloudMachineLaunchRecipeProviders;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpButton;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.jface.viewers.ComboSeparator;
import com.dalvinia.jface.viewers.GroupedComboViewer;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.testcase.TestcaseTypeSelector;
import com.dalvinia.plugin.wpicore.testcase.TestcaseTypeSelectorListener;
import com.dalvinia.swt.async.AsyncProxy;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class CreateCloudEnginesDialog extends WpiTitleAreaDialog {
   /**
    * Account whose credentials drive every EC2 query and launch; it also serves as the source of
    * custom recipes and the engine launcher.
    */
   final AmazonConfiguration _account;
   protected final Ec2Controller _controller;
   private TestcaseTypeSelector _type_selector;
   /**
    * Maps each test case type the selector offers to its image panel; okPressed and revalidation
    * look up the panel for the selected type here.
    */
   private Map<TestcaseType,ImageIdSelectionPanel> _image_selection_panels;
   private SecurityGroupSelector _security_group_selector;
   private Spinner _num_engines;
   private Label _status_label;
   /**
    * Account instance limit; stays null unless the query succeeds with exactly one integer value,
    * in which case no limit warning is ever shown.
    */
   private Integer _max_engines;
   /**
    * Read by the run-failure handler to decide whether to re-enable Create; setImages sets it when
    * it receives an empty list.
    */
   boolean _compatible_images_found = false;
   /**
    * One listener instance shared by all input widgets so that every change goes through
    * revalidateUserSelection.
    */
   final Revalidator _revalidator = new Revalidator(); 
   /**
    * Dialog settings key under which the chosen security group's display text is saved and later
    * matched by name.
    */
   static final String PREFERENCE_SECURITY_GROUP = "SecurityGroup";
   
   public CreateCloudEnginesDialog(Shell shell, AmazonConfiguration account) {
      super(shell);
      _account = account;
      // The controller is built once per dialog and shared by the image, security group and limit
      // queries.
      _controller = new Ec2Controller(_account);
   }

   @Override
   protected Control createDialogAreaControl(Composite parent) {
      Composite config_body = new Composite(parent, SWT.NONE);
      config_body.setLayout(new GridLayout(2, false));
      
      Label label = new Label(config_body, SWT.NONE);
      label.setText(TextFactory.getText("CreateCloudEnginesDialog.num_engines"));
      ContextHelpContainer num_engines_container = new ContextHelpContainer(config_body, "com.dalvinia.analyzer.help.create_cloud_engine_ec2_dialog_number_of_engines");
      // Engine count; starts at 1 and the spinner caps it at 999, while the account limit only
      // produces a warning.
      _num_engines = new Spinner(num_engines_container, SWT.BORDER);
      _num_engines.setDigits(0);
      _num_engines.setSelection(1);
      _num_engines.setIncrement(1);
      _num_engines.setMaximum(999);
      // The listener is added after the initial value is set, so setup does not trigger
      // revalidation.
      _num_engines.addListener(SWT.Modify, _revalidator);
      
      _type_selector = new TestcaseTypeSelector(config_body, TextFactory.getText("CreateCloudEnginesDialog.type_title"));
      _type_selector.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
      
      // Set up the panels
      _image_selection_panels = new HashMap<TestcaseType,ImageIdSelectionPanel>();
      // HTTP engines use the user data engine request for this account, while real browser engines
      // use a request filtered to that type; both panels show a placeholder until their query
      // answers.
      final ImageIdSelectionPanel http_panel = new ImageIdSelectionPanel(_type_selector.getComposite(), UserDataEngines.getUserDataEngines(_account));
      _image_selection_panels.put(TestcaseType.HTTP, http_panel);
      _type_selector.setClientControl(TestcaseType.HTTP, http_panel.getControl());
      final ImageIdSelectionPanel rb_panel = new ImageIdSelectionPanel(_type_selector.getComposite(), Ec2Controller.createDescribeLoadEngineImagesRequest(Collections.singleton(TestcaseType.REAL_BROWSER)));
      _image_selection_panels.put(TestcaseType.REAL_BROWSER, rb_panel);
      _type_selector.setClientControl(TestcaseType.REAL_BROWSER, rb_panel.getControl());

      // Custom recipes are known up front, so their panel is filled at once instead of waiting for
      // a query.
      final List<? extends CloudMachineLaunchRecipe> custom_images = CloudMachineLaunchRecipe.getCustomAMICloudLaunchRecipes(_account);
      // Arrange to see if the account exports custom images
      if (!custom_images.isEmpty()) {
    	  // The Custom type is added only when the account has custom recipes, so the selector
    	  // never shows an empty Custom choice.
    	  final TestcaseType customtype = new TestcaseType("Custom");
    	  _type_selector.addType(customtype);
    	  final ImageIdSelectionPanel custom_panel = new ImageIdSelectionPanel(_type_selector.getComposite(), custom_images);
    	  _image_selection_panels.put(customtype, custom_panel);
    	  _type_selector.setClientControl(customtype, custom_panel.getControl());
      }
      // trigger a re-validation on the dialog when the user changes the selected type
      _type_selector.addListener(_revalidator);
      
      // Security group selector
      label = new Label(config_body, SWT.NONE);
      label.setText(TextFactory.getText("CreateCloudEnginesDialog.security_group"));
      // Creating the selector starts the security group query straight away.
      _security_group_selector = new SecurityGroupSelector(config_body);
      
      // status/error message
      _status_label = new Label(config_body, SWT.WRAP);
      _status_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
      
      // Must run after the security group selector exists, because it loads the saved group name
      // into it; setAvailableGroups matches against that name, so a reply handled before this call
      // would fall back to the default entry.
      initializeDefaultSelections();
      findMaxInstanceLimit();
      
      return config_body;
   }
   
   private void initializeDefaultSelections() {
      IDialogSettings settings = getDialogSettings(false);
      _security_group_selector.initializeSelections(settings);
   }
   
   /**
    * Asks EC2 for the account's maximum instance count and stores it in _max_engines; any failure
    * is only logged, which leaves the limit unknown.
    */
   private void findMaxInstanceLimit() {
      Ec2Controller.DescribeSingleAttributeHandler handler = new Ec2Controller.DescribeSingleAttributeHandler() {
         public void describeAttributeSucceeded(AccountAttribute attrib) {
            List<AccountAttributeValue> values = attrib.getAttributeValues();
            // Anything other than a single value is treated as unusable, so no guess is made from
            // several values.
            if (values.size() != 1) {
               Debug.log.out("CreateCloudenginesDialog.findMaxInstanceLimit - unexpected results from query: " + values);
               return;
            }
            String v = values.get(0).getAttributeValue();
            try {
               _max_engines = new Integer(v);
            } catch (NumberFormatException nfe) {
               Debug.log.out("CreateCloudenginesDialog.findMaxInstanceLimit - unable to parse result: " + v, nfe);
            }
         }
         public void describeAttributeFailed(Exception ex) {
            Debug.log.out("CreateCloudenginesDialog.findMaxInstanceLimit - Unable to query max instance attribute:", ex);
         }
      };
      // Callbacks are routed through a proxy bound to the dialog's shell, not called on the
      // handler directly.
      handler = AsyncProxy.createUndisposedAsyncProxy(this.getShell(), handler, Ec2Controller.DescribeSingleAttributeHandler.class);
      _controller.getAccountMaxInstances(handler);
   }
   
   @Override
   protected void setInitialButtonState() {
      // Create stays disabled until revalidation finds both an image and a valid security group.
      setOkEnabled(false);
   }

   @Override
   protected String getOkButtonLabel() {
      return TextFactory.getText("Create");
   }
   
   /**
    * Launches the selected recipe with the chosen security group; the dialog closes only if the
    * launch call returns without throwing, and otherwise the error is shown and the dialog stays
    * open.
    */
   @Override
   protected void okPressed() {
      setMessage(TextFactory.getText("CreateCloudEnginesDialog.progress.starting_engines"), IMessageProvider.INFORMATION);
      CloudMachineLaunchRecipe selected_image = null;
      selected_image = _image_selection_panels.get(_type_selector.getSelection()).getSelectedImage();
      // A null group, from the default entry, is passed on as is to the recipe.
      selected_image = selected_image.withSecurityGroup(_security_group_selector.getSelection());
      try {
         _account.createCloudEngineLauncher(CloudMachineLaunchRecipeProviders.createFromCloudMachineLaunchRecipe(selected_image), _num_engines.getSelection(), null).launchEngines(true);
         super.okPressed();
      }
      catch (Exception e) {
    	  Object o = e;
    	  // Peel nested exception wrappers shallowly
    	  if (o instanceof AmazonClientException && ((AmazonClientException)o).getCause() instanceof AmazonServiceException)
    		  o = ((AmazonClientException)o).getCause();
          super.setErrorMessage(((Exception)o).getMessage());

          Debug.log.out("Exception while launching cloud engine - ", (Throwable)o);
      }
   }
   
   /**
    * Saves the chosen security group so the next dialog preselects it; called from the run success
    * handler just before closing.
    */
   protected void rememberSelections() {
      IDialogSettings settings = getDialogSettings(true);
      _security_group_selector.rememberSelections(settings);
   }

   /**
    * Sets the status text and grows the shell to fit it; with async true the same call is reposted
    * to run later with async false, and it is skipped if the label has been disposed.
    */
   void updateStatus(final String label, boolean async) {
      if (async) {
         AsyncUpdater.asyncIfNotDisposed(_status_label, new Runnable() {
            public void run() {
               // invoke synchronously from the UI thread
               CreateCloudEnginesDialog.this.updateStatus(label, false);
            }
         });
      } else {
         _status_label.setText(label);
         Shell shell = getShell();
         Point current_size = shell.getSize();
         // Preferred size at the current width, with height unbounded, tells how tall the wrapped
         // status text needs the shell to be.
         Point minimum_size = shell.computeSize(current_size.x, -1, true);
         Point new_size = new Point(current_size.x, current_size.y);
         boolean enlarge = false;
         // Each dimension only grows, never shrinks; for example, current 500x300 and computed
         // 500x340 give 500x340, while computed 480x280 keeps 500x300 and just relays out.
         if (minimum_size.x > current_size.x) {
            new_size.x = minimum_size.x;
            enlarge = true;
         }
         if (minimum_size.y > current_size.y) {
            new_size.y = minimum_size.y;
            enlarge = true;
         }
         if (enlarge) {
            shell.setSize(new_size);
         } else {
            shell.layout();
         }
      }
   }
   
   /** Validate the user's selections and returns whether the user has enough to begin.
    * Also makes suggestions in case of obvious mistakes.
    */
   boolean revalidateUserSelection() {
      // Revalidation implies that the last operation completed without error. Clear out the last error
      restoreDefaultMessage();
      
      TestcaseType tt = _type_selector.getSelection();
      // The placeholder string shown while images load is not a recipe, so getSelectedImage
      // returns null and the selection counts as invalid.
      boolean imageselected = (tt != null && _image_selection_panels.get(tt).getSelectedImage() != null);
      // The null check covers revalidation fired before the security group selector is created in
      // createDialogAreaControl.
      boolean groupselected = (_security_group_selector != null && _security_group_selector.hasValidSelection());

      final boolean isvalid = imageselected && groupselected;
      setOkEnabled(isvalid);
      
      if (isvalid && _max_engines != null) {
         // entitlement warning
         int num_engines = _num_engines.getSelection();
         // Warns only when the count is above the limit, but leaves Create enabled; for example, a
         // limit of 20 with 25 requested shows the warning with 20.
         if (num_engines > _max_engines) {
            String msg = TextFactory.getText("CreateCloudEnginesDialog.engines_exceed_amzn_limit", new Object[] {_max_engines});
            setMessage(msg, IMessageProvider.WARNING);
         }
      }
      return isvalid;
   }
   
   /**
    * Builds the handler for an EC2 run request: success registers the engines and closes the
    * dialog, while failure shows the error and may allow a retry.
    */
   Ec2Controller.RunInstancesHandler getRunInstancesHandler() {
      return new Ec2Controller.RunInstancesHandler() {
    	 @Override
         public void runInstancesSuccessfull(RunInstancesRequest request, Reservation reservation) {
    	    // Register new engine configuration(s)
    		AmazonConnection connection = new AmazonConnection(_account);
   	        // One engine configuration is registered per instance in the reservation, all sharing
   	        // the same connection built for the account.
   	        for (Instance engine : reservation.getInstances()) {
	               EngineConfiguration config = new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(engine, connection), engine);
	               EngineConfigurationManager.INSTANCE.addConfiguration(config);
   	        }

   	        AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget() {
              public void execute() {
                 Shell shell = getShell();
                 // The dialog may already be closed when this runs, so the save and close happen
                 // only while the shell is live.
                 if (shell != null && !shell.isDisposed()) {
                    // persist any user preferences for future invocations
                    rememberSelections();
                    
                    // Successfully launched. Finish up!
                    close();
                 }
              }
           });
         }

		 @Override
		public void runInstancesFailed(RunInstancesRequest request,
				final Exception e) {
            Debug.log.out("CreateCloudEnginesDialog.startEnginesFailed()", e);
            // The error message is posted to run later and is skipped once the shell is disposed.
            AsyncUpdater.asyncIfNotDisposed(getShell(), new Runnable() {
               public void run() {
                  setMessage(TextFactory.getText("CreateCloudEnginesDialog.error.start", new Object[] {simplifyAWSErrorMessage(e)}), IMessageProvider.ERROR);
                  // Create is re-enabled only when _compatible_images_found is set; otherwise it
                  // stays disabled after a failure.
                  if (_compatible_images_found) {
                     // The configuration looked good upon initial launch. re-enable launching with subsequent attempts
                     setOkEnabled(true);
                  }
               }
            });         
         }
      };
   }

   /**
    * For service errors, returns the AWS error code, a comma and the message; any other exception
    * gives its localized message.
    */
   private static String simplifyAWSErrorMessage(Exception e) {
      if (e instanceof AmazonServiceException) {
         AmazonServiceException aws = (AmazonServiceException) e;
         return aws.getErrorCode() + ", " + aws.getErrorMessage();
      }
      return e.getLocalizedMessage();
   }
   
   /**
    * Revalidates the configuration as the user makes changes to the dialog's state.
    */
   private class Revalidator implements Listener, ISelectionChangedListener, TestcaseTypeSelectorListener {

	  @Override
	  public void handleEvent(Event event) {
		  revalidateUserSelection();
	  }

	  @Override
      public void selectionChanged(SelectionChangedEvent event) {
		  revalidateUserSelection();
	  }

	  @Override
	  public void selectionChanged(TestcaseTypeSelector source,
			 TestcaseType type) {
		  revalidateUserSelection();
	  }
   };

   /**
    * One labelled combo of launch recipes for a test case type. It is either filled from an
    * asynchronous image query or from a list given up front, and it stays disabled until setImages
    * runs.
    */
   private class ImageIdSelectionPanel {
      private final Composite _control;
     private final ComboViewer _image_viewer;
      
      /**
       * Shows and selects a placeholder while the query runs; on success the images replace it,
       * and on failure a status message is shown and the combo stays disabled.
       */
      ImageIdSelectionPanel(Composite parent, DescribeImagesRequest request) {
    	 this(parent);
         String pending_message = TextFactory.getText("CreateCloudEnginesDialog.querying_images");
         _image_viewer.setInput(new String[] {pending_message});
         _image_viewer.setSelection(new StructuredSelection(pending_message));
         // The listener is added after the placeholder is selected, so that setup does not
         // revalidate.
         registerSelectionListener();
         _controller.describeLoadEngineImages(request,
          AsyncProxy.createUndisposedAsyncProxy(getControl(), new Ec2Controller.DescribeLoadEngineImagesHandler() {
            public void describeLoadEngineImagesSuccessfull(final List<AmazonAMICloudMachineLaunchRecipe> images) {
               setImages(images);
            }
            public void describeLoadEngineImagesFailed(Exception ex) {
               Debug.log.out("CreateCloudEnginesDialog.queryImagesFailed()", ex);
               updateStatus(TextFactory.getText("CreateCloudEnginesDialog.error.images"), false);
            }
         }, Ec2Controller.DescribeLoadEngineImagesHandler.class));
      }

      /**
       * Used for custom recipes that are already known, so the combo is filled and enabled
       * straight away.
       */
      ImageIdSelectionPanel(Composite parent, List<? extends CloudMachineLaunchRecipe> images) {
     	 this(parent);
         setImages(images);
         registerSelectionListener();
      }
      
      /**
       * Builds a three-column row of label, read-only combo and help button; callers must then
       * fill the combo and register the listener.
       */
      private ImageIdSelectionPanel(Composite parent) {
         _control = new Composite(parent, SWT.NONE);
         _control.setLayout(new GridLayout(3, false));
         Label label = new Label(_control, SWT.NONE);
         label.setText(TextFactory.getText("CreateCloudEnginesDialog.instance_image"));
         _image_viewer = new ComboViewer(_control, SWT.READ_ONLY | SWT.DROP_DOWN);
         _image_viewer.setContentProvider(ArrayContentProvider.getInstance());
         _image_viewer.setLabelProvider(new CloudImageLabelProvider());
         // The default sorter orders entries by their displayed label, not by version.
         _image_viewer.setSorter(new ViewerSorter());
         Control image_control = _image_viewer.getControl();
         image_control.setEnabled(false);
         image_control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
         ContextHelpButton help = new ContextHelpButton(_control, "com.dalvinia.analyzer.help.create_cloud_engine_ec2_dialog_image");
         help.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
      }
      
      private void registerSelectionListener() {
          _image_viewer.addSelectionChangedListener(_revalidator);
      }
      
      public Control getControl() {
         return _control;
      }
      
      /**
       * Returns null for an empty selection, a non-structured selection or any element that is not
       * a recipe, such as the placeholder string.
       */
      public CloudMachineLaunchRecipe getSelectedImage() {
         ISelection selection = _image_viewer.getSelection();
         if (selection.isEmpty())
            return null;
         if (!(selection instanceof IStructuredSelection))
            return null;
         Object element = ((IStructuredSelection)selection).getFirstElement();
         if (!(element instanceof CloudMachineLaunchRecipe))
            return null;
         return (CloudMachineLaunchRecipe) element;
      }
      
      /**
       * Fills the combo and preselects the recipe with the highest software version, then enables
       * the combo even when the list is empty.
       */
      public void setImages(List<? extends CloudMachineLaunchRecipe> images) {
         if (images.isEmpty()) {
            _compatible_images_found = true;
         }
         Version best_verison = null;
         CloudMachineLaunchRecipe best_selection = null;
         for (CloudMachineLaunchRecipe descriptor : images) {
        	Version version = descriptor.getSoftwareVersion();
            // Strictly greater keeps the first of equal versions; for example, versions 1.2, 1.5
            // and 1.5 select the first 1.5.
            if (best_verison == null || version.compareTo(best_verison) > 0) {
               best_verison = version;
               best_selection = descriptor;
            } 
         }
         _image_viewer.setInput(images);
         // With no images the selection is cleared, so revalidation finds no image and Create
         // stays disabled.
         _image_viewer.setSelection(best_selection != null ? new StructuredSelection(best_selection) : StructuredSelection.EMPTY);
         _image_viewer.getControl().setEnabled(true);
         
      }
   }
      
   /**
    * Combo offering a default entry plus the account's security groups. It is disabled, with a
    * placeholder, until the query answers, and it preselects the group saved from a previous run.
    */
   private class SecurityGroupSelector {
      private final Composite _control;
      private final GroupedComboViewer _security_groups;
      
      SecurityGroupSelector(Composite parent) {
         _control = new Composite(parent, SWT.NONE);
         _control.setLayout(new GridLayout(2, false));
         
         _security_groups = new GroupedComboViewer(_control, SWT.READ_ONLY | SWT.DROP_DOWN);
         Control combo = _security_groups.getControl();
         combo.setEnabled(false);
         GridData combodata = new GridData(SWT.FILL, SWT.CENTER, true, false);
         combodata.widthHint = 350;
         combo.setLayoutData(combodata);
         _security_groups.setLabelProvider(new LabelProvider());
         _security_groups.setContentProvider(ArrayContentProvider.getInstance());
         
         String pending = TextFactory.getText("CreateCloudEnginesDialog.querying_groups");
         _security_groups.setInput(Collections.singletonList(pending));
         _security_groups.setSelection(new StructuredSelection(pending));
         
         ContextHelpButton help = new ContextHelpButton(_control, "com.dalvinia.analyzer.help.create_cloud_engine_ec2_security_group");
         help.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
         
         _controller.describeSecurityGroups(AsyncProxy.createUndisposedAsyncProxy(_control, new Ec2Controller.DescribeSecurityGroupsHandler() {
            public void querySecurityGroupsSucceeded(List<SecurityGroup> groups) {
               setAvailableGroups(groups);
            }
            public void querySecurityGroupsFailed(Exception ex) {
               Debug.log.out("CreateCloudEnginesDialog.queryGroupsFailed()", ex);
               // On failure the combo keeps its placeholder and stays disabled, so
               // hasValidSelection stays false.
               updateStatus(TextFactory.getText("CreateCloudEnginesDialog.error.groups"), false);
            }
         }, Ec2Controller.DescribeSecurityGroupsHandler.class));         
      }
      
      public Control getControl() {
         return _control;
      }
      
      public boolean hasValidSelection() {
         // This check must come first: while disabled, the selection is the placeholder String,
         // and casting it to SecurityGroupConfiguration would throw.
         if (!_security_groups.getControl().isEnabled())
            return false;
         return (getSelectedSecurityGroupConfiguration() != null);
      }
      
      /**
       * Builds the list as the default entry, a separator, then one entry per group; it selects
       * the entry whose name equals the saved preference, or the default.
       */
      public void setAvailableGroups(List<SecurityGroup> groups) {
         SecurityGroupConfiguration prefered_config = null;
         List<Object> input = new ArrayList<Object>(groups.size() + 2);
         DefaultSecurityGroupConfiguration use_default = new DefaultSecurityGroupConfiguration();
         input.add(use_default);
         input.add(new ComboSeparator());
         for (SecurityGroup group : groups) {
            String name = group.getGroupName();
            SecurityGroupConfiguration config = new UserSecurityGroupConfiguration(group);
            input.add(config);
            // If several groups share the saved name, the last one wins.
            if (_preferred_group != null && _preferred_group.equals(name)) {
               prefered_config = config;
            }
         }
         if (prefered_config == null) {
            prefered_config = use_default;
         }
         _security_groups.setInput(input);
         _security_groups.setSelection(new StructuredSelection(prefered_config));
         _security_groups.getControl().setEnabled(true);
      }
      
      public void initializeSelections(IDialogSettings settings) {
         if (settings != null) {
            _preferred_group = settings.get(PREFERENCE_SECURITY_GROUP);
         }
      }
      
      public void rememberSelections(IDialogSettings settings) {
         SecurityGroupConfiguration selected = getSelectedSecurityGroupConfiguration();
         if (selected != null) {
            // Saves the display text; for the default entry that is its label text, which then
            // matches no group name, so the default is chosen again next time.
            settings.put(PREFERENCE_SECURITY_GROUP, selected.toString());
         }
      }
      
      private SecurityGroupConfiguration getSelectedSecurityGroupConfiguration() {
         return (SecurityGroupConfiguration) ((IStructuredSelection) _security_groups.getSelection()).getFirstElement();
      }
      
      public SecurityGroup getSelection() {
         // Returns null for the default entry, and okPressed passes that on to the recipe.
         return getSelectedSecurityGroupConfiguration().getGroup();
      }
      
      /**
       * Group name loaded from dialog settings by initializeSelections; null means nothing was
       * saved.
       */
      private String _preferred_group = null;
      
      /**
       * Combo element for a security group choice; toString supplies both the displayed label and
       * the saved preference value.
       */
      abstract class SecurityGroupConfiguration {
         public abstract SecurityGroup getGroup();

         @Override
         public abstract String toString();
      }

      class UserSecurityGroupConfiguration extends SecurityGroupConfiguration {
         UserSecurityGroupConfiguration(SecurityGroup group) {
            _group = group;
         }
         public SecurityGroup getGroup() {
            return _group;
         }
         
         public String toString() {
            return _group.getGroupName();
         }
         
         private final SecurityGroup _group;
      }
      
      /**
       * The default choice carries no group, and its label is the localized default text inside
       * angle brackets.
       */
      class DefaultSecurityGroupConfiguration extends SecurityGroupConfiguration {
         public SecurityGroup getGroup() {
            return null;
         }
         public String toString() {
            return _label;
         }
         private final String _label = "< " + TextFactory.getText("Use_default") + " >";
      }
   };
   
   
   /**
    * Labels recipes by name and wraps private images in the private image text; other elements,
    * such as placeholder strings, use the standard label.
    */
   static class CloudImageLabelProvider extends LabelProvider {
      @Override
      public String getText(Object element) {
         if (element instanceof CloudMachineLaunchRecipe) {
            CloudMachineLaunchRecipe descriptor = (CloudMachineLaunchRecipe) element;
            String label = descriptor.getName();
            if (!descriptor.getPublic()) {
               label = TextFactory.getText("CreateCloudEnginesDialog.private_image", new Object[] {label});
            }
            return label;
         }
         return super.getText(element);
      }
   }
}
