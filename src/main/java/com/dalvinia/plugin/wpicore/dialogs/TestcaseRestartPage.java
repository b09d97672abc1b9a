/*
 * Edits how an HTTPTestCase loops: the page a loop restarts at, the page it runs to, the loop exit
 * condition, when user state is reset, and optionally dataset lifespans. createContents builds the
 * widgets and fills them from the test case. The page then listens to its own page radios and
 * combos, enabling each combo with its radio and checking that the restart page does not come
 * after the run-to page, reporting the result to the ValidationListener. okPressed reads the
 * widgets back into commands and runs them as one CompoundCommand, so it only works after
 * createContents has built the controls. The nested LoopExitConfigurationPanel converts between
 * LoopExitCondition objects and its radio group.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.command.Command;
import com.webperfcenter.command.CompoundCommand;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.command.AdjustDataSetLifespanCommand;
import com.webperfcenter.trainer.command.TestCaseConfigurationCommand;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.tcloops.FixedIterationLoopCondition;
import com.webperfcenter.trainer.model.tcloops.LoopExitCondition;
import com.webperfcenter.trainer.model.tcloops.LoopForTestDurationCondition;
import com.webperfcenter.trainer.model.tcloops.UserVariableExitCondition;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.ValidationListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Also serves as the SelectionListener for the four page radios and both combos; widgetSelected
 * tells them apart by the event source.
 */
