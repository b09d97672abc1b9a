/*
 * Shows the outcome of a support request at the end of the wizard, inside the same dialog as the
 * request pages. A StackLayout on the page's control holds two panels: a centered success message,
 * and an error panel with message lines and a read-only text box. createControl builds both panels
 * once. setVisible reads the wizard's _success flag each time the page is shown and puts the
 * matching panel on top; on failure it first fills the text box from the wizard's _desc and
 * _miscInfo.
 */
package com.dalvinia.plugin.wpicore.support;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.CenterLayout;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.internal.Workbench;

/**
 * Final page of dialog, within same dialog box as request dialog.
 */
public class SupportFinishedPage extends WizardPage {

	/**
	 * The page's control; its StackLayout makes only one of _panel and _errorPanel visible at a
	 * time.
	 */
	private Composite _body;
	private Composite _panel;
	private Composite _errorPanel;
	private StackLayout _stackLayout;
	/**
	 * Read-only box that receives the wizard's description and extra info when the request failed.
	 */
	private StyledText _textBox;
	private Label done_l1;
	private Label l1;

	public SupportFinishedPage() {
		super("finish");
		setTitle(TextFactory.getText("Support_Request"));
        setDescription(TextFactory.getText("Support_Request"));
        setMessage(TextFactory.getText("Support_Request"));
		// Incomplete from the start, and setVisible resets it to incomplete every time the page is
		// shown.
		setPageComplete(false);
	}
	
	@Override
	public boolean isCurrentPage() {
		return super.isCurrentPage();
	}
	
	@Override
	public void createControl(Composite parent) {
        // create the composite to hold the widgets
        _body = new Composite(parent, SWT.NONE);
        _stackLayout = new StackLayout();
        _body.setLayout(_stackLayout);
		_panel = new Composite(_body, SWT.NONE);
		CenterLayout layout = new CenterLayout();
		_panel.setLayout(layout);
		// The cast requires this page to belong to a SupportWizard, which also supplies the help
		// context.
		Workbench.getInstance().getHelpSystem().setHelp(_panel, ((SupportWizard) getWizard()).getHelpContext());
		Composite message_lines = new Composite(_panel, SWT.NONE);
		message_lines.setLayout(new FillLayout(SWT.VERTICAL));
		done_l1 = new Label(message_lines, SWT.CENTER);
		done_l1.setText(TextFactory.getText("SupportFinishedPage.line1"));
		// The success panel is the default top control until setVisible chooses a panel.
		_stackLayout.topControl = _panel;

        setControl(_body);

        // error page widgets
        _errorPanel = new Composite(_body, SWT.NONE);
        _errorPanel.setLayout(new GridLayout(1,false));
		Workbench.getInstance().getHelpSystem().setHelp(_errorPanel, ((SupportWizard) getWizard()).getHelpContext());
		Composite error_message = new Composite(_errorPanel, SWT.NONE);
	    error_message.setLayout(new FillLayout(SWT.VERTICAL));	    
	    l1 = new Label(error_message, SWT.CENTER);
	    l1.setText(TextFactory.getText("SupportFinishedPage.message1"));
	    Label l2 = new Label(error_message, SWT.CENTER);
	    l2.setText(TextFactory.getText("SupportFinishedPage.message2"));
	    Label l3 = new Label(error_message, SWT.CENTER);
	    l3.setText(TextFactory.getText("SupportFinishedPage.message3"));
	    // An empty label leaves a blank row between the messages and the text box caption in the
	    // one-column grid.
	    Label spacer = new Label(_errorPanel, SWT.NONE);
	    spacer.setText("");
	    Label textLabel = new Label(_errorPanel, SWT.NONE);
	    textLabel.setText(TextFactory.getText("SupportFinishedPage.field.text"));
	    // FILL_BOTH with both grab flags lets the text box take the space left in the error panel.
	    GridData gd = new GridData(GridData.FILL_BOTH);
	    gd.grabExcessHorizontalSpace = true;
	    gd.grabExcessVerticalSpace = true;
	    gd.horizontalSpan = 1;
	    gd.verticalSpan = 10;
    	_textBox = new StyledText(_errorPanel, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        // The box is not editable but stays enabled, so its text can still be scrolled and
        // selected.
        _textBox.setEditable(false);
        _textBox.setEnabled(true);
        _textBox.setLayoutData(gd);
		
	}
	
	@Override
	public IWizardPage getPreviousPage() {
		// Returning null disables Back, so the request pages can't be revisited from here.
		return null;
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The panel is chosen again on each show, so it follows the wizard's _success value at
		// that moment.
		if (visible) {
			SupportWizard wiz = (SupportWizard) getWizard();
			setPageComplete(false);
			if (wiz._success) {
				_stackLayout.topControl = _panel;
		    	setDescription(TextFactory.getText("SupportFinishedPage.success.message"));
		    	// Changing topControl has no effect on screen until the parent is laid out again.
		    	_body.layout();
				done_l1.forceFocus();
			} else {
				setDescription(TextFactory.getText("SupportFinishedPage.error.message"));
				// The description and extra info are joined with the platform line separator.
				_textBox.setText(wiz._desc + System.getProperty("line.separator") + wiz._miscInfo);
				_stackLayout.topControl = _errorPanel;
		    	_body.layout();
				l1.forceFocus();
			}
		}	
	}
	
}
