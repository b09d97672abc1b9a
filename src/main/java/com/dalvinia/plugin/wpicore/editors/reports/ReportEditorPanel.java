package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.trainer.model.DetailedErrorFactory;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.ReportExportDialog;
import com.dalvinia.plugin.wpicore.editors.reports.actions.GuiReportAction;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportGuiEventListener;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.GuiPassthroughAction;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.BusyListener;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract editor panel that shows one CompoundReport in a pluggable ReportViewer, with back,
 * forward, section chooser and options controls above it. Subclasses supply the report, the
 * starting section and the settings dialog.
 */
public abstract class ReportEditorPanel extends Composite implements SelectionListener, ReportSectionChooserListener,
        ReportGuiEventListener, ReportNavigationListener
{
    /**
     * Builds the panel: the report viewer in the center and the navigation toolbar on top.
     */
    public ReportEditorPanel(final Composite parent)
    {
        super (parent, SWT.NONE);
        // The shell is kept so that the asynchronous error dialog can still be parented to it and
        // activated later.
        _shell = getShell();

        final BorderLayout main_layout = new BorderLayout();
        main_layout.setInsets (5, 5);
        main_layout.setVgap (5);
        setLayout (main_layout);

        /**
         * Create a dispose listener that will perform the cleanup in case our parent
         * tells us we're to go away.
         */

        addDisposeListener (new DisposeListener()
        {
            // This listener is what runs when an ancestor disposes the panel. The dispose()
            // override below does not run in that case, so the report cleanup lives here.
            public void widgetDisposed (DisposeEvent e)
            {
                /*
                 * The manager may or may not know about this report. Attempt to deregister  
                 * it there, and additionally, break the reference between this this and 
                 * the underlying report so the GC can work quickly.
                 */
                
                ReportManager.getInstance().deregister(getReport());
                
                // The deregistration above runs even when no report was ever generated, so it may
                // receive null.
                if (_report != null)
                {
                    _report.setGuiEventListener(null);
                    _report = null;
                }

                _current_section = null;
            }
        });

        /*
         * This panel lays itself out in 2 parts:  the top area 
         * and the report itself.  The report itself is positioned in the center region 
         * so that we can be smart about resizing it when the parent window changes.  
         * The top area is like a header that lets the user select the specific section.
         */

        _viewer = createViewer();
        // The viewer sits in the center region, so it takes all the space the toolbar leaves when
        // the window is resized.
        _viewer.createControl (this).setLayoutData (BorderLayout.CENTER);

        /*
         * Now we're going to add the navigation and section controls.
         */

        _viewer.addNavigationListener (this);
        Control toolbar_area = createToolbar (this);
        toolbar_area.setLayoutData(BorderLayout.NORTH);
    }

    private Control createToolbar (final Composite parent)
    {
        final Composite toolbar_area = new Composite (parent, SWT.NONE);

        // Four columns, one per control in creation order: back, forward, section chooser,
        // options.
        final GridLayout toolbar_area_layout = new GridLayout (4, false);
        toolbar_area.setLayout (toolbar_area_layout);

        _back_button = new Button(toolbar_area, SWT.PUSH);
        _back_button.setImage(WPImageCache.getInstance().getImage("arrow-gold-left.gif"));
        // Both history buttons start disabled. navigationChanged enables them from the viewer's
        // history state.
        _back_button.setEnabled(false);
        _back_button.setToolTipText(TextFactory.getText("Back"));
        _back_button.addSelectionListener(new SelectionListener()
        {
            @Override
            public void widgetDefaultSelected (SelectionEvent e)
            {
            }

            @Override
            public void widgetSelected (SelectionEvent e)
            {
                _viewer.goBack();
            }
        });

        
        _forward_button = new Button(toolbar_area, SWT.PUSH);
        _forward_button.setImage(WPImageCache.getInstance().getImage("arrow-gold-right.gif"));
        _forward_button.setEnabled(false);
        _forward_button.setToolTipText(TextFactory.getText("Forward"));
        _forward_button.addSelectionListener(new SelectionListener()
        {
            @Override
            public void widgetDefaultSelected (SelectionEvent e)
            {
            }

            @Override
            public void widgetSelected (SelectionEvent e)
            {
                _viewer.goForward();
            }
        });

        _section_chooser = new ReportSectionChooser(toolbar_area);
        _section_chooser.setLayoutData(new GridData (SWT.FILL, GridData.CENTER, true, false));
        _section_chooser.addReportSectionChooserListener(this);
        // The chooser also listens to the viewer, so its label follows back and forward moves that
        // don't go through gotoSection.
        _viewer.addNavigationListener (_section_chooser);

        _options_button = new Button(toolbar_area, SWT.PUSH);
        _options_button.setText(TextFactory.getText("Options"));
        _options_button.setImage(WPImageCache.getInstance().getImage("wrench.gif"));
        _options_button.addSelectionListener(this);

        return toolbar_area;
    }

    /**
     * Create the basic viewer for this editor, which is the wrapper around the
     * browser (or equivalent) that is responsible for showing the individual
     * report sections.
     */
    private ReportViewer createViewer()
    {
        /*
         * Get the report viewer we're supposed to be using.  If we can't get the preferred one, then go 
         * with the default.  If we can't find any, then that's a really big problem.
         */
        
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        // First try only the extension whose ID is set in the preferences. If that yields no
        // usable viewer, try every registered one. The RuntimeException is thrown only when none
        // of them can be created.
        ReportViewer viewer = createCompatibleViewer (registry.getConfigurationElementsFor ("com.dalvinia.wpicore", REPORT_VIEWER_EXTENSION_NAME, getConfiguredReportViewerId()));
        if (viewer == null)
        {
            viewer = createCompatibleViewer (registry.getConfigurationElementsFor ("com.dalvinia.wpicore", REPORT_VIEWER_EXTENSION_NAME));
            
            if (viewer == null)
            {
                throw new RuntimeException ("No compatible report viewers registered");
            }
        }
        
        return viewer;
    }
    
    /**
     * Returns the first element whose class can be instantiated, logging each failure and moving
     * on. Returns null for an empty array or when every element fails.
     */
    private static ReportViewer createCompatibleViewer (final IConfigurationElement[] elements)
    {
        for (final IConfigurationElement viewconfig : elements)
        {
            try
            {
                // A class that is not a ReportViewer fails this cast and is logged by the generic
                // catch below as an invalid viewer.
                return (ReportViewer)viewconfig.createExecutableExtension ("class");
            }
            catch (final CoreException ce)
            {
                WpiCore.getDefault().getLog().log(ce.getStatus());
            }
            catch (final Exception ex)
            {
                WpiCore.getDefault().getLog().log (new Status(Status.WARNING, "com.dalvinia.wpicore", Status.WARNING, "Invalid Report Viewer registered", ex));
            }
        }
        
        return null;
    }

    /**
     * Dispose the panel and release the report, the current section and the section chooser.
     */
    @Override
    public void dispose()
    {
        // super.dispose() notifies the dispose listener first, so the report is deregistered
        // before these fields are cleared.
        super.dispose();
        _report = null;
        _current_section = null;
        // The chooser's own dispose() override, which also disposes its shell-owned bubble, runs
        // only when called directly like this.
        _section_chooser.dispose();
    }

    /**
     * Generate a report that we'll be asked to show. This is left to each sub class
     * to determine exactly what to build.
     */
    protected abstract CompoundReport generateReport();
    
    /**
     * Return the ID of the report section that this report would ordinarily start on
     * the first time it's loaded. If this method returns null, then flow will start
     * on the report's default section.
     */
    protected abstract String getStartingReportSection();
    
    /**
     * Bring up an edit settings dialog of some sort and return true if the user
     * modifies any settings, or false if the user cancels.
     */
    protected abstract boolean editSettings();
    
    /**
     * A convenience method for subclassers to determine if they want to expose 
     * the "settings" option in the menu. Default is true, to expose the button.
     */
    protected boolean hasSettings()
    {
        return true;
    }
    
    protected Report2 getReport()
    {
        return _report;
    }

    /**
     * Store the report and hand it to the section chooser.
     */
    protected void fillSectionList (final CompoundReport report)
    {
        _report = report;
        _section_chooser.addSections (report);
    }

    /**
     * Go to the specified report section. A null is legal and is ignored.
     */
    protected void gotoSection (final ReportSection section)
    {
        if (section == null)
        {
            return;
        }

        // The chooser label is updated before navigating. _current_section changes only after
        // navigateTo returns.
        _section_chooser.select (section);
        navigateTo (section);

        _current_section = section;
    }

    /**
     * Navigate the embedded viewer to the specified report section.
     */
    protected void navigateTo (final ReportSection section)
    {
        _viewer.navigateTo  (_report, section);
    }

    public ReportSection getCurrentSection()
    {
        return _current_section;
    }

    /**
     * Regenerate the report sections and preserve a pointer to the currently
     * selected section. This is handy for when you change a report setting that
     * needs to be picked up by every section. The previously selected section is not
     * disturbed, so the user just sees his/her settings applied to the current page.
     */
    protected void updateReport()
    {
        // On the first call there is no report yet, so the subclass's starting section is used.
        // After that, the current section's ID is carried over, which requires that a section has
        // already been shown.
        final String selected_section_id;
        if (_report == null)
        {
            selected_section_id = getStartingReportSection();
        }
        else
        {
            selected_section_id = _current_section.getId();
            // The old report is detached and deregistered before the new one is generated, so its
            // late GUI events no longer reach this panel.
            _report.setGuiEventListener (null);
            ReportManager.getInstance().deregister (_report);
        }

        _report = generateReport();
        // The listener is attached before the section list is filled, so events raised from here
        // on reach this panel.
        _report.setGuiEventListener (this);

        fillSectionList (_report);

        /*
         * Since we're just shutting down a report and constructing a new one, there
         * may still be messages for that guy that we need to pull out of the queue
         * before going to the new one. So the navigation is scheduled for later.
         */

        AsyncUpdater.getInstance().schedule (new AsyncUpdateTarget()
        {
            @Override
            public void execute()
            {
                // Reads _report when it runs, so it navigates within whatever report is newest at
                // that point. If the lookup returns null, gotoSection does nothing.
                if (selected_section_id != null)
                {
                    gotoSection (_report.getRootSection().getSection (selected_section_id));
                }
                else
                {
                    gotoSection (_report.getDefaultSection());
                }
            }
        });
    }

    // section chooser callbacks
    @Override
    public void reportSectionChosen (final ReportSection section, final ArrayList<Object> visible_sections)
    {
        /*
         * The user has chosen a section. That's our signal to go to the specifed
         * report.
         */
        boolean visibility_changed = _report.setSectionsVisible (visible_sections);

        // Reselecting the section already shown reloads it only when the set of visible sections
        // changed.
        if ((section != _current_section) || visibility_changed)
        {
            gotoSection (section);
        }
    }

    @Override
    public void widgetDefaultSelected (final SelectionEvent e)
    {
    }

    @Override
    public void widgetSelected (final SelectionEvent event)
    {
        // Busy listeners get true before and false after the handling, bracketing the section
        // change or the menu build.
        _listener.busyStatusChanged (this, true);

        if (event.getSource() == _section_chooser)
        {
            gotoSection (_section_chooser.getSelectedSection());
        }
        else if (event.getSource() == _options_button)
        {
            final Menu menu = new Menu (_options_button);

            /*
             * The "print" and "save" options don't work unless they have a compatible
             * type of viewer.
             */
            if (_viewer instanceof ReportViewer2)
            {
                createMenuItem (menu, "ReportEditorPanel.button.print", "print.gif", new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected (final SelectionEvent e)
                    {
                        ((ReportViewer2)_viewer).printReport();
                    }
                });

                createMenuItem (menu, "ReportEditorPanel.button.save", "repository-save.png", new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected (final SelectionEvent e)
                    {
                        ((ReportViewer2)_viewer).saveReport();
                    }
                });
            }

            createMenuItem (menu, "ReportEditorPanel.button.export", "tree_expand.gif", new SelectionAdapter()
            {
                @Override
                public void widgetSelected (final SelectionEvent e)
                {
                    ReportExportDialog dlg = new ReportExportDialog (getShell(), _report);
                    dlg.open();
                }
            });

            if (hasSettings())
            {
                createMenuItem (menu, "ReportEditorPanel.button.settings", "case_props.gif", new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected (final SelectionEvent e)
                    {
                        // _current_section still belongs to the old report here, because
                        // updateReport defers its gotoSection. The scheduled navigation later
                        // moves to the matching section of the new report.
                        boolean edited = editSettings();
                        if (edited)
                        {
                            updateReport();
                            navigateTo (_current_section);
                        }
                    }
                });
            }

            menu.setVisible (true);
        }

        _listener.busyStatusChanged (this, false);
    }

    private void createMenuItem (final Menu menu, final String label_key, final String icon_key, final SelectionListener listener)
    {
        final MenuItem item = new MenuItem (menu, SWT.NONE);
        item.setText (TextFactory.getText (label_key));
        item.setImage (WPImageCache.getInstance().getImage (icon_key));
        item.addSelectionListener (listener);
    }

    @Override
    public boolean reportGenerationError (final Report2 report, final Throwable error)
    {
        final boolean ignorable;
        // The set is static and can be extended through registerIgnorableException, so both reads
        // and writes lock on it.
        synchronized (IGNORABLE_EXCEPTIONS)
        {
            ignorable = IGNORABLE_EXCEPTIONS.isAnyCauseOf(error);
        }

        // Ignorable errors are logged only when the ReportEditorPanel.status debug flag is on. All
        // others are always logged.
        if (_debug_status || !ignorable)
        {
            Debug.log.out ("LoadtestReportEditorPanelTest.reportGenerationError()", error);
        }

        // Returns true only when an error dialog has been scheduled. Ignorable errors, and errors
        // raised while a dialog is pending, return false.
        if (ignorable)
        {
            return false;
        }

        /*
         * It's possible that we're generating multiple reports at once, and each of
         * them might find a new problem to complain about. We only want to open the
         * error dialog if we're not already showing one.
         */

        if (!_error_dialog_open.compareAndSet (false, true))
        {
            // A dialog is already pending or open. The flag is cleared only after that dialog
            // closes.
            return false;
        }

        String[] solutions = DetailedErrorFactory.getCommonSolutions (error);
        // Without factory-supplied solutions, an IOException gets the IO-specific hint followed by
        // the generic one (two entries). Any other error gets only the generic one.
        if (solutions == null)
        {
            final ArrayList<String> solns = new ArrayList<String>(2);
            /*
             * IO errors get an extra suggested solution.
             */
            if (error instanceof IOException)
            {
                solns.add (TextFactory.getText ("ReportEditorPanel2.gen_error_io.solution"));
            }

            solns.add (TextFactory.getText ("ReportEditorPanel2.gen_error.solution"));
            solutions = solns.toArray (new String[solns.size()]);
        }

        final String title = TextFactory.getText ("Error");
        final String short_description = TextFactory.getText ("ReportEditorPanel2.gen_error.short_desc");
        final String long_description = TextFactory.getText ("ReportEditorPanel2.gen_error.long_desc");

        final String detail;
        // Runtime exceptions show a fixed detail text. Other errors show their toString().
        if (error instanceof RuntimeException)
        {
            detail = TextFactory.getText ("ReportEditorPanel2.gen_error.detail");
        }
        else
        {
            detail = error.toString();
        }

        final DetailedError detail_error = new DetailedError (title, short_description, long_description, detail, solutions);
        // AsyncUpdater runs this runnable only if the panel is not yet disposed.
        AsyncUpdater.asyncIfNotDisposed (this, new Runnable()
        {
            @Override
            public void run()
            {
                /*
                 * There's no sense trying to continue any navigation if we're going to
                 * pop up an error dialog like this, so stop the viewer first.
                 * 
                 * We also make sure that the parent shell for this dialog is the
                 * active shell, so the buttons on the dialog respond to the mouse.
                 */
                if (_viewer != null)
                {
                    _viewer.stopNavigation();
                }

                _shell.forceActive();

                final DetailedErrorDialog dialog = new DetailedErrorDialog (_shell, detail_error);
                // Blocking until the dialog closes keeps the flag set for as long as the dialog is
                // visible.
                dialog.setBlockOnOpen (true);
                dialog.open();

                /*
                 * Now we're done with the dialog and can let others generate new errors.
                 */

                _error_dialog_open.set (false);
            }
        });

        return true;
    }

    @Override
    public ReportDispatchResult handleGuiAction (final GuiPassthroughAction action)
    {
        final GuiReportAction gui_action = GuiReportAction.createAction (action);

        return gui_action.execute (this);
    }

    public void showSectionChooserHelpBubble()
    {
        if (SystemProperties.getInstance().isShowHelpBubblesEnabled())
        {
            _section_chooser.showHelpBubble();
        }
    }

    public void addBusyListener (BusyListener listener)
    {
        // Targets added here receive every call made on _listener.
        _listener_manger.addTarget (listener);
    }

    public void removeBusyListener (BusyListener listener)
    {
        _listener_manger.removeTarget (listener);
    }

    /* ---------------------------- member data ---------------------------- */

    /** a manager that will hand out generated busy status changed calls */
    private MethodDispatcher _listener_manger = new MethodDispatcher(BusyListener.class);

    /**
     * Forwards busy status changes to every registered busy listener.
     * This is dynamically generated, so it avoids the overhead of maintaining an
     * actual list.
     */
    protected BusyListener _listener = (BusyListener) MethodDispatcher.getImplementation(_listener_manger);

    /** The section chooser that's a part of each report editor. */
    private ReportSectionChooser _section_chooser;
    private Shell _shell;
    private ReportViewer _viewer;

    /** The currently-opened report. */
    protected CompoundReport _report;
    /** The section that we most recently navigated to. */
    protected ReportSection _current_section;

    @Override
    public void helpRequested (final String help_id)
    {
        AsyncUpdater.getInstance().showHelp (help_id);
    }

    private static Preferences getReportViewerConfigurationPreferences()
    {
        return WpiCore.getDefault().getPluginPreferences();
    }

    public static String getConfiguredReportViewerId()
    {
        // The "reportViewer" preference holds the ID of the viewer extension that createViewer
        // tries first.
        return getReportViewerConfigurationPreferences().getString ("reportViewer");
    }

    /**
     * Registration affects every panel, since the set is static.
     */
    public static void registerIgnorableException (final Class<? extends Throwable> ex)
    {
        synchronized (IGNORABLE_EXCEPTIONS)
        {
            IGNORABLE_EXCEPTIONS.add (ex);
        }
    }

    /**
     * Kept per panel, so each panel shows at most one error dialog at a time.
     */
    private final AtomicBoolean _error_dialog_open = new AtomicBoolean (false);

    public static boolean _debug_status = DebugProperties.getDebugState ("ReportEditorPanel.status");

    /** The handle we use to store the last selected report section. */
    protected static final String PROP_SELECTED_SECTION = ".#.selected_section";

    public static final String REPORT_VIEWER_EXTENSION_NAME = "reportViewer";

    private static final ClassSet<Throwable> IGNORABLE_EXCEPTIONS = new ClassSet<Throwable>();
    private Button _options_button;

    private Button _back_button;
	private Button _forward_button;

    static
    {
        // Interruptions are ignorable by default, so an interrupted generation shows no dialog.
        IGNORABLE_EXCEPTIONS.add (InterruptedException.class);
        IGNORABLE_EXCEPTIONS.add (InterruptedIOException.class);
    }

    @Override
    public void navigationChanged(ReportSection section) {
    	// Button state is recomputed from the viewer after every navigation, including back and
    	// forward moves.
    	_back_button.setEnabled(_viewer.isBackEnabled());
    	_forward_button.setEnabled(_viewer.isForwardEnabled());
    }
}
