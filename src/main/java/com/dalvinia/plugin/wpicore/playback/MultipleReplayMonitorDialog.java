/*
 * Shows live progress of a batch replay driven by a MultipleReplayController. The dialog registers
 * itself as the controller's listener in its constructor, and the controller's callbacks update
 * labels for the current test case, "completed of total" progress and failure count. Callbacks
 * route label and button changes through AsyncUpdater rather than touching widgets directly. The
 * OK button stays disabled until the finish callback arrives. Cancel asks the controller to stop,
 * and the dialog then closes itself on finish instead of showing results.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.MultipleReplayController;
import com.dalvinia.analyzer.replay.MultipleReplayListener;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.plugin.wpicore.verification.ReplayStatusCheck;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MultipleReplayMonitorDialog extends TitleAreaDialog
  implements MultipleReplayListener
{
  /**
   * Display texts are kept in fields so that labels built in createDialogArea show whatever a
   * callback stored before the widgets existed; the padded defaults give the labels an initial
   * width.
   */
  private String _testcase_display = "          ";
  private String _progress_display = "??? of NNN  ";
  private int _total;
  private int _failures;
  /**
   * Set by cancelPressed and read in multipleReplayFinished to choose between closing the dialog
   * and showing final results.
   */
  private boolean _cancelled = false;
  private MultipleReplayController _controller;

  private Label _replay_testcase;
  private Label _replay_progress;
  private Label _testcases_failed;

  public MultipleReplayMonitorDialog( Shell parentShell, MultipleReplayController controller )
  {
    super( parentShell );
    _controller = controller;
    // Registering here means callbacks can arrive before createDialogArea has built the labels;
    // the display fields above keep the latest text for that case.
    _controller.addMultipleReplayListener(this);
  }

  protected Control createContents( Composite parent )
  {
    Control contents = super.createContents( parent );
    setTitle( TextFactory.getText( "MultipleReplayMonitor.title" ) );
    // A non-null test suite size limit switches the header to a warning that names the limit.
    Integer sizeLimit = PrivilegeManager.getInstance().getFunctionalTestPrivileges().getTestSuiteSizeLimit();
    if(sizeLimit == null)
    	setMessage( TextFactory.getText( "MultipleReplayMonitor.prompt" ), IMessageProvider.INFORMATION );
    else
    	setMessage( TextFactory.getText( "MultipleReplayMonitor.limited_prompt", new Object[] { sizeLimit } ), IMessageProvider.WARNING );
    
    // getButton returns the button only after super.createContents has built the button bar, so
    // this must come after that call.
    Button ok_button = getButton( IDialogConstants.OK_ID );
    ok_button.setEnabled( false );
    return contents;
  }

  protected Control createDialogArea( Composite parent )
  {
    Composite composite = (Composite) super.createDialogArea( parent );
    Composite body = new Composite( composite, SWT.NONE );
    body.setLayout( new GridLayout( 2, false ) );

    Label l = new Label( body, SWT.NONE );
    l.setText( TextFactory.getText( "MultipleReplayMonitor.label.testcase" ) );
    _replay_testcase = new Label( body, SWT.NONE );
    _replay_testcase.setText( _testcase_display );
    GridData layout_data = new GridData( GridData.FILL_HORIZONTAL );
    layout_data.widthHint = 250;
    _replay_testcase.setLayoutData( layout_data );

    l = new Label( body, SWT.NONE );
    l.setText( TextFactory.getText( "MultipleReplayMonitor.label.progress" ) );
    _replay_progress = new Label( body, SWT.NONE );
    _replay_progress.setText( _progress_display );
    layout_data = new GridData( GridData.FILL_HORIZONTAL );
    _replay_progress.setLayoutData( layout_data );

    l = new Label( body, SWT.NONE );
    l.setText( TextFactory.getText( "MultipleReplayMonitor.label.failures" ) );
    _testcases_failed = new Label( body, SWT.NONE );
    _testcases_failed.setText( Integer.toString( _failures ) );
    layout_data = new GridData( GridData.FILL_HORIZONTAL );
    _testcases_failed.setLayoutData( layout_data );
        
    return composite;
  }

  /**
   * Does not call super, so pressing Cancel leaves the dialog open; it only flags the cancellation
   * and asks the controller to stop, and multipleReplayFinished closes the dialog later.
   */
  protected void cancelPressed()
  {
    _cancelled = true;
    _controller.cancel();
  }

  public void multipleReplayStarted( int items_total )
  {
    _progress_display = "0 of " + items_total;
    AsyncUpdater.getInstance().updateLabel( _replay_progress, _progress_display );
    _total = items_total;
  }

  public void multipleReplayFinished( int items_completed, boolean aborted,
    Exception exception )
  {
    // Removed first so no further callbacks reach this dialog once the run has ended.
    _controller.removeMultipleReplayListener(this);
    // After a user cancel the final counts are not shown; the dialog is simply closed.
    if (_cancelled)
    {
      AsyncUpdater.getInstance().closeDialog(this);
      return;
    }
    AsyncUpdater.getInstance().updateLabel( _replay_testcase, "" );
    AsyncUpdater.getInstance().updateLabel( _replay_progress,  items_completed + " of " + _total );
    AsyncUpdater.getInstance().updateLabel( _testcases_failed, Integer.toString( _failures ) );
    // Finishing enables OK and disables Cancel, so the user dismisses the dialog with OK after
    // reading the final counts.
    Button ok_button = getButton( IDialogConstants.OK_ID );
    AsyncUpdater.getInstance().updateEnabledState( ok_button, true );
    Button cancel_button = getButton( IDialogConstants.CANCEL_ID );
    AsyncUpdater.getInstance().updateEnabledState( cancel_button, false );
    // Only a ReplayValidationFailure is passed to ReplayStatusCheck; other exceptions, and a null
    // exception, are not reported here.
    if (exception instanceof ReplayValidationFailure)
    {
      ReplayStatusCheck.handleError( (ReplayValidationFailure) exception );
    }
  }

  public void multipleReplayProgressStart( String name )
  {
    _testcase_display = name;
    AsyncUpdater.getInstance().updateLabel( _replay_testcase, _testcase_display );
  }

  public void multipleReplayProgressFinish( int completed, int total, int failures )
  {
    // Each call replaces the stored counts rather than adding to them; for example, completed 3,
    // total 10 and failures 1 show "3 of 10" and "1". _total is kept so the finish callback
    // reports against the latest total.
    _failures = failures;
    AsyncUpdater.getInstance().updateLabel( _testcases_failed, Integer.toString( _failures ) );
    AsyncUpdater.getInstance().updateLabel( _replay_progress, completed + " of " + total );
    _total = total;
  }

}
