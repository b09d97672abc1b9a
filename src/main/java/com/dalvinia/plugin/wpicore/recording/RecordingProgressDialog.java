/*
 * Shows a small borderless, always-on-top window while a recording runs, with a record indicator,
 * stop and new-page buttons and a status line. Each constructor picks one of two polling
 * runnables, one for proxy-based recording and one for real-browser recording, and builds the
 * shell. open() then schedules the first poll on the display timer. Each poll reschedules itself
 * while the recorder reports it is recording, and reads the connection monitor to drive the
 * indicator and status text. On the first poll that finds recording ended, it closes the shell
 * and, depending on health flags and page count, runs concludeRecording or the failure dialog. The
 * window position is saved in SystemProperties while dragging and restored on the next creation.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.trainer.recorder.RecordingHealth;
import com.webperfcenter.trainer.recorder.iConnectionMonitor;
import com.webperfcenter.trainer.recorder.iRecorder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.wizards.configurator.OpenConfigurationWizardAction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

public class RecordingProgressDialog {
   /**
    * The proxy poll dereferences both intercepts on every tick, so neither may be null with this
    * constructor.
    */
   public RecordingProgressDialog(iRecorder r, Browser browser, UrlIntercept proxy_confirmation_url, UrlIntercept browser_confirmation_url){
      _recorder = r;
      _timer_call = new VirtualRecordingTimer();
      _proxy_confirmation_url = proxy_confirmation_url;
      _browser_confirmation_url = browser_confirmation_url;
      _browser = browser;
      _monitor = r.getMonitor();
      // With the flags pre-set, the end-of-recording logging takes the successful-proxy-hit
      // branch, and the second intercept's first hit no longer dims the indicator.
      if( _browser.getPath() == null) {
         // Without a browser path, mark the proxy check as passed
         Recorder.getInstance().getRecordingHealthInfo().getHealthFlags().add(RecordingHealth.Flags.BROWSER_REQUESTED_PROXY_CHECK_PAGE);
         Recorder.getInstance().getRecordingHealthInfo().getHealthFlags().add(RecordingHealth.Flags.BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE);
      }
      // The repository is taken from the same recorder as the testcase, so concludeRecording
      // checks membership in the repository that owns it.
      _testcase = Recorder.getInstance().getCurrentTestcase();
      _repository = Recorder.getInstance().getRepository();
      if( _testcase == null ){
         // A real browser recording
         _testcase = RealBrowserRecorder.getInstance().getTestcase();
         _repository = RealBrowserRecorder.getInstance().getRepository();
      }
      createShell();
   }
   /**
    * Constructor for real browser recording
    * @param r
    * @param browser
    */
   public RecordingProgressDialog(iRecorder r, Browser browser){
      _recorder = r;
      _timer_call = new RealBrowserRecordingTimer();
      _monitor = r.getMonitor();
      _proxy_confirmation_url = null;
      _browser_confirmation_url = null;
      _browser = browser;
      _testcase = Recorder.getInstance().getCurrentTestcase();
      _repository = Recorder.getInstance().getRepository();
      if( _testcase == null ){
         // A real browser recording
         _testcase = RealBrowserRecorder.getInstance().getTestcase();
         _repository = RealBrowserRecorder.getInstance().getRepository();
      }
      createShell();
   }
   private void createShell(){
      // With no trim there is no title bar to drag, so moving the window relies on the listeners
      // added by addShellDragListener.
      _shell = new Shell(SWT.NO_TRIM | SWT.ON_TOP);
      Composite parent = new Composite(_shell, SWT.NONE);
      createContents(parent);
      parent.pack();
      _shell.pack();

      _shell.setLocation(getStartingPoint());  // Calling Pack truncates the controls, then resizes the shell. For this reason, you have to position the form after the pack() call.
      addShellDragListener(parent);
   }
   /**
    * Only the saved top-left point is tested against each monitor, so a point just inside an edge
    * is kept even if most of the shell lies off-screen. Otherwise the packed shell is centred on
    * the primary monitor. For example, with bounds 0,0,1920x1080 and a 300x100 shell, the result
    * is (960-150, 540-50) = (810, 490).
    */
   private Point getStartingPoint(){
      Point p = new Point(SystemProperties.getInstance().getRecordingProgressDialogPositionX(), SystemProperties.getInstance().getRecordingProgressDialogPositionY());
      boolean ok = false;
      for( Monitor m : _shell.getDisplay().getMonitors() ){
         if( m.getBounds().contains(p)){
            ok = true;
         }
      }
      if( !ok ){
         Rectangle r = _shell.getDisplay().getPrimaryMonitor().getBounds();
         p = new Point(r.x + (r.width/2), r.y + (r.height/2));
         p.x -= _shell.getSize().x/2;
         p.y -= _shell.getSize().y/2;

      }
      return p;
   }
   /**
    * Each call makes its own listener, so each control keeps its own press offset. MouseDown
    * stores where button 1 was pressed inside the control. MouseMove with button 1 held maps the
    * pointer through the shell and subtracts that offset. The result is that the shell moves by
    * the pointer's travel since the press.
    */
   private static void addShellDragListener(final Control c){
       Listener listener = new Listener() {
           int startX, startY;

           public void handleEvent(Event e) {
               if (e.type == SWT.MouseDown && e.button == 1) {
                   startX = e.x;
                   startY = e.y;
               }
               if (e.type == SWT.MouseMove && (e.stateMask & SWT.BUTTON1) != 0) {
                   Point p = c.getShell().toDisplay(e.x, e.y);
                   p.x -= startX;
                   p.y -= startY;
                   c.getShell().setLocation(p);
                   // The position is saved on every move step, so the next dialog opens where this
                   // one was last dragged.
                   SystemProperties.getInstance().setRecordingProgressDialogPosition(p.x, p.y);
               }
           }
       };
       c.addListener(SWT.MouseDown, listener);
       c.addListener(SWT.MouseMove, listener);
   }
   /**
    * The outer grid has three columns, with the title spanning all three above the button area.
    * The button area uses three equal columns: the indicator, stop and new-page toolbars fill the
    * first row, and the status, "Stop" and "New Page" labels fill the second. Each caption
    * therefore sits under its button.
    */
   private void createContents(Composite parent) {
      
      Composite container = new Composite(parent, SWT.BORDER);
      GridLayout layout = new GridLayout(3, false);      
      container.setLayout(layout);      
      
      // The red parent shows through these margins as a thin frame around the bordered container:
      // 4 pixels on the left, 2 on the right and 1 at top and bottom.
      final int MARGINS = 1;
      layout.marginWidth = MARGINS; 
      layout.horizontalSpacing = MARGINS;
      layout.marginBottom = MARGINS;
      layout.marginTop = MARGINS;
      layout.marginLeft = MARGINS * 4;
      layout.marginRight = MARGINS * 2;
      
      parent.setLayout(layout);
      parent.setBackground(ColorCache.RED);
      Label l = new Label(container, SWT.NONE);
      l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 3, 1));
      l.setText(TextFactory.getText("RecordingProgressDialog.recording_in_progress"));
      l.setAlignment(SWT.CENTER);
      
      // Labels take mouse events over the area they cover, so the title and status labels get
      // their own drag listeners to keep the whole window draggable.
      addShellDragListener(l);
      
      
      
      Composite buttonContainer = new Composite(container,SWT.NONE);
      GridLayout buttonLayout = new GridLayout(3, true); // Divide space into 3
      buttonLayout.marginWidth = 0;
      buttonContainer.setLayout(buttonLayout);
      buttonContainer.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
      ToolBar toolbar1 = new ToolBar(buttonContainer, SWT.FLAT | SWT.HORIZONTAL);
      
      toolbar1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
      // The indicator starts dim. setLit swaps between the dim and glow images as the monitor
      // reports traffic.
      _record_status = new ToolItem(toolbar1, SWT.PUSH);
         _record_status.setImage(WPImageCache.getInstance().getImage("record-huge-dim.png"));
         
         ToolBar stop_toolbar = new ToolBar(buttonContainer, SWT.FLAT | SWT.HORIZONTAL);
         stop_toolbar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
         ToolItem stop = new ToolItem(stop_toolbar, SWT.PUSH);
         stop.setImage(WPImageCache.getInstance().getImage("stop-huge.png"));
         // This only calls StopAction.doStop(). The shell is closed by the next poll once the
         // recorder no longer reports recording.
         stop.addListener(SWT.Selection, e-> StopAction.doStop());
         
         ToolBar newpage_toolbar = new ToolBar(buttonContainer, SWT.FLAT | SWT.HORIZONTAL);
         newpage_toolbar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
         ToolItem newpage = new ToolItem(newpage_toolbar, SWT.PUSH);
         newpage.setImage(WPImageCache.getInstance().getImage("force-new-page-huge.png"));
         newpage.addListener(SWT.Selection, e-> new StartPageAction(48).run());
         
         _status = new Label(buttonContainer, SWT.NONE);
      
         _status.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,true,false));
         _status.setText(TextFactory.getText("RecordingProgressDialog.waiting_for_browser"));
         _status.setAlignment(SWT.CENTER);
         addShellDragListener(_status);
         
         Label stop_label = new Label(buttonContainer, SWT.NONE);
         stop_label.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,true,false));
         stop_label.setText(TextFactory.getText("Stop"));
         stop_label.setAlignment(SWT.CENTER);
         
         Label newPage_label = new Label(buttonContainer, SWT.NONE);
         newPage_label.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false));
         newPage_label.setText("New Page");
         newPage_label.setAlignment(SWT.CENTER);
   }  
   

   
   /**
    * SWT requires timerExec to be called on the display thread. Each poll reschedules itself only
    * while recording, so the chain ends after the run that sees recording has stopped.
    */
   public void open(){
      _shell.open();
      _shell.getDisplay().timerExec(POLL_RATE_MILLISECONDS, _timer_call);
   }
   /**
    * The image swap is posted with asyncExec and checks for disposal, because the final poll
    * closes the shell before it updates the indicator. Swapping only on a change avoids resetting
    * the image on every 10 ms tick.
    */
   private void setLit(boolean lit){
      // Even if no change, still, register 'activity (don't time out)'
      if( lit ) Recorder.getInstance().getRecordingHealthInfo().getHealthFlags().add(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED);
      if( lit == _lit) return;
      _lit = lit;
      if( lit)
         Display.getDefault().asyncExec(()-> { if (!_record_status.isDisposed()) _record_status.setImage(WPImageCache.getInstance().getImage("record-huge-glow.png")); });
      else
         Display.getDefault().asyncExec(()-> { if (!_record_status.isDisposed()) _record_status.setImage(WPImageCache.getInstance().getImage("record-huge-dim.png")); });
   }
   /**
    * The configuration wizard opens only when the testcase is an HTTPTestCase found in either of
    * the repository's lists. A testcase removed from the repository, or missing from both lists,
    * ends the recording with no dialog. The wizard blocks until closed, so this poll run does not
    * return before then.
    */
   private void concludeRecording(){
      System.out.println("DEBUG RecordingProgressDialog.concludeRecording: Called with _testcase=" + _testcase + ", _repository=" + _repository);
      if( _testcase != null){
         // Did old repository at least know about this testcase?
         boolean showdialogs = _repository != null && ((_repository.getTestcaseList().contains(_testcase)) || ((_repository.getBrowserTestcaseList().contains(_testcase))));
         System.out.println("DEBUG RecordingProgressDialog.concludeRecording: showdialogs=" + showdialogs);
         if( showdialogs) {
            if( _testcase instanceof HTTPTestCase){
               System.out.println("DEBUG RecordingProgressDialog.concludeRecording: Opening configuration wizard for HTTPTestCase");
               IShellProvider sheller = PlatformUI.getWorkbench().getModalDialogShellProvider();
               Dialog configure_dialog = OpenConfigurationWizardAction.createWizard(new TestcaseSelection((HTTPTestCase)_testcase, _repository, null), sheller);
               configure_dialog.setBlockOnOpen(true);
               configure_dialog.open(); // Will block until done with configure testcase
               System.out.println("DEBUG RecordingProgressDialog.concludeRecording: Configuration wizard closed");
            }else {
               System.out.println("DEBUG RecordingProgressDialog.concludeRecording: _testcase is not HTTPTestCase, it's " + _testcase.getClass().getName());
            }
         }
      }
   }
   private boolean _lit = true;
   private ITestcase _testcase;
   private Repository _repository;
   private Browser _browser;
   private Shell _shell;
   private Label _status;
   private ToolItem _record_status;
   private iConnectionMonitor _monitor;
   private iRecorder _recorder;
   private Runnable _timer_call;
   private final UrlIntercept _proxy_confirmation_url;
   private final UrlIntercept _browser_confirmation_url;
   /**
    * On the run that finds recording stopped, the body after the if/else still runs once. That is
    * why the status update checks for disposal.
    */
   private class VirtualRecordingTimer implements Runnable{
      public void run(){
         if( _recorder.getRecording()){
            _shell.getDisplay().timerExec(POLL_RATE_MILLISECONDS, _timer_call);
         }else {
            System.out.println("DEBUG RecordingProgressDialog.VirtualRecordingTimer: Recording stopped, closing shell");
            _shell.close();
            // Usage logging follows the flags. For example, with
            // BROWSER_REQUESTED_PROXY_CHECK_PAGE set but not the linked-resource flag, the run
            // logs "failed-proxy-hit" and then "failed-proxy-hit-all-but-first-hit-successful". If
            // the linked-resource flag is set, the success entry is logged, plus a second entry
            // when no traffic was recorded.
            if( _recorder.getRecordingHealthInfo().getHealthFlags().contains(RecordingHealth.Flags.BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE)) {
               UsageLoggingManager.getInstance().getSessionLog().addListItem("successful-proxy-hit", _browser.getClass().toString());
               if( !Recorder.getInstance().getRecordingHealthInfo().getHealthFlags().contains(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED) ){
                  UsageLoggingManager.getInstance().getSessionLog().addListItem("successful-proxy-hit-but-no-observed-traffic", _browser.getClass().toString());
               }
            }else {
               UsageLoggingManager.getInstance().getSessionLog().addListItem("failed-proxy-hit", _browser.getClass().toString());
               if( _recorder.getRecordingHealthInfo().getHealthFlags().contains(RecordingHealth.Flags.BROWSER_REQUESTED_PROXY_CHECK_PAGE)){
                  UsageLoggingManager.getInstance().getSessionLog().addListItem("failed-proxy-hit-all-but-first-hit-successful", _browser.getClass().toString());
               }else if( _recorder.getRecordingHealthInfo().getHealthFlags().contains(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED)){
                  UsageLoggingManager.getInstance().getSessionLog().addListItem("failed-proxy-hit-but-observed-traffic", _browser.getClass().toString());
               }
            }
            System.out.println("DEBUG RecordingProgressDialog.VirtualRecordingTimer: recordingWasHealthy=" + _recorder.getRecordingHealthInfo().recordingWasHealthy());
            System.out.println("DEBUG RecordingProgressDialog.VirtualRecordingTimer: _testcase.getNumberPages()=" + (_testcase != null ? _testcase.getNumberPages() : "null"));
            // An unhealthy recording with zero pages asks the user. A true answer concludes, and a
            // false answer removes the testcase from the repository. An unhealthy recording with
            // pages or a null testcase, and any healthy recording, goes straight to
            // concludeRecording.
            if( !_recorder.getRecordingHealthInfo().recordingWasHealthy() ){
               if( _testcase != null && _testcase.getNumberPages() == 0 ){
                  System.out.println("DEBUG RecordingProgressDialog.VirtualRecordingTimer: No pages recorded, showing failed dialog");
                  if( new RecordingProgressFailedDialog(_browser, _testcase, _repository).open() ){
                     // User opted to give this a try even though things 'aren't working'. 
                     // So - give it a try.
                     concludeRecording();
                  }else {
                     // User gave up!
                     _repository.removeTestcase(_testcase); // Abandon
                  }
               }else {
                  // Recording wasn't healthy but pages > 0 - still call concludeRecording
                  System.out.println("DEBUG RecordingProgressDialog.VirtualRecordingTimer: Recording not healthy but pages > 0, still calling concludeRecording");
                  concludeRecording();
               }
            }else{
               // Recording was healthy
               System.out.println("DEBUG RecordingProgressDialog.VirtualRecordingTimer: Recording was healthy, calling concludeRecording");
               concludeRecording();
            }
         }
         // The flags are set once each intercept has been hit at least once. The linked-resource
         // flag is checked first, so the indicator is dimmed only on the tick that first sees that
         // hit.
         if( _proxy_confirmation_url.getUsageCount() > 0 ) {
            _recorder.getRecordingHealthInfo().getHealthFlags().add(RecordingHealth.Flags.BROWSER_REQUESTED_PROXY_CHECK_PAGE);
         }
         if( _browser_confirmation_url.getUsageCount() > 0 && !_recorder.getRecordingHealthInfo().getHealthFlags().contains(RecordingHealth.Flags.BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE)) {
            setLit(false);
            _recorder.getRecordingHealthInfo().getHealthFlags().add(RecordingHealth.Flags.BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE);
         }
         
         
         
         
         // For example, with a grouping timeout of 2000 ms and the last activity 1500 ms ago,
         // recent_activity is true and the indicator stays lit even if the monitor is not active.
         boolean recent_activity = (System.currentTimeMillis() - _monitor.lastActivity()) <  SystemProperties.getInstance().getActivityBasedGroupingTimeout();
         if( _monitor.isStalled() ){
            // While stalled, the indicator blinks. currentTimeMillis/250 changes parity every 250
            // ms, so at t=1000 (4, even) it is lit and at t=1250 (5, odd) it is dim, which is
            // about 25 polls per phase.
            setLit((System.currentTimeMillis() / 250) % 2 ==  0);
         }
         else
         if( _monitor.isActive() || (recent_activity)){
            setLit(true);
         }else if( _monitor.isIdle() ){
            setLit(false);
         }
         
         // The first matching case wins: sending only, receiving only, both (active), stalled,
         // idle with recent activity, and otherwise ready. The tooltip always shows what the
         // monitor is waiting on.
         if( !_status.isDisposed()){
            if( _monitor.isSending() && !_monitor.isReceiving()){
               _status.setText(TextFactory.getText("RecordingProgressDialog.sending"));
            }else
            if( !_monitor.isSending() && _monitor.isReceiving()){
               _status.setText(TextFactory.getText("RecordingProgressDialog.receiving"));
            }else
            
            if( _monitor.isActive()){
               _status.setText(TextFactory.getText("RecordingProgressDialog.sending_receiving"));
            }else
            if( _monitor.isStalled()){
               _status.setText(TextFactory.getText("RecordingProgressDialog.stalled"));
            }
            else
            if( _monitor.isIdle() && recent_activity ){
               _status.setText(TextFactory.getText("RecordingProgressDialog.no_activity"));
            }else{
               _status.setText(TextFactory.getText("RecordingProgressDialog.ready"));
            }
                        
            _status.setToolTipText(_monitor.waitingOn().toString());
         }
      }
   }
   /**
    * This poll skips the intercept checks and usage logging, and reads health from
    * Recorder.getInstance(). If the recording is unhealthy and the testcase is null or has pages,
    * it neither concludes nor asks the user.
    */
   private class RealBrowserRecordingTimer implements Runnable{
      public void run(){
         if( _recorder.getRecording()){
            _shell.getDisplay().timerExec(POLL_RATE_MILLISECONDS, _timer_call);
         }else {
            _shell.close();
            
            
            if( !Recorder.getInstance().getRecordingHealthInfo().recordingWasHealthy()){
               if( _testcase != null && _testcase.getNumberPages() == 0){
                  if( new RecordingProgressFailedDialog(_browser, _testcase, _repository).open() ){
                     // User opted to give this a try even though things 'aren't working'. 
                     // So - give it a try.
                     concludeRecording();
                  }else {
                     // User gave up!
                     _repository.removeTestcase(_testcase); // Abandon
                  }
               }
            }else {
               concludeRecording();
            }
         }
         if( !_status.isDisposed()){
            boolean recent_activity = (System.currentTimeMillis() - _monitor.lastActivity()) <  SystemProperties.getInstance().getActivityBasedGroupingTimeout();
            
            // A stalled state here dims the indicator rather than blinking it. An idle state with
            // recent activity leaves the indicator as it was.
            if( _monitor.isActive()){
               setLit(true);
               _status.setText(TextFactory.getText("RecordingProgressDialog.sending_receiving"));
            }else
            if( _monitor.isStalled()){
               _status.setText(TextFactory.getText("RecordingProgressDialog.stalled"));
               setLit(false); // Show that's its not active.
            }else
            if( _monitor.isIdle() && recent_activity ){
               _status.setText(TextFactory.getText("RecordingProgressDialog.no_activity"));
            }else{
               setLit(false);
               _status.setText(TextFactory.getText("RecordingProgressDialog.ready"));
            }
         }
      }
   }
   /**
    * Each tick is scheduled 10 ms after the previous run, so the real rate drops whenever a run
    * takes time. This includes the final run, which can block in the failure dialog or the
    * configuration wizard.
    */
   private static int POLL_RATE_MILLISECONDS = 10; // Run 100 times a second
}