class TestcaseRestartPage extends PreferencePage implements 
		IWorkbenchPreferencePage, SelectionListener { 
	    	
	/**
	 * May be null, in which case createContents leaves the body empty and okPressed does nothing.
	 */
	private HTTPTestCase          _testcase;
	/**
	 * Read only in okPressed, to supply the dataset list when auto-configuration is ticked.
	 */
	private Repository            _repository;
	/**
	 * Told by validatePageSelections whether the page may be accepted.
	 */
	private final ValidationListener _listener;
		
	/**
	 * Holds one title per child page in getChildren order, so its selection index is the page's
	 * position among the children and is passed unchanged to TestCaseConfigurationCommand.
	 */
	private Combo   _restart_page_choice;
	private Button _restart_beginning;
	Button _restart_page;    
	
	/**
	 * Enabled only while a restart page or a run-to page radio is selected, so its condition is
	 * saved only then.
	 */
	LoopExitConfigurationPanel _loop_exit_configuration;
	private Button _runto_end;
    Button _runto_page;    
    Combo  _runto_page_choice;
    
    /**
     * The third option of this radio group ("Never") has no field; it is the case where neither of
     * these two is selected.
     */
    Button _reset_user_state_loop;
    Button _reset_user_state_bc;
        
    /**
     * Always starts unticked; its state is not read from the test case.
     */
    private Button _autoconfig;
    
    private Label _warning_label;
	    	    	
    /**
     * noDefaultAndApplyButton removes the JFace Restore Defaults and Apply buttons, so changes
     * reach the test case only through okPressed.
     */
    public TestcaseRestartPage(Repository repository, HTTPTestCase testcase,
			ValidationListener listener) {		
							
		_listener   = listener;
		_testcase   = testcase;
		_repository = repository;
				
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png")); 
		
        noDefaultAndApplyButton();
        
	}
	
	/**
	 * PreferencePage.createControl builds the page and calls createContents; the page's resulting
	 * control is returned so a caller can embed the page.
	 */
	public Control initialLayout(Composite parent) { 

		super.createControl(parent);
		return super.getControl(); 
   
	}           

	/**
	 * Nothing to do here; all inputs arrive through the constructor.
	 */
	public void init(IWorkbench workbench) {
	}
       
	protected Control createContents(Composite parent) {
       
		Composite body = new Composite(parent, SWT.NULL);
		
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		body.setLayout(new GridLayout(1, false));
		// Lets code that holds the composite reach this page through getData().
		body.setData(this);
		
		// With no test case, the body stays empty and none of the fields below are created.
		if(_testcase==null) {
			return (super.getControl());
		}
		
		Label l = new Label(body, SWT.NONE);
        l.setLayoutData( new GridData(SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false));
        l.setText(TextFactory.getText("TestcaseRestartPage.description") 
        		+ " " +  (_testcase==null? "invalid testcase" : _testcase.getName()));
        
        // This layout data, with its 5-pixel top indent, is used only by the restart group.
        GridData gd = new GridData( GridData.BEGINNING, SWT.TOP, true, false );
        gd.verticalIndent = 5;        
        
        Group restart_button_area = new Group(body, SWT.NONE);
        restart_button_area.setLayout(new GridLayout(2, false));
        restart_button_area.setText(TextFactory.getText("TestcaseRestartPage.restart_header"));
        restart_button_area.setLayoutData(gd);
        
        _restart_beginning = new Button(restart_button_area, SWT.RADIO);
        _restart_beginning.setText(TextFactory.getText("Beginning"));
        // Both radios share one group, so SWT keeps them exclusive; the override flag decides
        // which starts selected.
        _restart_beginning.setSelection(!_testcase.isOverrideRestartPage());       
        _restart_beginning.setLayoutData(new GridData(SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 2, 1));
        _restart_beginning.addSelectionListener(this);
                 
        _restart_page = new Button(restart_button_area, SWT.RADIO);
        _restart_page.setText(TextFactory.getText("Web_Page"));
        _restart_page.setSelection(_testcase.isOverrideRestartPage());
        _restart_page.addSelectionListener(this);
        // With getCompositeSize() at 0, the page radio cannot be chosen and only Beginning
        // remains.
        _restart_page.setEnabled(_testcase.getCompositeSize()>0);
        _restart_page.setLayoutData(new GridData(SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 1, 1));

        _restart_page_choice = new Combo(restart_button_area, SWT.BORDER |  
        		SWT.READ_ONLY | SWT.DROP_DOWN);
        
        // The combo is usable only when its radio is both enabled and selected.
        _restart_page_choice.setEnabled(_restart_page.isEnabled() && _restart_page.getSelection());
        Enumeration pages = _testcase.getChildren();
        while(pages.hasMoreElements()) {
        	_restart_page_choice.add(_testcase.getTitle((WebPage)pages.nextElement()));
        }     
        // A stored index outside the list leaves the combo unselected, so getSelectionIndex
        // returns -1. For example, index 3 with three pages gives -1, and okPressed would then
        // pass -1.
        int index = _testcase.getRestartPageIndex();
        if(0<=index && index < _restart_page_choice.getItemCount()) {
        	_restart_page_choice.select(_testcase.getRestartPageIndex());
        }
        _restart_page_choice.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false, 1, 1));
        _restart_page_choice.addSelectionListener(this);
        
        Group runto_button_area = new Group(body, SWT.NONE);
        runto_button_area.setLayout(new GridLayout(2, false));
        runto_button_area.setText(TextFactory.getText("TestcaseRestartPage.runto_header"));
        runto_button_area.setLayoutData( new GridData( SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, true, false ) );
                        
        _runto_end = new Button(runto_button_area, SWT.RADIO);
        _runto_end.setText(TextFactory.getText("End"));
        _runto_end.setSelection(!_testcase.isOverrideRuntoPage());  
        _runto_end.setLayoutData(new GridData(SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 2, 1));
        _runto_end.addSelectionListener(this);
        
        _runto_page = new Button(runto_button_area, SWT.RADIO);
        _runto_page.setText(TextFactory.getText("Web_Page"));
        _runto_page.setSelection(_testcase.isOverrideRuntoPage());
        _runto_page.addSelectionListener(this);
        _runto_page.setEnabled(_testcase.getCompositeSize()>0);
        _runto_page.setLayoutData(new GridData(SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 1, 1));
        
        _runto_page_choice = new Combo(runto_button_area, SWT.BORDER |
        		SWT.READ_ONLY | SWT.DROP_DOWN);
        _runto_page_choice.setEnabled(_runto_page.isEnabled() && _runto_page.getSelection());
        // Fetched again because the first enumeration was used up filling the restart combo.
        pages = _testcase.getChildren();
        while(pages.hasMoreElements()) {
        	_runto_page_choice.add(_testcase.getTitle((WebPage)pages.nextElement()));
        }
        index = _testcase.getRuntoPageIndex();
        if(0<=index && index< _runto_page_choice.getItemCount()) {
        	_runto_page_choice.select(_testcase.getRuntoPageIndex());
        }
        _runto_page_choice.setLayoutData( new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false, 1, 1 ));
        _runto_page_choice.addSelectionListener(this);        

        // Loop exit configuration panel
        _loop_exit_configuration = new LoopExitConfigurationPanel(body);
        _loop_exit_configuration.setSelection(_testcase.getLoopExitCondition());        
        _loop_exit_configuration.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        // SWT also sends a selection event to the radio that loses its selection, so choosing
        // Beginning or End still reaches this listener through the page radio.
        SelectionListener limit_active_enabler = new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                _loop_exit_configuration.setEnabled(_runto_page.getSelection() || _restart_page.getSelection());
            }
            
        };

        _runto_page.addSelectionListener(limit_active_enabler);
        _restart_page.addSelectionListener(limit_active_enabler);
        // Called once by hand to set the panel's initial enablement; passing null is harmless
        // because the handler never reads the event.
        limit_active_enabler.widgetSelected(null);
                        
        Group resetstate = new Group(body, SWT.NONE);
        resetstate.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        resetstate.setText(TextFactory.getText("TestcaseRestartPage.reset_userstate"));
        resetstate.setLayout(new RowLayout(SWT.VERTICAL));
        
        _reset_user_state_loop = new Button(resetstate, SWT.RADIO);
        _reset_user_state_loop.setText(TextFactory.getText("TestcaseRestartPage.reset_after_loop"));
        // The loop option is selected when state is kept after the test case but not after the
        // loop.
        _reset_user_state_loop.setSelection(
        		_testcase.isKeepUserStateAfterTestcase() && !_testcase.isKeepUserStateAfterLoop());
                       
        _reset_user_state_bc = new Button(resetstate, SWT.RADIO);
        _reset_user_state_bc.setText(TextFactory.getText("TestcaseRestartPage.reset_after_bc"));
        // Selected whenever state is not kept after the test case, whatever the loop flag is.
        _reset_user_state_bc.setSelection(!_testcase.isKeepUserStateAfterTestcase());
        
        Button never = new Button(resetstate, SWT.RADIO);
        never.setText(TextFactory.getText("Never"));
        // Not stored in a field; okPressed recognises it because both other radios are unselected.
        never.setSelection(_testcase.isKeepUserStateAfterLoop() && _testcase.isKeepUserStateAfterTestcase());
        
        _autoconfig = new Button(body, SWT.CHECK);
        _autoconfig.setText(TextFactory.getText("TestcaseRestartPage.autoconfig_datasets"));
        _autoconfig.setLayoutData( new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false, 1, 1 ));
        _autoconfig.setSelection(false);
        
        _warning_label = new Label(body, SWT.NONE);
        _warning_label.setForeground(_warning_label.getDisplay().getSystemColor(SWT.COLOR_RED));
        _warning_label.setLayoutData( new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false, 1, 1 ));
        
        return (super.getControl());             
	}   
	
	/**
	 * Reads every widget, so it must run after createContents built them and before they are
	 * disposed. Any exception from executing the commands is logged and not rethrown, so the
	 * caller cannot tell that the edit failed.
	 */
	public void okPressed() {		
		if(_testcase==null) {
			return;
		}
		List<Command> cmds = new ArrayList<Command>(3);
		
		// The two negated radio states mirror how createContents chose the radio. Selecting the
		// loop option gives false, true; selecting the test-case option gives true, false;
		// selecting Never gives true, true. The loop condition is null when the panel is disabled.
		cmds.add(new TestCaseConfigurationCommand(_testcase, _testcase.getName(), 
				_restart_page.getSelection(), _restart_page_choice.getSelectionIndex(), 
				_runto_page.getSelection(), _runto_page_choice.getSelectionIndex(), 
				_loop_exit_configuration.getSelection(), 
				!_reset_user_state_loop.getSelection(), 
				!_reset_user_state_bc.getSelection()));
		
		// Added after the configuration command, so it comes second in the compound's list, and it
		// is given the repository's whole dataset list.
		if(_autoconfig.getSelection()) {
            cmds.add(new AdjustDataSetLifespanCommand(_testcase, _repository.getDatasetList()));
		}
				
		try {
			Command c = new CompoundCommand("Edit Testcase", HTTPTestCase.class, cmds);
			c.execute();
		} 
		catch (Exception e) {
			Debug.log.out("TestcaseRestartPage.okPressed()", e);
		}			
	}
	
	/**
	 * Fails only when both page radios are selected and the restart index is greater than the
	 * run-to index. For example, restart 4 with run-to 2 shows the warning, while equal indices
	 * pass. With a run-to combo unselected (-1), any restart index of 0 or more also fails.
	 */
	private void validatePageSelections() {
		
		if(_restart_page.getSelection() && _runto_page.getSelection() &&
			_restart_page_choice.getSelectionIndex() > _runto_page_choice.getSelectionIndex()) { 
			_warning_label.setText(TextFactory.getText("TestcaseRestartPage.warning.pageloop"));			 
			_listener.validationFailed(null,null);
		} else {
			_warning_label.setText("");
			_listener.validationSucceeded();			
		}	
	}

	public void widgetDefaultSelected(SelectionEvent e) {}

	/**
	 * Decides by the event source alone, not by the button's current selection; combo events fall
	 * through to revalidation only.
	 */
	public void widgetSelected(SelectionEvent e) {
						
		if(e.widget==_restart_page) {
			_restart_page_choice.setEnabled(true);
		} else if(e.widget==_restart_beginning) {
			_restart_page_choice.setEnabled(false);
		}
		
		if(e.widget==_runto_end) {
			_runto_page_choice.setEnabled(false);
		} else if(e.widget==_runto_page) {
			_runto_page_choice.setEnabled(true);
		}
		
		validatePageSelections();		
	}        
        
    /**
     * Maps one LoopExitCondition to one of three radios plus its parameter: an iteration count, a
     * user-variable name, or none. While disabled it reports no condition at all.
     */
    private static class LoopExitConfigurationPanel {

        public LoopExitConfigurationPanel(Composite parent) {

            this._control = new Group(parent, SWT.NONE);
            this._control.setText(TextFactory.getText("TestcaseRestartPage.loopExit.title"));
            this._control.setLayout(new GridLayout(2, false));

            this._fixed_iterations = new Button(this._control, SWT.RADIO);
            this._fixed_iterations.setText(TextFactory.getText("TestcaseRestartPage.loopExit.iterations"));
            this._fixed_iterations.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

            this._iteration_counter = new Spinner(this._control, SWT.BORDER);
            // The arguments are selection 1, minimum 1, maximum Integer.MAX_VALUE, 0 digits,
            // increment 1 and page increment 100, so the count can never go below one.
            this._iteration_counter.setValues(1, 1, Integer.MAX_VALUE, 0, 1, 100);
            this._iteration_counter.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

            this._user_variable = new Button(this._control, SWT.RADIO);
            this._user_variable.setText(TextFactory.getText("TestcaseRestartPage.loopExit.variable"));
            this._user_variable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

            this._user_variable_name = new Text(this._control, SWT.BORDER | SWT.SINGLE);
            // Shown by default; it is overwritten only when setSelection receives a user-variable
            // condition.
            this._user_variable_name.setText("$keepLooping");
            this._user_variable_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            
            this._no_limit = new Button(this._control, SWT.RADIO);
            this._no_limit.setText(TextFactory.getText("TestcaseRestartPage.loopExit.none"));
            this._no_limit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));            
            
            // Re-evaluates which parameter field is editable whenever any of the three radios
            // changes.
            SelectionListener listener = new SelectionAdapter() {
                
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    LoopExitConfigurationPanel.this.updateParameterEnablement();
                }
                
            };
            
            this._fixed_iterations.addSelectionListener(listener);
            this._user_variable.addSelectionListener(listener);
            this._no_limit.addSelectionListener(listener);
            
        }
        
        /**
         * A null condition or an unknown subclass leaves all three radios unselected. A parameter
         * widget changes only when the condition's type matches it, so the other one keeps its
         * previous value.
         */
        public void setSelection(final LoopExitCondition condition) {

            Button newtype = null;
            if(condition instanceof FixedIterationLoopCondition) {
                newtype = this._fixed_iterations;
                this._iteration_counter.setSelection(((FixedIterationLoopCondition)condition).getLoopIterations());
            } else if(condition instanceof UserVariableExitCondition) {
                newtype = this._user_variable;
                this._user_variable_name.setText(((UserVariableExitCondition)condition).getUserVariableName());
            } else if(condition instanceof LoopForTestDurationCondition) {
                newtype = this._no_limit;
            }
            this._fixed_iterations.setSelection(newtype==this._fixed_iterations);
            this._user_variable.setSelection(newtype==this._user_variable);
            this._no_limit.setSelection(newtype==this._no_limit);
            this.updateParameterEnablement();
            
        }
                
        /**
         * A parameter field is editable only while the panel is enabled and its own radio is
         * selected.
         */
        void updateParameterEnablement() {
            
            this._iteration_counter.setEnabled(this._enabled && this._fixed_iterations.getSelection());
            this._user_variable_name.setEnabled(this._enabled && this._user_variable.getSelection());
            
        }
                
        /**
         * Builds a new condition from the widgets each time, except for the duration case, which
         * returns the shared INSTANCE. It returns null when disabled or when no radio is selected.
         */
        public LoopExitCondition getSelection() {

            if(!this._enabled) {
                return(null);
            } else if(this._fixed_iterations.getSelection()) {                
                return(new FixedIterationLoopCondition(this._iteration_counter.getSelection()));
            } else if(this._user_variable.getSelection()) {
                return(new UserVariableExitCondition(this._user_variable_name.getText()));
            } else if(this._no_limit.getSelection()) {
                return(LoopForTestDurationCondition.INSTANCE);
            } else {
                return(null);
            }
            
        }
        
        /**
         * Returns early when the state is unchanged. _enabled is set before
         * updateParameterEnablement because that method reads it. The radios are also disabled one
         * by one, not only the group, so they appear disabled too.
         */
        public void setEnabled(boolean enabled) {
            
            if(enabled == this._enabled) {
                return;
            }
            
            this._control.setEnabled(enabled);
            this._fixed_iterations.setEnabled(enabled);
            this._user_variable.setEnabled(enabled);
            this._no_limit.setEnabled(enabled);
            this._enabled = enabled;

            this.updateParameterEnablement();
          
        }

        public Control getControl() {
            return this._control;
        }
        
        private final Group _control;
        private final Button _fixed_iterations;
        private final Button _user_variable;
        private final Button _no_limit;
        private final Spinner _iteration_counter;
        private final Text _user_variable_name;
            
        /**
         * Starts true to match the freshly created, enabled widgets.
         */
        private boolean _enabled = true;
        
    }
        
}
