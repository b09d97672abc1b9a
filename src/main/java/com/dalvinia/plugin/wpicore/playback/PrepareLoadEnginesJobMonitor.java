/*
 * Shows a non-blocking progress dialog while a load-engine preparation job runs. The dialog is
 * opened from the job's aboutToRun callback and closed on the UI thread from its done callback.
 * Building the dialog area registers a listener on the job; its callbacks may arrive on job
 * threads and feed a status label, a connected-engine counter and two lists of error messages.
 * Counter and list changes only schedule one delayed UI-thread redraw, so a burst of events is
 * drawn together. Clicking a count in the problem line opens a scrollable popup of those errors
 * that keeps growing as new ones arrive, and closing the dialog detaches the listener.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.swt.SelfAdjustingScrolledComposite;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.CollectionListener;
import com.dalvinia.util.Duration;
import com.dalvinia.util.ManagedCollection;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog that monitors the status of a {@link PrepareLoadEnginesJob} and
 * informs the user of the result of every step.
 */
public class PrepareLoadEnginesJobMonitor extends WpiTitleAreaDialog {
    
    /**
     * Adds a watcher to the given PrepareLoadEnginesJob.
     *  
     * @param sheller
     * @param job
     */
    public static void monitor(final IShellProvider sheller, final PrepareLoadEnginesJob job) {
        // Passing no start scheduler means the skip-to-start button is never created.
        monitor(sheller, job, null);
    }
    
    /**
     * 
     * @param sheller
     * @param job
     * @param startscheduler optional scheduler (created by {@link StartLoadTestCommand}) for scheduling
     * a load test start; pass null if not applicable
     */
    public static void monitor(final IShellProvider sheller, final PrepareLoadEnginesJob job, final StartLoadTestCommand.JobScheduler startscheduler) {
        // Marking the job as not user-initiated keeps the platform from showing its own progress
        // dialog, so this monitor is the only one the user sees.
        job.setUser(false);
        job.addJobChangeListener(new JobChangeAdapter() {
            // Set on the UI thread in aboutToRun and cleared on the UI thread in done, so this
            // listener tracks at most one dialog at a time.
            PrepareLoadEnginesJobMonitor _monitor;

            @Override
            public void aboutToRun(IJobChangeEvent event) {
                // syncExec holds the job thread until open() has returned, so the dialog and its
                // job listener exist before the job's run begins.
                PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        _monitor = new PrepareLoadEnginesJobMonitor(sheller.getShell(), job, startscheduler);
                        // A blocking open would keep syncExec, and with it the job thread, waiting
                        // for the dialog's whole life.
                        _monitor.setBlockOnOpen(false);
                        _monitor.open();
                        
                    }
                });
            }
            
