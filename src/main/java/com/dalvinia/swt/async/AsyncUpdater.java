package com.dalvinia.swt.async;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.swt.ColumnManager;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * This class is for repetitive, frequent updates to UI controls.  It coalesces
 * updates that outnumber refresh cycles.
 *
 * Default usage is via singleton interface.
 *
 * e.g. AsyncUpdater.getInstance().updateText(textControl, myText);
 *
 * @see AsyncUpdateTarget
 */
public class AsyncUpdater implements Runnable
{
    /**
     * Created on first call. The instance has no display until setDisplay is called, and schedule
     * reads _display, so setDisplay must run before the first schedule.
     */
    public static synchronized AsyncUpdater getInstance()
    {
        if (INSTANCE == null)
            INSTANCE = new AsyncUpdater();
        return INSTANCE;
    }

    /**
     * Posts r only if w is still alive. The posted decorator checks again when it runs, because
     * the widget may be disposed while the runnable waits in the queue.
     */
    public static void asyncIfNotDisposed(final Widget w, final Runnable r)
    {
        try
        {
            if (w.isDisposed())
                return;
            else
                w.getDisplay().asyncExec(new NonDisposedRunnableDecorator(w, r));
        }
        catch (SWTException swe)
        {
            // A widget disposed between the isDisposed check and getDisplay raises
            // ERROR_WIDGET_DISPOSED, which is treated the same as the early return. Other SWT
            // errors still propagate.
            if (swe.code != SWT.ERROR_WIDGET_DISPOSED)
                throw swe;
        }
    }

