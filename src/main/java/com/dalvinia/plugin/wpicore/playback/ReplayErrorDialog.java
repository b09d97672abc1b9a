/*
 * Reports how many errors a test case replay produced and offers troubleshooting and support
 * options under the message. The message is fixed when the dialog is built. addAdditionalControls
 * makes a composite and passes it to createErrorActionOptions, which fills it through
 * addErrorActionOptions; subclasses can override either step to change the options. The OK action
 * does nothing, so the dialog only informs and offers actions.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DontShowMessageDialog;
import com.dalvinia.plugin.wpicore.dialogs.TroubleshootingAndSupportOptions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ReplayErrorDialog extends DontShowMessageDialog {
    
    /**
     * Lets subclasses pass their own settings key. Example: error_count 3 gives a message of "3 "
     * followed by the localized text.
     */
    protected ReplayErrorDialog(Shell shell, String settings_key, int error_count, HTTPTestCaseReplay replay) {
        super(shell, settings_key);
        _replay = replay;
        setDefaultMessage(error_count + " " + TextFactory.getText("ReplayErrorDialog.message"));
    }
    
    public ReplayErrorDialog(Shell shell, int error_count, HTTPTestCaseReplay replay) {
        this(shell, "c.w.p.w.p.ReplayErrorDialog", error_count, replay);
    }
    
    @Override
    protected void performOkAction() {
        //don't do anything
    }    
    
    /**
     * Adds a link and, if a description is given, an indented label after it, both in the parent's
     * layout order; returns the link so the caller can attach a listener.
     */
    protected Link createErrorActionOption(Composite parent, String buttontext, String descriptiontext) {
        Link link = new Link(parent, 32);
        link.setText(buttontext);
        link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        if (descriptiontext != null) {
            Label lbl = new Label(parent, SWT.NONE);
            lbl.setText(descriptiontext);
            GridData lbldata = new GridData(SWT.FILL, SWT.FILL, false, false);
            lbldata.horizontalIndent = 15;
            lbl.setLayoutData(lbldata);
        }
        
        return link;
    }
    
    @Override
    protected void addAdditionalControls(Composite parent, int horizontal_indent) {
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.horizontalIndent = horizontal_indent;
        // The vertical indent separates the options from the message above them.
        data.verticalIndent = 10;
        //create a composite
        Composite table = new Composite(parent, SWT.NONE);
        table.setLayoutData(data);
        table.setLayout(new GridLayout());
        
        createErrorActionOptions(table);
       
    }
    
    protected void createErrorActionOptions(Composite table) {
        TroubleshootingAndSupportOptions options = new TroubleshootingAndSupportOptions(table);
        options.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        addErrorActionOptions(options);
    }
    
    protected void addErrorActionOptions(TroubleshootingAndSupportOptions options) {      
        
        TroubleshootingAndSupportOptions.Option read_manual = options.createReadManualOption();
        read_manual.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                // Opens the help topic for configuring test cases.
                PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.dalvinia.analyzer.help.testcase_config");
            }
        });
        
                                
        // The support wizard gets the replay's parent, so _replay must not be null when the
        // options are built.
        options.createSupportWizardOption(TextFactory.getText("ReplayErrorDialog.support_wizard.title"), 
            TextFactory.getText("ReplayErrorDialog.support_wizard.description"), _replay.getParent(), true);  
        
        // The shared options are added after the two specific to replay errors.
        options.createCommonOptions();        
    }
    
    private HTTPTestCaseReplay _replay;
}