            @Override
            public void done(IJobChangeEvent event) {
                // done may be called off the UI thread; asyncExec moves the close there without
                // making the job thread wait for it.
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // The close may be deferred if a child popup cannot be moved to another
                        // parent.
                        _monitor.closeDialogWithChildren();
                        _monitor = null;
                    }
                });
            }
        });       
    }
    
    private PrepareLoadEnginesJobMonitor(Shell shell, PrepareLoadEnginesJob job, StartLoadTestCommand.JobScheduler startscheduler) {
        super(shell, "c.w.p.w.p.PrepareLoadEnginesJobMonitor");
        _job = job;
        _start_scheduler = startscheduler;
    }

    /**
     * Closes the dialog only once no child shell would be destroyed with it. Each live child is
     * moved to this dialog's parent shell if possible. The first child that cannot be moved gets a
     * dispose listener that retries this method, and the method returns without closing. Example:
     * an error popup that stays stuck keeps the dialog open until the popup is closed; the retry
     * then skips the disposed popup and reaches close().
     */
    void closeDialogWithChildren() {
        Shell shell = getShell();
        // Covers a dialog already hidden by the user or closed by an earlier retry, so repeated
        // calls do nothing.
        if (shell == null || shell.isDisposed()) {
            return;
        }
        
        for (Shell child : shell.getShells()) {
            if (child.isDisposed()) {
                continue;
            }
            if (child.isReparentable()) {
                // setParent returns false when the move fails; that child then takes the waiting
                // path below.
                boolean didreparent = child.setParent(shell.getParent());
                if (didreparent) {
                    continue;
                }
            }
            // a child that cannot be moved keeps this dialog open until it is disposed
            child.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    // The retry is posted rather than run inside the dispose event, so it sees the
                    // child as fully disposed.
                    e.display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            closeDialogWithChildren();            
                        }
                    });
                }
            });
            // One listener is enough, because its retry examines every remaining child again.
            return;
        }
        
        close();        
    }
    
    @Override
    protected Control createDialogAreaControl(Composite parent) {
        // Cleared so that the first event after the area is built can schedule an update.
        _message_update_scheduled.set(false);
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout(1, true));
        GridDataFactory gdf = GridDataFactory.fillDefaults().grab(true, false);
        
        Label summary_label = new Label(parent, SWT.NONE);
        gdf.applyTo(summary_label);
        _status_message = summary_label;
        
        gdf.applyTo(createProgressRow(parent));
        
        gdf.applyTo(createDetailedStatusRow(parent));
        
        // The labels are filled before the listener is registered, so they show the initial "None"
        // and zero counts instead of empty text.
        updateMessages(); //do this at this point to ensure that this is consistent
        // The listener captures the two status objects made above, so it must be created after
        // both rows exist.
        _listener = createListener(_engine_status, _problem_status);
        _job.addPrepareLoadEngineListener(_listener);
        return parent;
    }
    
    private Control createProgressRow(Composite parent) {
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout(2, false));
        // Indeterminate mode shows activity only; the listener receives no overall percentage to
        // display.
        _animation = new ProgressBar(parent, SWT.INDETERMINATE | SWT.HORIZONTAL);
        _animation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        _abort_button = new Button(parent, SWT.FLAT);
        _abort_button.setImage(WPImageCache.getInstance().getImage("halt.png"));
        _abort_button.setToolTipText(TextFactory.getText("Abort"));
        _abort_button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        _abort_button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                // This only requests cancellation; the dialog closes through the done callback
                // once the job actually ends.
                _job.cancel();
            }
        });
        return parent;
    }
    
    private Control createDetailedStatusRow(Composite parent) {
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout(2, true));
        _engine_status = new EngineStatus(parent); 
        _engine_status.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        _problem_status = new ProblemStatus(parent);
        _problem_status.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return parent;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Assumes the superclass gave the button bar GridData; grabbing the width and centering
        // places the buttons in the middle.
        GridData layoutdata = (GridData) parent.getLayoutData();
        layoutdata.grabExcessHorizontalSpace = true;
        layoutdata.horizontalAlignment = SWT.CENTER;
        
        
        // The button exists only when a scheduler was supplied, which the skip-to-start case in
        // buttonPressed depends on.
        if (_start_scheduler != null) {
            createButton(parent, BUTTON_ID_SKIP_TO_START, TextFactory.getText("PrepareLoadEnginesJobMonitor.skip_to_start_mnemonic"), false);
        }
        createButton(parent, BUTTON_ID_HIDE, TextFactory.getText("Hide_mnemonic"), false);
    }
       
    @Override
    protected void buttonPressed(int buttonId) {
        switch (buttonId) {
            case BUTTON_ID_SKIP_TO_START:
                // The force-start flag is set first, so it is already in place when the
                // cancellation takes effect.
                _start_scheduler.setForceStart();
                _job.cancel();
                break;
            case BUTTON_ID_HIDE:
                // Hiding closes only the dialog; the job keeps running, and done later finds no
                // shell and returns at once.
                close();
                break;
            default: 
                super.buttonPressed(buttonId);
        }
    }
  
    @Override
    protected void handleShellCloseEvent() {
        //do nothing
    }
    
    @Override
    public boolean close() {
        // Cleanup runs only if the superclass really closed. Nulling _status_message turns later
        // setStatusMessageAsync calls from job threads into no-ops, and removing the listener
        // stops further callbacks.
        boolean result = super.close();
        if (result) {
            _status_message = null;
            _animation = null;
            _engine_status = null;
            _problem_status = null;
            if (_listener != null) {
                _job.removePrepareLoadEngineListener(_listener);
                _listener = null;
            }
        }
        return result;
    }
    
    /**
     * The callbacks use the status objects passed in, not the fields, so they keep their
     * references after close() nulls the fields.
     */
    private PrepareLoadEngineJobListener createListener(final EngineStatus enginestatus, final ProblemStatus problemstatus) {
        return new PrepareLoadEngineJobListener() {
            @Override
            public ConcurrentStepProgressListener beginCloudLaunch(final String message, int n_accounts, final boolean canretry) {
                setStatusMessageAsync(message);
                // The cloud launch phase has no engine count to show, so the count label is hidden
                // until the connection phase.
                enginestatus.setVisibleAsync(false);
                return new ConcurrentStepProgressListener() {                
                    @Override
                    public void checkForCancellation() throws CancelledOperationException {
                    }

                    @Override
                    public void stepCompleted() {
                    }

                    @Override
                    public void stepFailed(Exception ex) {
                        // With canretry false every failure is filed as uncorrectable; with
                        // canretry true it is filed as rescheduled.
                        problemstatus.addError(ex, !canretry);
                    } 
                };
            }

            @Override
            public ConcurrentStepProgressListener beginEngineConnections(final String message, int n_engines, final boolean canretry) {
                setStatusMessageAsync(message);
                enginestatus.setVisibleAsync(true);
                // Counts reset at the start of each connection phase. Example: 4 engines show 0 of
                // 4, and each completed step adds one, up to 4 of 4 if all succeed.
                enginestatus.setTotalEngineCount(n_engines);
                enginestatus.setConnectedEngineCount(0);
                return new ConcurrentStepProgressListener() {                
                    @Override
                    public void checkForCancellation() throws CancelledOperationException {
                    }

                    @Override
                    public void stepCompleted() {
                        enginestatus.addEngine();
                    }

                    @Override
                    public void stepFailed(Exception ex) {
                        problemstatus.addError(ex, !canretry);
                    } 
                };
            }
            
        };
    }
    
    /**
     * The compareAndSet lets only the first change since the last run post a delayed update. Every
     * other change in that window just relies on it. Example: 30 engines connecting within the 20
     * ms delay share one redraw that shows the latest count.
     */
    void scheduleMessageUpdate() {
        Shell shell = getShell();
        // With no shell, before open or after close, the change is dropped without a redraw.
        if (shell == null) {
            return;
        }
        if (_message_update_scheduled.compareAndSet(false, true)) {
            AsyncUpdater.delayedExecIfNotDisposed(shell, MESSAGE_UPDATE_DELAY, new Runnable() {
                @Override
                public void run() {                
                    // Cleared before the labels are rewritten, so a change arriving during the
                    // rewrite posts a fresh update instead of being lost.
                    _message_update_scheduled.set(false);
                                    
                    updateMessages();
                }
            });
        }
    }
    
    void setStatusMessageAsync(String msg) {
        // The volatile field is read once into a local, because close() on the UI thread can null
        // it between the check and the use.
        Label lbl = _status_message;
        if (lbl != null) { 
            AsyncUpdater.getInstance().updateLabel(lbl, msg);
        }
    }

    /**
     * Must run on the UI thread, since both calls set widget text.
     */
    void updateMessages() {    
        _problem_status.updateMessage();
        _engine_status.updateMessage();
    }
    
    /**
     * Shows the connected and total engine counts in one label. The counts are written from job
     * threads and read on the UI thread, hence the volatile int and the AtomicInteger.
     */
    private class EngineStatus {
        EngineStatus(Composite comp) {
            _message_label = new Label(comp, SWT.NONE);
            // Hidden until a connection phase makes it visible.
            _message_label.setVisible(false);
        }
        
        public Control getControl() {
            return _message_label;
        }
        
        public void setTotalEngineCount(int tot_engines) {
            _total_engines = tot_engines;
            scheduleMessageUpdate();
        }
        
        public void setConnectedEngineCount(int connected_engines) {
            _engines_connected.set(connected_engines);
            scheduleMessageUpdate();
        }
        
        public void addEngine() {
            _engines_connected.incrementAndGet();
            scheduleMessageUpdate();
        }
        
        public void setVisibleAsync(boolean visible) {
            AsyncUpdater.getInstance().updateVisibility(_message_label, visible);
        }
        
        void updateMessage() {
            // The AtomicInteger is passed itself; being a Number, MessageFormat prints its current
            // value.
            String msg = _format.format(new Object[] {_engines_connected, _total_engines});
            msg = StringUtils.escapeStringForSwtWidget(msg);
            _message_label.setText(msg);
        }
        
        private volatile int _total_engines = 0;
        private final AtomicInteger _engines_connected = new AtomicInteger(0);
        private final Label _message_label;
        private final MessageFormat _format = new MessageFormat(TextFactory.getText("PrepareLoadEnginesJobMonitor.engine_status"));
        
    }
    
    /**
     * Keeps two lists of error messages, rescheduled and uncorrectable, and shows their sizes in a
     * Link whose nonzero counts can be clicked.
     */
    private class ProblemStatus {
        ProblemStatus(Composite comp) { 
            _message = new Link(comp, SWT.NONE);
            // Synchronized lists, because addError runs on job threads while the UI thread reads
            // sizes and takes copies.
            _rescheduled = new ManagedCollection<String>(Collections.synchronizedList(new LinkedList<String>()));
            _uncorrectable = new ManagedCollection<String>(Collections.synchronizedList(new LinkedList<String>()));
            
            _message.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ManagedCollection<String> mc;
                    Image img;
                    // e.text carries the clicked anchor's HREF, so these constants must match the
                    // ones toLink writes.
                    if (LINK_HREF_RESCHEDULED.equals(e.text)) {
                        mc = _rescheduled;
                        img = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK);
                    } else if (LINK_HREF_UNCORRECTABLE.equals(e.text)) {
                        mc = _uncorrectable;
                        img = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
                    } else {
                        return;
                    }
                    // Each click opens a new popup bound to the live list.
                    ErrorListDisplay disp = new ErrorListDisplay(_message, img, mc);
                    disp.open(_message);
                }
            });
        }
        
        public Control getControl() {
            return _message;
        }
        
        public void addError(Exception ex, boolean uncorrectable) {
            ManagedCollection<String> target = uncorrectable ? _uncorrectable : _rescheduled;
            target.add(ex.getLocalizedMessage());
            scheduleMessageUpdate();
        }
        
        void updateMessage() {
            int n_rescheduled = _rescheduled.getElements().size();
            int n_uncorrected = _uncorrectable.getElements().size();
            
            String msg;
            // No errors gives "None". Any rescheduled error shows both counts, and otherwise only
            // the uncorrectable count is shown. Example: 2 rescheduled and 0 uncorrectable gives a
            // link "2" and a plain "0".
            if ((n_rescheduled == 0) & (n_uncorrected == 0)) {
                msg = TextFactory.getText("None"); 
            } else if (n_rescheduled > 0) {
                msg = TextFactory.getText("PrepareLoadEnginesJobMonitor.problems_rescheduled_and_uncorrectable", 
                    toLink(LINK_HREF_RESCHEDULED, n_rescheduled), toLink(LINK_HREF_UNCORRECTABLE, n_uncorrected));
            } else {
                msg = TextFactory.getText("PrepareLoadEnginesJobMonitor.problems_uncorrectable", 
                    toLink(LINK_HREF_UNCORRECTABLE, n_uncorrected));
            }
                          
            _message.setText(TextFactory.getText("PrepareLoadEnginesJobMonitor.problem_prefix") + ' ' + msg);
        }
        
        private String toLink(String href, int n) {
            // A zero count stays plain text, so there is never an empty list to open.
            if (n == 0) {
                return "0";
            }
            // The integer format uses the default locale's grouping, for example 1234 becomes
            // "1,234" in English locales.
            return "<A HREF=\"" + href +  "\">" + NumberFormat.getIntegerInstance().format(n) + "</A>";
        }
        
        private final Link _message;
        private final ManagedCollection<String> _rescheduled;
        private final ManagedCollection<String> _uncorrectable;
    }
    
    /**
     * A popup that lists error messages, each next to an icon, in a two-column grid that scrolls
     * vertically. It starts from a copy of the list and then appends entries as the list reports
     * additions.
     */
    private static class ErrorListDisplay {
        private final Shell _shell;
        private final Composite _item_composite;
        private final ScrolledComposite _scroll_wrapper;
        private final Image _icon;

        ErrorListDisplay(Control ctrl, Image icon, ManagedCollection<String> error_list) {
            //one shell with a composite inside of it; entries are added to the composite
            _shell = new Shell(ctrl.getShell(), 268435536);
            _shell.setImage(WPImageCache.getInstance().getImage("logo16.png"));
            _shell.setLayout(new FillLayout());                        
            _scroll_wrapper = new SelfAdjustingScrolledComposite(_shell, SWT.V_SCROLL);
            _item_composite = new Composite(_scroll_wrapper, SWT.NONE);
            _item_composite.setLayout(new GridLayout(2, false));
            // The content width follows the viewport because of these expand flags and the minimum
            // size set in resetScrollWindow, so wrapped text scrolls only vertically.
            _scroll_wrapper.setContent(_item_composite);
            _scroll_wrapper.setExpandHorizontal(true);
            _scroll_wrapper.setExpandVertical(true);
            
            _scroll_wrapper.addControlListener(new ControlAdapter() {
                @Override
                public void controlResized(ControlEvent e) {
                    resetScrollWindow();
                }
            });
            
            _icon = icon;
            
            // Iterates over an array copy, so job threads adding to the list cannot change it
            // during the loop.
            for (String msg : error_list.getElements().toArray(StringUtils.EMPTY_STRING_ARRAY)) {
                addErrorEntry(msg);
            }
            
            // Additions may arrive on job threads, so each is passed to the UI thread; the
            // registration lasts until the shell is disposed.
            SwtUtils.registerListenerUntilDisposed(_shell, error_list, new CollectionListener<String>() {
                @Override
                public void elementAdded(final String element) {
                    addErrorEntryAsync(element);
                }
            });
        }
        
        /**
         * opens the display on the given control
         * @param ctrl
         */
        public void open(Control ctrl) {
            //pick a good location
            Point size = _shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            // The shell is centered over the link in display coordinates, then kept inside the
            // screen that contains the link.
            Rectangle ctrl_coords = SwtUtils.toDisplayBounds(ctrl);
            Rectangle shell_bounds = SwtUtils.centerOn(size, ctrl_coords);
            Rectangle monitor_bounds = SwtUtils.getBestScreenBounds(ctrl.getDisplay(), ctrl_coords);
            SwtUtils.constrainToBounds(shell_bounds, monitor_bounds);                       
            _shell.setBounds(shell_bounds);
            _shell.open();
        }
        
        void addErrorEntryAsync(final String message) {
            AsyncUpdater.asyncIfNotDisposed(_shell, new Runnable() {
                @Override
                public void run() {
                   // The minimum size is recomputed and the shell laid out again, so the new row
                   // is shown and the scroll range covers it.
                   addErrorEntry(message);
                   resetScrollWindow();
                   _shell.layout(true, true);
                }               
            });
        }
        
        void resetScrollWindow() {
            //keeps the scroller on the left
            Rectangle area = _scroll_wrapper.getClientArea();
            // Width is fixed to the viewport and height computed for it. Example: a 300-pixel-wide
            // area wraps long messages at 300 and grows the height to fit.
            Point clientsize = _item_composite.computeSize(area.width, SWT.DEFAULT);
            _scroll_wrapper.setMinSize(clientsize);
        }       
        
        void addErrorEntry(String message) {
            Label lblicon = new Label(_item_composite, SWT.NONE);
            lblicon.setImage(_icon);
            lblicon.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
            // WRAP together with a filling, grabbing column lets a long message break across lines
            // within the popup's width.
            Label lblmsg = new Label(_item_composite, SWT.WRAP);
            lblmsg.setText(StringUtils.escapeStringForSwtWidget(message));
            lblmsg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }

    }
    
    /**
     * True while a delayed update is pending; it is shared by scheduleMessageUpdate and
     * createDialogAreaControl.
     */
    final AtomicBoolean _message_update_scheduled = new AtomicBoolean();    
    private final PrepareLoadEnginesJob _job;
    private final StartLoadTestCommand.JobScheduler _start_scheduler;
            
    private volatile Label _status_message;
    private PrepareLoadEngineJobListener _listener;
    private ProgressBar _animation;
    private Button _abort_button;
    private ProblemStatus _problem_status;
    private EngineStatus _engine_status;
    /**
     * Events within this window share one redraw, which caps label updates at about 50 per second.
     */
    private static final Duration MESSAGE_UPDATE_DELAY = new Duration(20, Duration.Unit.MILLISECONDS);
    
    private static final int BUTTON_ID_SKIP_TO_START = 1025;
    private static final int BUTTON_ID_HIDE = 1026;
    
    /**
     * Written into the anchors by toLink and compared against e.text in the click handler.
     */
    static final String LINK_HREF_RESCHEDULED = "rescheduled";
    static final String LINK_HREF_UNCORRECTABLE = "uncorrectable";

}