    /**
     * Runs r on w's display thread once delay has passed since this call, skipping it if w has
     * been disposed by then.
     */
    public static void delayedExecIfNotDisposed(final Widget w, final Duration delay, final Runnable r)
    {
        if (w.isDisposed())
            return;
        // Taken on the calling thread so the delay counts from the request, not from when the
        // posted event reaches the UI thread.
        final long post_time = System.nanoTime();

        try
        {
            w.getDisplay().asyncExec(new Runnable()
            {
                public void run()
                {
                    if (w.isDisposed())
                        return;
                    // Time already spent in the event queue is subtracted. For example, a 500 ms
                    // delay whose event runs 120 ms after posting is handed to timerExec as 380
                    // ms.
                    long delayMs = delay.toMilliSeconds() - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - post_time);
                    // If queue latency already used up the whole delay, r runs now. w was checked
                    // just above, so no decorator is needed.
                    if (delayMs <= 0)
                        r.run();
                    else
                        w.getDisplay().timerExec((int) delayMs, new NonDisposedRunnableDecorator(w, r));
                }
            });

        }
        catch (SWTException swe)
        {
            if (swe.code != SWT.ERROR_WIDGET_DISPOSED)
                throw swe;
        }
    }

    /**
     * Wraps a runnable so it does nothing once its widget is disposed.
     */
    static class NonDisposedRunnableDecorator implements Runnable
    {
        private final Widget _widget;
        private final Runnable _runner;


        NonDisposedRunnableDecorator(Widget w, Runnable r)
        {
            // Nulls are rejected when the runnable is built on the posting thread, rather than
            // later on the UI thread.
            if (w == null | r == null)
                throw new IllegalArgumentException();

            _widget = w;
            _runner = r;
        }

        public void run()
        {
            if (_widget.isDisposed())
                return;

            _runner.run();
        }

   }

    /**
     * Just like asyncExec(), but if this method is called while in the event thread, it executes immediately, otherwise
     * it posts to the event queue.
     * @param r runnable to execute
     */
    public static void displayExec(Runnable r)
    {
        // A null current display means this is not a UI thread, so the runnable goes to the
        // default display's queue. Exceptions on that path surface on the UI thread. On the inline
        // path below, they are only logged.
        if (Display.getCurrent() == null)
        {
            Display.getDefault().asyncExec(r);
        }
        else
        {
            try
            {
                r.run();
            }
            catch (Throwable t)
            {
                Debug.log.out("displayExec - ", t);
            }
        }
    }

    /**
     *  Available for global use for singleton access to the AsyncUpdater instance.
     */
    private static AsyncUpdater INSTANCE;

    /**
     * Drains the whole queue in FIFO order, including targets added while it runs. That way one
     * posted run serves any number of scheduled updates.
     */
    public void run()
    {
        if (_debug_updater)
            Debug.log.out("AsyncUpdater.run() - performing " + _updates.size() + " updates");

        AsyncUpdateTarget target;
        while ((target = getNextTarget()) != null)
        {
            try
            {
                if (_debug_updater)
                    Debug.log.out("Updating:" + target.toString());

                target.execute();
            }
            catch (ThreadDeath death)
            {
                throw death;
            }
            catch (Throwable t)
            {
                Debug.log.out("AsyncUpdater.run() - uncaught exception thrown by update target:", t);
            }
        }
    }


    /**
     * Schedules an action to be taken at the next earliest opportunity
     * on the display thread.
     * @param target
     */
    public void schedule(AsyncUpdateTarget target)
    {
        // Only posts this updater when the queue was empty or looked stalled. Otherwise the run
        // that is already posted will pick the target up. If the display is disposed, the target
        // stays queued with no run posted.
        if (rescheduleOnAdd(target))
        {
            if (!_display.isDisposed())
            {
                _display.asyncExec(this);
            }
        }
    }


    /**
     * Sets the default display for this instance to use.
     * @param display
     */
    public synchronized void setDisplay(Display display)
    {
        _display = display;
    }


    /**
     * Gets the default display that this updater is running updates on.
     *
     * @return the display set for this updater
     */
    public synchronized Display getDisplay()
    {
        return _display;
    }

    /**
     * Alters a control tooltip asynchronously.
     *
     * @param control the Control to alter
     * @param tooltip the new tooltip
     */
    public void updateTooltip(Control control, String tooltip)
    {
        schedule(new TooltipUpdate(control, tooltip));
    }

    /**
     * Alters a control tooltip asynchronously.
     *
     * @param item the tool item item to alter
     * @param tooltip the new tooltip
     */
    public void updateTooltip(ToolItem item, String tooltip)
    {
        schedule(new TooltipUpdate(item, tooltip));
    }

    /**
     *  Asynchronously alters the layout of a control.
     * @param c
     */
    public void layout(Composite c)
    {
        schedule(new LayoutUpdate(c));
    }

    /**
     * Asynchronously alters the layout of a control.
     * @param c
     */
    public void layout(Composite c, Control control)
    {
        schedule(new LayoutUpdate(c, control));
    }

    /**
     * Alters the background color asynchronously.
     * @param control
     * @param color
     */
    public void updateBackground(Control control, Color color)
    {
        schedule(new BackgroundColorUpdate(control, color));
    }

    /**
     * Alters the background image asynchronously
     *
     * @param image
     */
    public void updateBackground(Control control, Image image)
    {
        schedule(new BackgroundImageUpdate(control, image));
    }

    /**
     * Alters the text color or any other use of forground color asynchronously.
     * @param control
     * @param color
     */
    public void updateForeground(Control control, Color color)
    {
        schedule(new ForegroundColorUpdate(control, color));
    }

    /**
     * Alters if the contorl is enabled or not
     */
    public void updateEnabledState(Control control, boolean enabled)
    {
        schedule(new EnabledStateUpdate(control, enabled));
    }

    /**
     * Alters if the toolitem is enabled or not
     */
    public void updateEnabledState(ToolItem toolitem, boolean enabled)
    {
        schedule(new EnabledStateUpdate(toolitem, enabled));
    }

    /**
     * Asynchronously updates a label control with text.
     * @param label
     * @param text
     */
    public void updateLabel(Label label, CharSequence text)
    {
        schedule(new LabelUpdate(label, text));
    }

    /**
     * Asynchronously updates a label control with text
     * including an tip.
     *
     * @param label
     * @param text
     * @param tooltip
     */
    public void updateLabel(Label label, CharSequence text, String tooltip)
    {
        schedule(new LabelUpdate(label, text, tooltip));
    }

    /**
     * Asynchronously updates a label control with images
     * @param label
     * @param image
     */
    public void updateLabel(Label label, Image image)
    {
        schedule(new LabelUpdate(label, image));
    }

    /**
     * Asynchronously updates a label control with a foreground color
     * @param label
     * @param color
     */
    public void updateLabel(Label label, Color color)
    {
        schedule(new LabelUpdate(label, color));
    }

    /**
     * Asynchronously updates a link button control with text.
     * @param link
     * @param text
     */
    public void updateLink(Link link, String text)
    {
        schedule(new LinkUpdate(link, text));
    }

    /**
     * Asynchronoulsy updates a text control with text.
     * @param text_control
     * @param text
     */
    public void updateText(Text text_control, String text)
    {
        schedule(new TextUpdate(text_control, text));
    }

    /**
     * Asynchronoulsy updates a button with text.
     * @param button
     * @param text
     */
    public void updateText(Button button, String text)
    {
        schedule(new TextUpdate(button, text));
    }

    /**
     * Asynchronoulsy updates a text control with text and
     * which can be appended to.
     * @param text_control
     * @param text
     * @param append
     */
    public void updateText(Text text_control, String text, boolean append)
    {
        schedule(new TextUpdate(text_control, text, append));
    }

    /**
     * Asynchronoulsy updates a styled text control with text.
     * @param text_control
     * @param text
     */
    public void updateText(StyledText text_control, String text)
    {
        schedule(new TextUpdate(text_control, text));
    }

    /**
     * Asynchronoulsy updates a styled text control with text,
     * optionally scrolling to its end.
     * @param text_control
     * @param text
     * @param scroll
     */
    public void updateText(StyledText text_control, String text, boolean scroll)
    {
        schedule(new TextUpdate(text_control, text, scroll));
    }

    /**
     * Alters the Button font text.
     * @param button
     * @param content_button_title
     */
    public void updateButton(Button button, String content_button_title)
    {
        schedule(new ButtonUpdate(button, content_button_title));
    }

    /**
     * Alters the button image.
     * @param button
     * @param image
     */
    public void updateButton(Button button, Image image)
    {
        schedule(new ButtonUpdate(button, image));
    }

    public void updateCombo(Combo combo, String[] entries, int selection)
    {
        schedule(new ComboUpdate(combo, entries, selection));
    }

    public void updateCombo(Combo combo, int selection)
    {
        schedule(new ComboUpdate(combo, selection));
    }

    public void updateProgress(ProgressBar bar, int complete, int total)
    {
        schedule(new ProgressUpdate(bar, complete, total));
    }

    /**
     * Alters the ToolItem text.
     * @param item
     * @param label
     */
    public void updateToolItem(ToolItem item, String label)
    {
        schedule(new ToolItemUpdate(item, label));
    }

    /**
     * Alters the ToolItem image.
     * @param item
     * @param image
     */
    public void updateToolItem(ToolItem item, Image image)
    {
        schedule(new ToolItemUpdate(item, image));
    }

    /**
     * Enables or disables a ToolItem control.
     * @param item
     * @param enabled
     */
    public void updateToolItem(ToolItem item, boolean enabled)
    {
        schedule(new ToolItemUpdate(item, enabled));
    }

    /**
     * Scrolls a scroller to show a sub control.
     *
     * @param scroller
     * @param control_to_show
     */
    public void scrollToControl(ScrolledComposite scroller, Control control_to_show)
    {
        schedule(new ScrollPositionUpdate(scroller, control_to_show));
    }

    /**
     * Alters if the dialog opens or not.
     */
    public void openDialog(Dialog dialog)
    {
        schedule(new DialogOpenUpdate(dialog));
    }

    /**
     * Opens an error dialog asynchronously
     * @param error
     */
    public void openErrorDialog(DetailedError error)
    {
        schedule(new DetailedErrorDialogUpdate(ActiveWindowShellProvider.INSTANCE, error));
    }

    /**
     * Opens an error dialog asynchronously
     * @param error
     */
    public static void openErrorDialog(final Shell shell, DetailedError error)
    {
        final DetailedErrorDialogUpdate err_dialog = new DetailedErrorDialogUpdate(new SameShellProvider(shell), error);
        asyncIfNotDisposed(shell, err_dialog);
    }

    /**
     * Alters if the dialog closes or not.
     */
    public void closeDialog(Dialog dialog)
    {
        schedule(new DialogOpenUpdate(dialog, true));
    }

    /**
     * Schedules the addition of a location listener to a browser.
     *
     * @param browser
     * @param listener
     */
    public void addBrowserListener(Browser browser, LocationListener listener)
    {
        schedule(new BrowserUpdate(browser, listener, true));
    }

    /**
     * Schedules the addition of a disposal listener to a control.
     *
     * @param control
     * @param listener
     */
    public void addDisposeListener(Control control, DisposeListener listener, boolean add)
    {
        schedule(new DisposeListenerUpdate(control, listener, add));
    }

    /**
     * Schedules the removal of a location listener to a browser.
     *
     * @param browser
     * @param listener
     */
    public void removeBrowserListener(Browser browser, LocationListener listener)
    {
        schedule(new BrowserUpdate(browser, listener, false));
    }

    /**
     * Schedules an update to a browser.
     *
     * @param url
     */
    public void pushBrowser(Browser browser, String url)
    {
        schedule(new BrowserUpdate(browser, url));
    }

    /**
     * Adds items to or removes items from a table viewer
     *
     * @param viewer
     * @param items
     * @param remove
     */
    public void updateTableViewer(TableViewer viewer, Object[] items, boolean remove)
    {
        schedule(new TableViewerUpdate(viewer, items, remove));
    }

    /**
     * Asynchronously sets content providers for a table viewer and sets the
     * input.
     * @param viewer
     * @param content_provider
     * @param label_provider
     * @param input
     */
    public void updateTableViewer(TableViewer viewer,
                                  IStructuredContentProvider content_provider,
                                  ITableLabelProvider label_provider,
                                  Object input)
    {
        schedule(new TableViewerUpdate(viewer, content_provider, label_provider, input));
    }

    /**
     * Asynchronously sets content providers for a tree viewer and sets the
     * input.
     * @param viewer
     * @param content_provider
     * @param label_provider
     * @param input
     */
    public void updateTreeViewer(TreeViewer viewer,
                                  IStructuredContentProvider content_provider,
                                  ITableLabelProvider label_provider,
                                  Object input)
    {
        schedule(new TreeViewerUpdate(viewer, content_provider, label_provider, input));
    }

    /**
     * Asynchronously updates a tree viewer with an element.
     *
     * @param viewer
     * @param input
     */
    public void updateTreeViewer(TreeViewer viewer, Object input)
    {
        schedule(new TreeViewerUpdate(viewer, input));
    }

    public void selectInTreeViewer(TreeViewer viewer, ISelection selection)
    {
        schedule(new TreeViewerUpdate(viewer, selection));
    }

    /**
     * Updates the weight of sash form components.
     *
     * @param sash
     * @param weights
     */
    public void updateSashWeights(SashForm sash, int[] weights)
    {
        schedule(new SashFormUpdate(sash, weights));
    }

    /**
     * Maximizes a particular control on a sash form asynchonously.
     *
     * @param sash
     * @param maximized_control
     */
    public void maximizeSashControl(SashForm sash, Control maximized_control)
    {
        schedule(new SashFormUpdate(sash, maximized_control));
    }

    /**
     * Maximizes a particular control on a sash form asynchonously.
     *
     * @param sash
     * @param maximized_control
     */
    public void maximizeSashControl(LiveSashForm sash, Control maximized_control)
    {
        schedule(new SashFormUpdate(sash, maximized_control));
    }

    /**
     * Shows a column on a column manager.
     *
     * @param manager
     * @param column
     */
    public void showTableColumn(ColumnManager manager, int column, boolean show)
    {
        schedule(new ColumnShowUpdate(manager, column, show));
    }

    /**
     * Notifies a column manager it needs to reformat its table.
     *
     * @param manager
     */
    public void contentChanged(ColumnManager manager)
    {
        schedule(new ContentChangedUpdate(manager));
    }

    /**
     * Tells a shell to become forward.
     * @param shell
     */
    public void activateShell(Shell shell)
    {
        schedule(new ShellUpdate(shell, true));
    }

    /**
     * Calls the refresh method on a viewer.
     *
     * @param viewer
     * @param refresh_element
     * @param update_labels
     */
    public void refreshViewer(StructuredViewer viewer, Object refresh_element, boolean update_labels)
    {
        schedule(new ViewerRefreshUpdate(viewer, refresh_element, update_labels));
    }

    /**
     * Display a help card asynchronously.
     * @param help_id
     */
    public void showHelp(String help_id)
    {
        schedule(new HelpUpdate(help_id));
    }

    /**
     * The update is fully configured before schedule because, once queued, it may execute on the
     * UI thread at any moment.
     */
    public void setMessage(TitleAreaDialog dialog, String message, int msg_type)
    {
        DialogMessageUpdate update = new DialogMessageUpdate(dialog);
        update.setMessage(message, msg_type);
        schedule(update);
    }

    /**
     * Changes a widget visibility
     */
    public void updateVisibility(Control c, boolean visible)
    {
        // Visibility is set before scheduling for the same reason as in setMessage.
        ControlUpdate cu = new ControlUpdate(c);
        cu.setVisibility(visible);
        schedule(cu);
    }

    public void setViewerInput(Viewer viewer, Object input)
    {
        schedule(new ViewerInputUpdate(viewer, input));
    }

    public void setViewerSelection(Viewer viewer, ISelection selection)
    {
        schedule(new ViewerSelectionUpdate(viewer, selection));
    }

    public void setViewerExpansion(TreeViewer viewer, int level, Object node)
    {
        schedule(new ViewerExpansionUpdate(viewer, level, node));
    }

    public void redraw(Control c)
    {
        // The redraw flag is set before scheduling so the UI thread never sees a half-configured
        // update.
        ControlUpdate cu = new ControlUpdate(c);
        cu.performRedraw(true);
        schedule(cu);
    }

    public void showReplayErrors(HTTPTestCaseReplay replay)
    {
        ErrorViewUpdate update = new ErrorViewUpdate(replay);
        schedule(update);
    }

    private boolean rescheduleOnAdd(AsyncUpdateTarget target)
    {
        boolean reschedule;
        synchronized (_updates)
        {
            // The non-short-circuit & guarantees the target is always added. With &&, add would be
            // skipped whenever the queue was non-empty. reschedule is true only when the queue was
            // empty before this add.
            reschedule = _updates.isEmpty() & _updates.add(target);
            long time = System.currentTimeMillis();

            if (!reschedule)
            {
               // Posts another run if nothing has been added by rescheduling or dequeued for
               // FORCE_RESCHEDULE_LATENCY ms. For example, last activity at t=10000 and an add at
               // t=15200 gives 5200 ≥ 5000, so a run is posted. A surplus run is harmless because
               // run() stops when the queue is empty.
               reschedule = ((time - _reschedule_activity_timestamp) >= FORCE_RESCHEDULE_LATENCY);
            }

            if (reschedule)
                _reschedule_activity_timestamp = time;
        }


        return reschedule;
    }

    private AsyncUpdateTarget getNextTarget()
    {
        AsyncUpdateTarget target;
        synchronized (_updates)
        {
            // Each dequeue counts as activity, so a run that is still draining a long queue is not
            // seen as stalled.
            if ((target = _updates.poll()) != null)
                _reschedule_activity_timestamp  = System.currentTimeMillis();
        }
        return target;
    }

    /** Sets the display for scheduling that this updater is running on */
    private Display               _display;

    /**
     * Guarded by its own monitor. It is shared by scheduling threads and the UI thread.
     */
    private LinkedList<AsyncUpdateTarget>                 _updates = new LinkedList<AsyncUpdateTarget>();
    private long                  _reschedule_activity_timestamp = 0;
    /**
     * In milliseconds, compared against System.currentTimeMillis.
     */
    private static long FORCE_RESCHEDULE_LATENCY = 5000;


    /** if enabled, causes async updater to dump debug info to log */
    public static boolean         _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
