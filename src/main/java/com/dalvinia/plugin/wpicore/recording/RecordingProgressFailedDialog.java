/*
 * Asks the user how to proceed after an unhealthy recording with no pages, through a three-choice
 * dialog, and turns the choice into a boolean for the caller. false means the caller abandons the
 * testcase, while true means the recording is kept and concluded.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.product.MultipleChoiceDialog;
import com.dalvinia.plugin.wpicore.support.SupportWizard;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.ui.PlatformUI;

/**
 * Tells the user that the recording failed and offers to retry, request support, or continue.
 */
public class RecordingProgressFailedDialog{
   private final Browser _browser;
   private final ITestcase _testcase;
   private final Repository _repository;
   public RecordingProgressFailedDialog(final Browser browser, final ITestcase testcase, Repository repository){
      _browser = browser;
      _testcase = testcase;
      _repository = repository;
   }
   /**
    *
    * @return true if recording can continue, false if should be aborted.
    */
   public boolean open(){
      // The result indexes follow the button order: 0 retries with a different browser, 1 requests
      // support, and 2 says the recording worked.
      int result = new MultipleChoiceDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
         TextFactory.getText("RecordingProgressFailedDialog.title"), 
         TextFactory.getText("RecordingProgressFailedDialog.content"), 
         TextFactory.getText("RecordingProgressFailedDialog.try_again_with_a_different_browser"),
         TextFactory.getText("RecordingProgressFailedDialog.request_support"),
         TextFactory.getText("RecordingProgressFailedDialog.the_recording_worked_correctly")).open();
      switch( result){
         case 0:
            // The restart is posted with asyncExec, so it runs only after this method returns
            // false and the caller has removed the abandoned testcase.
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
               public void run(){
                  new RecordingStarter().startRecording(true, _repository);
               }
            });
            return false;
         case 1:
            // Support
            SupportWizard.launchWizard(
                PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                TextFactory.getText("RecordingProgressFailedDialog.recording_failed_support_title", _browser.getName(),_browser.getVersion()),
                TextFactory.getText("RecordingProgressFailedDialog.recording_failed_support_description"),
                _testcase);
            // The support and "worked" choices both reach the usage log and return true. Any other
            // result returns true without logging.
            break;
         case 2:
            // The recording 'worked fine'
            break;
         default:
            return true;
      }
      UsageLoggingManager.getInstance().getSessionLog().addListItem("failed-proxy-hit-but-user-says-its-working", _browser.getClass().toString());
      return true;
   }

}
