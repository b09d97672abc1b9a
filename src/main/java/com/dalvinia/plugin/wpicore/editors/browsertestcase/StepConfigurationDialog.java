/*
 * Modal dialog that edits one step of a stepped testcase across three tabs: general settings,
 * measurement with a completion model, and handling of browser dialogs (alerts).
 * createDialogAreaControl builds the widgets tab by tab, then initializeFields copies the original
 * step's values into them. On OK, createStep makes a serialized copy of the original step, writes
 * the widget state onto the copy and keeps it for getStep. The original step is only read, and
 * getStep returns null unless OK was pressed.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.editors.abstracted.GettableEditor;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.conditions.ConditionEditor2;
import com.dalvinia.plugin.wpicore.editors.transaction.InlineDatasourceEditorFactory;
import com.dalvinia.realbrowsers.model.actions.HandleAlertAction;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepCompletionModel;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.SerializationUtils;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class StepConfigurationDialog extends WpiTitleAreaDialog {
	/*
	 * members common to all step types
	 */
    private Repository _repo;
    private SteppedTestcase _testcase; 
    /**
     * Step passed in; it is only read, and it is never null because the constructor rejects null.
     */
    private Step _original_step;
    /**
     * Result built by createStep when OK is pressed; null until then.
     */
    private Step _step;
    /**
     * Index of the tab selected on opening: 0 General, 1 Measurement, 2 Dialogs.
     */
    private int _starting_tab;
    
	/*
	 * Members that are applicable to steps that can fail
	 */
	private Button _custom_message;
	/**
	 * Both stay null unless the step is a single-action verify step; initializeFields and
	 * createStep test _custom_message for null to skip that section.
	 */
	private GettableEditor<DataSource<RealBrowser>> _custom_message_source;

	/**
	 * Radio pair in one group, so selecting one clears the other in the UI; createStep reads only
	 * _fail_on_locator_error.
	 */
	private Button _fail_on_locator_error;
	private Button _ignore_locator_error;
	
	/*
	 * Members applicable to all steps with a completion model
	 */
    private Button _metrics_enabled;
    /**
     * Edits the completion model; the metrics checkbox listener enables or disables its control.
     */
    private GettableEditor<StepCompletionModel> _step_completion_editor;
    
    /*
     * Members applicable to all single action steps 
     */
    private Button _alert_expected;    
    private Button _alert_response_dismiss;
    private Button _alert_response_accept;
    private Button _alert_response_text;
    /**
     * Source of the text typed into an alert; it is read only when the text response is chosen.
     */
    private TextPlusOtherDatasourceEditor _alert_response_source_editor;
    
   /**
     * Constructor
     * @param step the step to configure
     * @param testcase the testcase containing the step
     */
    public StepConfigurationDialog(Shell parent, Step step, Repository repo, SteppedTestcase testcase, int starting_tab) {
        super(parent);
        _repo = repo;
        _testcase = testcase;
        // A null step is rejected at once, since every tab reads from it.
        if (step == null)
        	throw new NullPointerException();
        _original_step = step;
        _starting_tab = starting_tab;
    }

    /*
     * @see TitleAreaDialog#getDefaultWindowTitle()
     */
    @Override
    protected String getDefaultWindowTitle() {
		// The window title is empty; the form title and default message carry the dialog's text.
		return "";
    }
    
    /*
     * @see WpiTitleAreaDialog
     */
    @Override
    protected String getDefaultFormTitle() {
        return TextFactory.getText("StepConfigurationDialog.title");
    }
    
    /*
     * @see WpiTitleAreaDialog
     */
    @Override
    protected String getDefaultMessage() {
        return TextFactory.getText("StepConfigurationDialog.default_message");
    }
    
    /*
     * @see WpiTitleAreaDialog#createDialogAreaControl(Composite)
     */
    @Override
    protected Control createDialogAreaControl(Composite parent) {
    	Composite body = new Composite(parent, SWT.NONE);
    	body.setLayout(new GridLayout(1, false));
    	
    	TabFolder tab_folder = new TabFolder(body, SWT.NONE);
        GridData tab_layout_data = new GridData(SWT.FILL, SWT.FILL, true, true);
        tab_folder.setLayoutData(tab_layout_data);
        
        // Tabs are added in index order 0, 1, 2, matching the starting_tab values and
        // TAB_PERFGOALS.
        TabItem general = new TabItem(tab_folder, SWT.NONE);
        general.setText(TextFactory.getText("General"));
        general.setControl(createGeneralTab(tab_folder));
       
        TabItem metrics = new TabItem(tab_folder, SWT.NONE);
        metrics.setText(TextFactory.getText("Measurement"));
        metrics.setControl(createMetricsTab(tab_folder));
       
        TabItem alert = new TabItem(tab_folder, SWT.NONE);
        alert.setText(TextFactory.getText("Dialogs"));
        alert.setControl(createAlertsTab(tab_folder));

        // Runs only after all three tabs exist, because it writes into widgets from each of them.
        initializeFields();
        tab_folder.setSelection(_starting_tab);
        return body;
    }
    
    private Control createGeneralTab(Composite parent) {
    	Composite body = new Composite(parent, SWT.NONE);
    	body.setLayout(new GridLayout(1, false));
    	
    	// The custom failure message section is built only for a single-action step whose action
    	// is a VerifyAction; for other steps _custom_message stays null.
    	if (_original_step instanceof SingleActionStep && ((SingleActionStep)_original_step).getAction() instanceof VerifyAction) {
    		createCustomVerifyFailureMessage(body);
    	}
    	
    	createLocatorFailModeSelector(body);
        
        Label step_id = new Label(body, SWT.NONE);
        // Shows the step's id as plain text at the bottom of the tab.
        step_id.setText("id=" + _original_step.toStepID().toString());
        step_id.setLayoutData(GridDataFactory.swtDefaults().create());
    	
    	return body;
    }
    
    private Control createCustomVerifyFailureMessage(Composite parent) {
    	Group group = new Group(parent, SWT.NONE);
    	group.setLayout(new GridLayout(2, false));
    	group.setLayoutData(GridDataFactory.fillDefaults().grab(true,  false).create());
    	group.setText(TextFactory.getText("VerifyEditor.custom_message_prompt"));
    	
        _custom_message = new Button(group, SWT.CHECK);
        _custom_message.setText(TextFactory.getText("VerifyEditor.custom_message_prompt"));
        _custom_message.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
       
        
        // Starts with no value and edits a real-browser data source through the inline editor
        // factory; initializeFields fills it from the step.
        _custom_message_source = new GettableEditor<DataSource<RealBrowser>>(null,
        		InlineDatasourceEditorFactory.forRealBrowsers(_repo, _testcase),
        		group, null);
        _custom_message_source.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    	
    	return group;
    }
    
    private Control createLocatorFailModeSelector(Composite parent) {
    	Group group = new Group(parent, SWT.NONE);
    	group.setText(TextFactory.getText("StepConfigurationDialog.locate_fail_prompt"));
    	group.setLayout(new GridLayout(1, false));
    	group.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
    	
        _fail_on_locator_error = new Button(group, SWT.RADIO);
        _fail_on_locator_error.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        _fail_on_locator_error.setText(TextFactory.getText("StepConfigurationDialog.locator_error_fail"));
        // Fail is preselected; initializeFields then sets both buttons from the step.
        _fail_on_locator_error.setSelection(true);
        
        _ignore_locator_error = new Button(group, SWT.RADIO);
        _ignore_locator_error.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        _ignore_locator_error.setText(TextFactory.getText("StepConfigurationDialog.locator_error_continue"));
    	
        return group;
    }
    
    private Control createMetricsTab(Composite parent) {
    	Composite body = new Composite(parent, SWT.NONE);
        int num_columns = 2;
    	body.setLayout(new GridLayout(num_columns, false));
       
        // metrics enabled checkbox
        _metrics_enabled = new Button(body, SWT.CHECK);
        // The checkbox spans both columns so it sits on its own row above the completion group.
        _metrics_enabled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, num_columns, 1));
        _metrics_enabled.setText(TextFactory.getText("StepConfigurationDialog.metrics_prompt"));
        // Toggling the checkbox enables or disables the completion model editor to match.
        _metrics_enabled.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) { }
			@Override
			public void widgetSelected(SelectionEvent e) {
				// enable the completion model controls
				_step_completion_editor.getControl().setEnabled(_metrics_enabled.getSelection());
			}
       });
        
        Group step_completion_group = new Group(body, SWT.NONE);
        step_completion_group.setText(TextFactory.getText("StepConfigurationDialog.completion_condition_group"));
        step_completion_group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, num_columns, 1));
        step_completion_group.setLayout(new GridLayout(num_columns, false));
        
        // Starts on StepCompletionModel.none(); for single-action steps initializeFields replaces
        // it with the step's own model.
        _step_completion_editor = new GettableEditor<StepCompletionModel>(
        		StepCompletionModel.none(),
        		ConditionEditor2.createStepCompletionModelEditorFactory(_repo, _testcase),
        		step_completion_group,
        		null);
    	return body;
    }
    
    
    private Control createAlertsTab(Composite parent) {
    	Composite body = new Composite(parent, SWT.NONE);
    	body.setLayout(new GridLayout(1, false));
    	     
        _alert_expected = new Button(body, SWT.CHECK);
        _alert_expected.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        _alert_expected.setText(TextFactory.getText("StepConfigurationDialog.alerts_prompt"));
        
        final Group alert_response_group = new Group(body, SWT.NONE);
        alert_response_group.setText(TextFactory.getText("StepConfigurationDialog.alert_response_group"));
        alert_response_group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        alert_response_group.setLayout(new GridLayout(2, false));
        
         // Unticking the alert checkbox disables the whole response group, including its radio
         // buttons and source editor.
         _alert_expected.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

			@Override
			public void widgetSelected(SelectionEvent e) {
				alert_response_group.setEnabled(_alert_expected.getSelection());
			}
        });

        _alert_response_accept = new Button(alert_response_group, SWT.RADIO);
        _alert_response_accept.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        _alert_response_accept.setText(TextFactory.getText("StepConfigurationDialog.alert.accept_response"));
        // Accept starts selected so the group has a default response.
        _alert_response_accept.setSelection(true);
        
        _alert_response_dismiss = new Button(alert_response_group, SWT.RADIO);
        _alert_response_dismiss.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        _alert_response_dismiss.setText(TextFactory.getText("StepConfigurationDialog.alert.dismiss_response"));
        
        _alert_response_text = new Button(alert_response_group, SWT.RADIO);
        _alert_response_text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        _alert_response_text.setText(TextFactory.getText("StepConfigurationDialog.alert.enter_text"));
  
		_alert_response_source_editor = new TextPlusOtherDatasourceEditor(alert_response_group, _repo, _testcase);
		GridData source_layout = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		// The indent places the source editor under the text-entry radio button it belongs to.
		source_layout.horizontalIndent = 25;
        _alert_response_source_editor.getControl().setLayoutData(source_layout);
        // Disabled until the text response radio is chosen.
        _alert_response_source_editor.getControl().setEnabled(false);
        
        // SWT sends selection events to both the newly selected and the deselected radio, so
        // getSelection turns the editor off again when another response is picked.
        _alert_response_text.addSelectionListener(new SelectionListener () {
			@Override
			public void widgetSelected(SelectionEvent e) {
				_alert_response_source_editor.getControl().setEnabled(_alert_response_text.getSelection());
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
        
        return body;
    }
    
    /**
     * Initialize fields based upon the step we passed in the constructor.
     */
    private void initializeFields() {
        if (_original_step == null) {
            return;
        }
        if (_custom_message != null) {
	        // "Stock" action parameters
	        DataSource<RealBrowser> custom_message_source = ((VerifyAction)_original_step.getAction()).getCustomFailureMessage();
	        _custom_message.setSelection(custom_message_source != null);
	        _custom_message_source.setValue(custom_message_source);
            
        }
        
        // Setting a radio from code does not clear its siblings in SWT, so all three are cleared
        // first and at most one is set below.
        _alert_response_accept.setSelection(false);
        _alert_response_dismiss.setSelection(false);
        _alert_response_text.setSelection(false);
        
        // The two locator radios are set as opposites so exactly one ends up selected.
        _fail_on_locator_error.setSelection(_original_step.isFailOnLocatorError());
        _ignore_locator_error.setSelection(!_original_step.isFailOnLocatorError());
        
        // "Stock" completion parameters
        _metrics_enabled.setSelection(_original_step.isMetricsEnabled());

        // only single action steps have a completion model and an alert handler
        if (_original_step instanceof SingleActionStep)
        {
        	SingleActionStep step = (SingleActionStep) _original_step;
        	// Load the completion model
            _step_completion_editor.setValue(step.getCompletionModel());
            
            // set the handling action
            HandleAlertAction alert_handler = step.getAlertHandler();
            // Without an alert handler the checkbox is off and Accept is preselected, so ticking
            // it later already offers a response.
            if (alert_handler == null)
            {
            	_alert_expected.setSelection(false);
            	_alert_response_accept.setSelection(true); // default to the accept button
            }
            else
            {
            	_alert_expected.setSelection(true);
            	// Each response selects its matching radio; TYPE_AND_ACCEPT also enables and fills
            	// the text source editor, and any other value leaves all three radios cleared.
            	switch (alert_handler.getResponse())
            	{
            		case ACCEPT:
            			_alert_response_accept.setSelection(true);
            			break;
            		case DISMISS:
            			_alert_response_dismiss.setSelection(true);
            			break;
            		case TYPE_AND_ACCEPT:
            			_alert_response_text.setSelection(true);
            			_alert_response_source_editor.getControl().setEnabled(true);
            			_alert_response_source_editor.setDatasource(alert_handler.getTextToType());
            			break;
            		default:
            			break;
            	}
            }
        }
    }

    
    /**
     * On okay, store a modified copy of the step
     */
    @Override
    protected void okPressed() {
        // Builds the result before the base class closes the dialog, while the widgets still
        // exist.
        _step = createStep();
        super.okPressed();
    }
    
    @Override
    protected void cancelPressed() {
        super.cancelPressed();
    }
    
    
    /**
     * Retrieves the modified step.
     * @return the step
     */
    public Step getStep() {
        // Null unless OK was pressed.
        return _step;
    }
    
    
    
    /**
     * Creates the modified step from a serialized copy of the original
     * @return new step
     */
    private Step createStep() {
        // Serializing and restoring yields a separate copy, so the original step keeps its values
        // whatever is set below.
        Step step = (Step) SerializationUtils.copy(_original_step);
        
        // steps that can fail can be given a custom failure message
        if (_custom_message != null) {
	        // An unticked checkbox stores null, clearing any earlier message even if the editor
	        // still holds a value.
	        DataSource<RealBrowser> custom_message_source = null;
	        if (_custom_message.getSelection()) {
	        	custom_message_source = _custom_message_source.getValue();
	        }
	        ((VerifyAction)step.getAction()).setCustomFailureMessage(custom_message_source);
        }
        
        step.setMetricsEnabled(_metrics_enabled.getSelection());
        step.setFailOnLocatorError(_fail_on_locator_error.getSelection());
        if (_original_step != null) {
            step.setDuration(_original_step.getDuration());
        }
        
        // Only single-action steps take the completion model and alert handler from the
        // Measurement and Dialogs tabs; other steps get just the general and metrics settings.
        if (step instanceof SingleActionStep) {
            SingleActionStep sa_step = (SingleActionStep) step;
            sa_step.setCompletionModel(
                    (Condition) _step_completion_editor.getValue());
            
            // With the checkbox ticked, Accept takes precedence over Dismiss, and if neither is
            // selected a handler is built from the typed source; for example, ticked with Dismiss
            // selected gives a DISMISS handler, while unticked removes any handler.
            if (_alert_expected.getSelection())
            {
            	if(_alert_response_accept.getSelection())
            		sa_step.setAlertHandler(new HandleAlertAction(HandleAlertAction.AlertResponse.ACCEPT));
            	else if (_alert_response_dismiss.getSelection())
            		sa_step.setAlertHandler(new HandleAlertAction(HandleAlertAction.AlertResponse.DISMISS));
            	else
            		sa_step.setAlertHandler(new HandleAlertAction(_alert_response_source_editor.getSource()));
            }
            else
            {
            	sa_step.setAlertHandler(null);
            }
        }

        return step;
    }

    /**
     * Tab index 2, the third tab added in createDialogAreaControl, for use as starting_tab.
     */
    static final int TAB_PERFGOALS = 2;
}
