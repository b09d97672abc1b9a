/*
 * Shows a modal JFace dialog that asks for a password below a wrapped message and a help link. The
 * title and message are fixed when the dialog is built. The typed text is copied only when OK is
 * pressed, so getPassword returns the empty string after a cancel.
 */
package com.dalvinia.swt;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.HelpUtils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PasswordDialog extends Dialog {
  private static final int RESET_ID = 22;

  private String strMessage = "default"; 
  private Text passwordField;
  
  private String _strPassword = "";
  private String _strDialogTitle = "";
  
  
  public PasswordDialog(Shell parentShell, String strDialogTitle, String strText) {
    super(parentShell);
    _strDialogTitle = strDialogTitle;
    strMessage = strText;
    
    // open() blocks until the dialog closes, so callers can read getPassword right after it
    // returns.
    setBlockOnOpen(true);
  }

  protected void configureShell(Shell shell) {
    super.configureShell(shell);

    shell.setText(_strDialogTitle);
  }

  protected Control createDialogArea(Composite parent) {
    Composite comp = (Composite) super.createDialogArea(parent);

    // The cast relies on the GridLayout that the base Dialog puts on its dialog area.
    GridLayout layout = (GridLayout) comp.getLayout();
    layout.numColumns = 2;
    layout.marginTop = 0;
    layout.marginBottom = 10;
    layout.marginLeft = 10;
    layout.marginRight = 10;
    layout.verticalSpacing = 10;

    Label strExplanation = new Label(comp, SWT.WRAP);
    strExplanation.setText(strMessage);

    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 2;
    // A fixed width hint makes the SWT.WRAP label break long messages instead of widening the
    // dialog.
    data.widthHint = 400;
    strExplanation.setLayoutData(data);

    Link help_link = new Link(comp, SWT.SINGLE);
    help_link.setText("<a>" + TextFactory.getText("Learn_more...") + "</a>");
    help_link.setCursor(new org.eclipse.swt.graphics.Cursor(
        parent.getDisplay(), org.eclipse.swt.SWT.CURSOR_HAND));
    help_link.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        HelpUtils.showHelp(2);
      }
    });
    
    // create the desired number of empty labels for visual alignment
    new Label(comp, SWT.NONE); // blank label
    // With two columns, the message spans row one and the link fills the left cell of row two. The
    // first blank fills the right cell of row two, and the other two blanks form an empty spacer
    // row above the password row.
    new Label(comp, SWT.NONE); // blank label
    new Label(comp, SWT.NONE); // blank label

    Label passwordLabel = new Label(comp, SWT.LEFT);
    passwordLabel
        .setText(TextFactory.getText("OSXPasswordDialog.password"));
    
    passwordField = new Text(comp, SWT.SINGLE | SWT.LEFT | SWT.BORDER | SWT.PASSWORD);
    
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.verticalIndent = 0;
    data.horizontalSpan = 1;
    passwordField.setLayoutData(data);
    
    return comp;
  }

  public String getPassword() {
	  return _strPassword;
  }
  
  protected void okPressed() {
	// The text is copied before super.okPressed closes the dialog and disposes the field.
	_strPassword = passwordField.getText();
  
    super.okPressed();
  }
  
  protected void createButtonsForButtonBar(Composite parent) {
    super.createButtonsForButtonBar(parent);
  }
  
  protected void buttonPressed(int buttonId) {
    // A button with this id clears the field and keeps the dialog open; all other buttons get the
    // default handling.
    if (buttonId == RESET_ID) {
    	passwordField.setText("");
    } else {
      super.buttonPressed(buttonId);
    }
  }
  

}
