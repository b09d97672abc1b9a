/*
 * Lets the user pick agent log files, tune merge settings for each file and turn them into
 * undoable operations that merge the logs into a load test result. The constructor and the Add
 * button parse files into AgentLogParser objects, each wrapped in a MergeSettings entry held in
 * _allMergeSettings, whose order is also the table's row order. Selecting a row makes that entry
 * _currentMergeSettings and copies it into the editor fields on the right; the edit listeners
 * write changes back into that same entry. After each change, decideError checks for duplicate
 * server names and the license limit to decide whether the page is complete. createOperations
 * finally builds an optional delete-existing-servers operation followed by one merge operation per
 * entry.
 */
package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import com.webperfcenter.trainer.model.LPValidation;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.agent.server.LogFileFormatException;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationSelector;
import com.dalvinia.servers.ServerMonitorType;
import com.dalvinia.util.Duration;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * page allowing merge parameters for each input file to be entered before executing the merge operation(s)
 */
class MergeSettingsPage extends WizardPage
{
    /**
     * Parses the given files at once, so the settings list and initial selection exist before
     * createControl builds any widgets.
     */
    public MergeSettingsPage(ManualMergeWizard wizard, List<File> files)
    {
        super( "mergeSettings" );
        setTitle( TextFactory.getText( "MergeSettingsPage.title" ) );
        setMessage( TextFactory.getText( "MergeSettingsPage.message" ) );
        // Must be set before addParsers, because makeParser hands _target to each parser and
        // licenseLimitError reads its definition.
        _target = wizard._target;
        addParsers(files);
        // When every file fails, nothing is selected; the failure has only been logged or shown
        // in a dialog by the time this line runs.
        _currentMergeSettings = _allMergeSettings.isEmpty() ? null : _allMergeSettings.get(0);
    }

    /**
     * Skips files that already have an entry (compared with File.equals) and parses the rest as
     * one batch; if any file in the batch fails, none of them is added. Example: with a.dat loaded
     * and a.dat plus b.dat picked, only b.dat is parsed.
     */
    private void addParsers(List<File> files_in)
    {
        List<File> files = new ArrayList<File>();
        // The label lets a match in the inner loop continue the outer loop, dropping that file.
        FHAI: for( File f : files_in )
        {
            for( MergeSettings ms : _allMergeSettings )
            {
                if( ms._parser.getFile().equals( f ) )
                    continue FHAI;
            }
            files.add( f );
        }
        // Starts empty so that when makeParsers throws, the loops below add nothing.
        List<AgentLogParser> ps = new ArrayList<AgentLogParser>();
        try
        {
            ps = makeParsers( files );
        }
        catch( IOException e )
        {
            // Only format errors reach the user as a dialog; other IOExceptions are just logged.
            if( e instanceof LogFileFormatException )
                ErrorDialog.openError( getShell(), null, null, new Status( IStatus.ERROR, "com.dalvinia.wpicore", e.getLocalizedMessage(), e ) );
            Debug.log.out( "ManualMergeWizard", e );
        }
        // Keeps every parser opened here so closeParsers() can close them later.
        _parsers.addAll( ps );
        for( AgentLogParser parser : ps )
        {
            final MergeSettings ms = new MergeSettings(parser);
            _allMergeSettings.add( ms );
            // The limit is rechecked after each entry is added, counting all advanced entries
            // including the new one, so earlier entries keep advanced mode and the first entry
            // that exceeds the license drops to basic. Example: if the license allows one more
            // advanced server and two new files arrive (neither replacing an existing server), the
            // first stays advanced and the second becomes basic.
            if( licenseLimitError() != null )
                ms._advanced_mode = false;
        }
    }

    /**
     * Initializes the manual test settings before returning, because MergeSettings reads the lead
     * time and server name from the parser right away.
     */
    private AgentLogParser makeParser(File f) throws IOException
    {
        AgentLogParser result = new AgentLogParser(f, _target);
        result.initializeManualTestSettings();
        return result;
    }

    /**
     * Either returns one parser per file in input order, or closes those already opened and
     * rethrows, so a failed batch leaves no stream open.
     */
    private List<AgentLogParser> makeParsers(List<File> fs) throws IOException
    {
        List<AgentLogParser> parsers = new ArrayList<AgentLogParser>();
        try
        {
            for( int i = 0; i < fs.size(); ++i )
                parsers.add( makeParser( fs.get( i ) ) );
            return parsers;
        }
        catch( IOException e )
        {
            Debug.log.out( "ManualMergeWizard.makeParsers()", e );
            closeParsers( parsers );
            throw e;
        }
    }

    /**
     * Closes each parser collected in _parsers.
     */
    void closeParsers()
    {
        closeParsers( _parsers );
    }
    /**
     * A failure closing one parser is logged and does not stop the others from being closed.
     */
    private void closeParsers(List<AgentLogParser> ps)
    {
        for( AgentLogParser p : ps )
        {
            try
            {
                p.closeStream( true );
            }
            catch( IOException e )
            {
                Debug.log.out( "ManualMergeWizard.closeParsers()", e );
            }
        }
    }

    /**
     * Builds two columns: on the left the file table with Add and Remove, on the right the fields
     * that edit the selected entry.
     */
    public void createControl(Composite parent)
    {
        // Wraps the given parent in this page's own composite, which setControl registers as the
        // page control at the end.
        parent = new Composite( parent, SWT.NONE );
        parent.setLayout( new GridLayout( 2, false ) );

        {
            final Composite left_parent = new Composite( parent, SWT.NONE );
            left_parent.setLayout( new GridLayout( 1, false ) );
            left_parent.setLayoutData( new GridData( GridData.FILL_BOTH ) );
            // need to add the table columns to the parsers, and fill up the table with parsers
            {
                _logfile_list = new Table( left_parent, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL );
                _logfile_list.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

                // The viewer shows _allMergeSettings directly, so row i is list entry i;
                // refreshSelection depends on this.
                _logfile_list_viewer = new TableViewer( _logfile_list );
                {
                    TableColumn name_column = new TableColumn( _logfile_list, SWT.LEFT );
                    name_column.setText( TextFactory.getText( "File" ) );
                    name_column.setWidth( 200 );
                    TableColumn server_column = new TableColumn( _logfile_list, SWT.LEFT );
                    server_column.setText( TextFactory.getText( "Server" ) );
                    server_column.setWidth( 200 );
                    TableColumn type_column = new TableColumn( _logfile_list, SWT.LEFT );
                    type_column.setText( TextFactory.getText( "Type" ) );
                    type_column.setWidth( 200 );
                }
                _logfile_list.setHeaderVisible( true );
                _logfile_list_viewer.setColumnProperties( new String[]{"file", "server", "type"} );
                _logfile_list_viewer.setContentProvider( newContentProvider() );
                _logfile_list_viewer.setLabelProvider( newLabelProvider() );
                _logfile_list_viewer.setInput( _allMergeSettings );
                _logfile_list_viewer.addSelectionChangedListener( new ISelectionChangedListener()
                {
                    public void selectionChanged(SelectionChangedEvent event)
                    {
                        refreshSelection();
                    }
                } );
            }

            final Composite button_row = new Composite( left_parent, SWT.NONE );
            button_row.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
            button_row.setLayout( new GridLayout( 2, false ) );

            {
                final Button add_button = new Button( button_row, SWT.NONE );
                add_button.setLayoutData( new GridData( SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1 ) );
                add_button.setText( TextFactory.getText( "Add" ) );
                add_button.addSelectionListener( new SelectionListener()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        // An empty list comes back when the dialog is cancelled, so addParsers
                        // then adds nothing.
                        List<File> files = getMoreLogFiles(getShell());
                        addParsers(files);
                        refreshLogfileList();
                        decideError();
                    }

                    public void widgetDefaultSelected(SelectionEvent e)
                    {
                    }
                } );
            }

            {
                // Kept as a field because refreshLogfileList enables it only while the table has
                // rows.
                _remove_button = new Button( button_row, SWT.NONE );
                _remove_button.setLayoutData( new GridData( SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1 ) );
                _remove_button.setText( TextFactory.getText( "Remove" ) );
                _remove_button.addSelectionListener( new SelectionListener()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        removeSelection();
                        decideError();
                    }

                    public void widgetDefaultSelected(SelectionEvent e)
                    {
                    }
                } );
            }
            // Sets the initial enabled state of Remove for the files parsed in the constructor.
            refreshLogfileList();
        }

        {
            final Composite right_parent = new Composite( parent, SWT.NONE );
            right_parent.setLayout( new GridLayout( 3, false ) );
            {
                Label lbl = new Label( right_parent, SWT.LEFT );
                lbl.setText( TextFactory.getText( "MergeSettingsPage.file_name_label" ) );
                lbl.setLayoutData( new GridData( SWT.END, SWT.CENTER, false, false ) );

                _filename_label = new Label( right_parent, SWT.NONE );
                _filename_label.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 ) );

                lbl = new Label( right_parent, SWT.LEFT );
                lbl.setText( TextFactory.getText( "MergeSettingsPage.server_name_label" ) );
                lbl.setLayoutData( new GridData( SWT.END, SWT.CENTER, false, false ) );

                // Editable combo: the user can pick an existing server subset name or type a new
                // one; each change is stored in the current entry.
                _server_name = new Combo( right_parent, SWT.DROP_DOWN | SWT.BORDER );
                _server_name.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 ) );
                for( ServerMetricDefinition smd : _target.getDefinition().getServerDefinition().getSubsets() )
                    _server_name.add( smd.getName() );
                _server_name.addModifyListener( new ModifyListener()
                {
                    public void modifyText(ModifyEvent e)
                    {
                        // With no selected entry, edits are not stored anywhere.
                        if( _currentMergeSettings == null )
                            return;
                        _currentMergeSettings._name = _server_name.getText();
                        // Refreshes so the Server column shows the new name; decideError then
                        // rechecks for duplicate names.
                        _logfile_list_viewer.refresh();
                        decideError();
                    }
                } );

                lbl = new Label( right_parent, SWT.LEFT );
                lbl.setText( TextFactory.getText( "Type" ) );
                lbl.setLayoutData( new GridData( SWT.END, SWT.CENTER, false, false ) );

                // Read-only choice where index 0 is basic and index 1 is advanced, the same order
                // populateFields selects by.
                _advanced_mode = new Combo( right_parent, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER );
                _advanced_mode.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 ) );
                _advanced_mode.add( TextFactory.getText("ServerMonitorType.wp_basic" ));
                _advanced_mode.add( TextFactory.getText("ServerMonitorType.wp_advanced") );
                _advanced_mode.addModifyListener( new ModifyListener()
                {
                    @Override
                    public void modifyText(ModifyEvent e)
                    {
                        if( _currentMergeSettings == null )
                            return;
                        // Any index above 0 counts as advanced; no selection (-1) counts as basic.
                        _currentMergeSettings._advanced_mode = _advanced_mode.getSelectionIndex() > 0;
                        _logfile_list_viewer.refresh();
                        decideError();
                    }
                } );

                final Composite times = new Composite( right_parent, SWT.NONE );
                times.setLayout( new GridLayout( 1, true ) );
                {
                    // Filled once with the target's name and start time and never updated, so it
                    // is not kept in a field.
                    ResultTimeDisplay loadtest = new ResultTimeDisplay( times, TextFactory.getText( "Load_Test" ) );
                    loadtest.update( _target.getName(), new Date( _target.getStartTime() ) );
                }
                // Shows the selected log's test name and start time; populateFields refreshes it.
                _log_display = new ResultTimeDisplay( times, TextFactory.getText( "MergeSettingsPage.agent_log" ) );
                times.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false, 3, 1 ) );

                lbl = new Label( right_parent, SWT.LEFT );
                lbl.setText( TextFactory.getText( "MergeSettingsPage.timing_adjustment" ) );
                lbl.setLayoutData( new GridData( SWT.END, SWT.CENTER, false, false ) );
                _selector = new DurationSelector( right_parent, EnumSet.allOf( Duration.Unit.class ) );
                _selector.init( Duration.NO_DELAY, Integer.MIN_VALUE, Integer.MAX_VALUE, 1, 100 );

                _selector.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ),
                        new GridData( SWT.END, SWT.CENTER, false, false ) );
                _selector.addDurationListener( new SelectionListener()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        if( _currentMergeSettings == null )
                            return;
                        // The offset is only stored here; it reaches the parser when
                        // createOperation calls setLogLeadTime.
                        _currentMergeSettings._duration = _selector.getSelection();
                    }

                    public void widgetDefaultSelected(SelectionEvent e)
                    {
                    }
                } );
            }
            _remove_existing = new Button( right_parent, SWT.CHECK );
            _remove_existing.setText( TextFactory.getText( "MergeSettingsPage.remove_existing" ) );
            // Enabled only when the target already has servers, since otherwise there is nothing
            // to remove.
            _remove_existing.setEnabled( _target.getDefinition().getServerDefinition().getNumberServers() > 0 );
            _remove_existing.setLayoutData( new GridData( SWT.BEGINNING, SWT.CENTER, false, false, 2, 1 ) );
        }
        // Shows the first entry chosen in the constructor, or blank fields when there is none.
        populateFields( _currentMergeSettings );
        setControl( parent );
    }

    private IContentProvider newContentProvider()
    {
        return new IStructuredContentProvider()
        {
            public Object[] getElements(Object input)
            {
                // The input is always _allMergeSettings, so elements come out in list order.
                return ((List)input).toArray( new Object[0] );
            }

            public void dispose() { /* noop */ }

            public void inputChanged(Viewer v, Object old, Object newObject) { /* noop */ }
        };
    }

    /**
     * Gives each row its file name, server name and localized monitor type; no column has an
     * image.
     */
    private ITableLabelProvider newLabelProvider()
    {
        return new ITableLabelProvider()
        {
            public boolean isLabelProperty(Object element, String property)
            {
                // Returning true makes the viewer relabel a row for any property change.
                return true;
            }

            public void removeListener(ILabelProviderListener listener)
            { /* noop */ }

            public void addListener(ILabelProviderListener listener)
            { /* noop */ }

            public void dispose()
            { /* noop */ }

            public Image getColumnImage(Object element, int columnIndex)
            {
                return null;
            }

            public String getColumnText(Object element, int columnIndex)
            {
                switch( columnIndex )
                {
                // Column indexes follow the order the columns were created in createControl.
                case COLUMN_FILENAME:
                    return ((MergeSettings)element)._parser.getFile().getName();
                case COLUMN_SERVERNAME:
                    return ((MergeSettings)element)._name;
                case COLUMN_TYPE:
                    return ((MergeSettings)element)._advanced_mode
                            ? ServerMonitorType.WP_ADVANCED.toLocalizedString()
                            : ServerMonitorType.WP_BASIC.toLocalizedString();
                default:
                    return null;
                }
            }
        };
    }

    private static final int COLUMN_FILENAME = 0;
    private static final int COLUMN_SERVERNAME = 1;
    private static final int COLUMN_TYPE = 2;

    /**
     * Maps the selected row index to the same index in _allMergeSettings; with an empty table or
     * no selection the current entry becomes null and the fields are cleared.
     */
    private void refreshSelection()
    {
        if( _logfile_list.getItems().length > 0 && _logfile_list.getSelectionIndex() >= 0 )
            _currentMergeSettings = _allMergeSettings.get( _logfile_list.getSelectionIndex() );
        else
            _currentMergeSettings = null;
        populateFields( _currentMergeSettings );
    }

    /**
     * Rebuilds the rows from the list and enables Remove only while rows exist.
     */
    private void refreshLogfileList()
    {
        _logfile_list_viewer.refresh();
        _remove_button.setEnabled( _logfile_list.getItems().length > 0 );
    }

    /**
     * The first failing check wins, so a duplicate name is reported before a license problem. The
     * page is complete only with no error and at least one row; with zero files no message is
     * shown but Finish stays blocked.
     */
    private void decideError()
    {
        String error = null;
        // check for duplicate names
        if( error == null )
            error = duplicateNameError();
        if( error == null )
            error = licenseLimitError();
        setErrorMessage( error );
        setPageComplete(error == null && _logfile_list.getItems().length > 0 );
    }

    /**
     * Names are compared exactly across all entries, basic and advanced alike: "web1" twice is an
     * error, while "Web1" and "web1" count as different.
     */
    private String duplicateNameError()
    {
        boolean result = false;
        TreeSet<String> names = new TreeSet<String>();
        for( MergeSettings ms : _allMergeSettings )
        {
            if( names.contains( ms._name ) )
            {
                result = true;
                break;
            }
            names.add( ms._name );
        }
        if( result )
        {
            return TextFactory.getText( "MergeSettingsPage.duplicate_server_name" );
        }
        return null;
    }

    /**
     * Starts from the target's current number of advanced servers and adds one for each advanced
     * entry whose merge operation reports it does not replace an existing server. Example: 2
     * existing advanced servers and three advanced entries, one of which matches an existing name,
     * give 4. Building these operations also writes each advanced entry's duration into its
     * parser.
     */
    private String licenseLimitError()
    {
        List<IUndoableOperation> ops = createOperations(getAdvancedMergeSettings());
        int i = _target.getDefinition().getServerDefinition().getNumberAdvancedServers();
        for( IUndoableOperation op : ops )
        {
            // Skips the delete-existing operation, which createOperations adds when the checkbox
            // is ticked and which is not a merge.
            if( op instanceof AgentLogMergeOperationImplementation )
            {
                if( !((AgentLogMergeOperationImplementation)op).replacesExisting() )
                    i++;
            }
        }
        // Validates the total count i against the load profile's server monitoring permissions.
        LPValidation vdr = new LPValidation(i);
        if( !vdr.validateServerMonitorLicensePermissions(_target.getLoadProfile()).isValid() )
            return TextFactory.getText("LoadtestConfigEditPanel.please_license_server_monitoring" );
        return null;
    }

    /**
     * With null, clears the name fields and the log display and resets the offset to zero.
     * Otherwise, the server combo selects the name if it is in the list and shows it as free text
     * if not.
     */
    private void populateFields(MergeSettings ms)
    {
        if( ms == null )
        {
            _filename_label.setText( "" );
            _selector.setSelection( Duration.millisecondsToDuration( 0L ) );
            _server_name.setText( "" );
            _log_display.update( "", new Date( ) );
            return;
        }
        _filename_label.setText( ms._parser.getFile().getName() );

        if( _selector != null )
            _selector.setSelection( ms._duration );

        if( _server_name != null )
        {
            String name = ms._name;
            int index = _server_name.indexOf(name);
            if( index >= 0 )
                _server_name.select( index );
            else
                _server_name.setText( name );
        }
        // Index 1 is advanced and 0 is basic, matching the order in which createControl adds the
        // items.
        _advanced_mode.select( ms._advanced_mode ? 1 : 0 );

        if( _log_display != null )
        {
            _log_display.update( ms._parser.getTestName(), ms._parser.getLogStartTime() );
            // Lays out the group again so it fits the new text.
            _log_display._control.layout( true );
        }
    }

    /**
     * Closes only the selected entry's parser, removes the entry from the list, then reads the
     * table selection again to choose the new current entry.
     */
    private void removeSelection()
    {
        if( _currentMergeSettings == null )
            return;
        closeParsers( Collections.singletonList( _currentMergeSettings._parser ) );
        _allMergeSettings.remove( _currentMergeSettings );
        refreshLogfileList();
        refreshSelection();
    }

    /**
     * Returns the advanced entries in list order; licenseLimitError counts only these.
     */
    List<MergeSettings> getAdvancedMergeSettings()
    {
        List<MergeSettings> result = new ArrayList<MergeSettings>();
        for( MergeSettings ms : _allMergeSettings )
        {
            if( ms._advanced_mode )
                result.add( ms );
        }
        return result;
    }

    /**
     * Builds operations for every entry, not only the advanced ones.
     */
    List<IUndoableOperation> createOperations()
    {
        return createOperations( _allMergeSettings );
    }
    /**
     * Places the delete-existing operation, when requested, ahead of one merge operation per entry
     * in list order. Each call creates fresh operations and pushes the current durations into the
     * parsers.
     */
    List<IUndoableOperation> createOperations(List<MergeSettings> merge_settings)
    {
        // decide if we have to remove existing server metric definitions
        List<IUndoableOperation> result = new ArrayList<IUndoableOperation>();
        // The checkbox is null before createControl, so operations built during construction, such
        // as the license check in addParsers, never include the delete step.
        if( _remove_existing != null && _remove_existing.getSelection() )
            result.add( new AbstractOperation( "(Delete_Existing_Logs){Missing Text Resource}" )
            {
                @Override
                public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
                {
                    // Puts back each definition removed by execute together with the metric sets
                    // saved for it.
                    for( ServerMetricDefinition def : _removed_definitions )
                    {
                        _target.getMetricSetMap().restoreSets(_removed_sets.get(def));
                        _target.getDefinition().getServerDefinition().getServerMetricDefinitions().add( def );
                    }
                    return Status.OK_STATUS;
                }

                @Override
                public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
                {
                    // Runs execute again, which starts a new _removed_definitions list and
                    // overwrites the saved sets for each definition.
                    return execute(monitor, info);
                }

                @Override
                public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
                {
                    _removed_definitions = new ArrayList<ServerMetricDefinition>();
                    // Iterates over an array copy because removeSetDefinition changes the
                    // collection being looped over.
                    for( ServerMetricDefinition def : _target.getDefinition().getServerDefinition().getServerMetricDefinitions().toArray( new ServerMetricDefinition[0] ) )
                    {
                        _target.getDefinition().getServerDefinition().removeSetDefinition( def );
                        _removed_definitions.add( def );
                        // removeSets returns the removed sets, which are kept per definition so
                        // undo can restore them.
                        _removed_sets.put(def, _target.getMetricSetMap().removeSets(def));
                    }
                    return Status.OK_STATUS;
                }
                private List<ServerMetricDefinition> _removed_definitions;
                private Map<ServerMetricDefinition,Set<IMetricSet>> _removed_sets = new HashMap<ServerMetricDefinition,Set<IMetricSet>>();
            } );
        for (MergeSettings ms : merge_settings)
            result.add(ms.createOperation());
        return result;
    }

    /**
     * Editable state for one log file, seeded from its parser with the lead time and server name,
     * and set to advanced mode; as an inner class it can reach _target.
     */
    private class MergeSettings
    {
        private MergeSettings(AgentLogParser parser)
        {
            _parser = parser;
            _duration = parser.getLogLeadTime();
            _name = parser.getServerName();
            _advanced_mode = true;
        }
        /**
         * Pushes the chosen offset into the parser, then looks for an existing server definition
         * with the same name and passes it, or null, to the merge operation. Example: with the
         * name "db1" and a target that already has "db1", oldy is that definition; otherwise it
         * stays null.
         */
        IUndoableOperation createOperation()
        {
            _parser.setLogLeadTime(_duration);
            ServerMetricDefinition oldy = null;
            // Holds the storage modification lock while scanning, so the scan does not overlap
            // other work guarded by the same lock.
            synchronized( MetricStorageService.getModificationLock() )
            {
                for( ServerMetricDefinition def : _target.getDefinition().getServerDefinition().getServerMetricDefinitions() )
                    if( _name.equals(def.getName()) )
                    {
                        oldy = def;
                        break;
                    }
            }
            return new AgentLogMergeOperationImplementation(_parser, _target, oldy, _name, _advanced_mode);
        }
        final AgentLogParser _parser;
        Duration _duration;
        String _name;
        boolean _advanced_mode;
    }

    /**
     * Opens a multi-select dialog that lists *.dat files first, with all files as a second filter;
     * returns an empty list when cancelled.
     */
    public static final List<File> getMoreLogFiles(Shell shell)
    {
        FileDialog file_getter = new FileDialog( shell.getShell(), SWT.OPEN | SWT.MULTI );
        file_getter.setFilterExtensions( new String[]{ "*.dat", "*.*" } );
        if( file_getter.open() != null )
        {
            final String[] file_names = file_getter.getFileNames();
            List<File> files = new ArrayList<File>();
            for( final String file_name : file_names )
                files.add( new File( file_getter.getFilterPath(), file_name ) );
            return files;
        }
        return Collections.emptyList();
    }

    private Table _logfile_list = null;
    private TableViewer _logfile_list_viewer = null;
    private Label _filename_label = null;
    private DurationSelector _selector;
    /**
     * Its order is the table's row order; the viewer refreshes from this same list object.
     */
    private List<MergeSettings> _allMergeSettings = new ArrayList<MergeSettings>();
    /**
     * Null when no row is selected; every edit listener checks for this before storing anything.
     */
    private MergeSettings _currentMergeSettings;
    private final LoadtestResult _target;
    private ResultTimeDisplay _log_display;
    /**
     * Holds each parser opened by addParsers for closeParsers().
     */
    private final List<AgentLogParser> _parsers = new ArrayList<AgentLogParser>();
    private Combo _server_name;
    private Combo _advanced_mode;
    private Button _remove_button;
    private Button _remove_existing;

    /**
     * Shared by every ResultTimeDisplay; uses the default locale's date and time style.
     */
    static final DateFormat _date_formatter = DateFormat.getDateTimeInstance();
    /**
     * A titled group with two read-only rows showing a test's name and its start time.
     */
    static class ResultTimeDisplay
    {
        final Group _control;
        private final Text _name;
        private final Text _time;

        ResultTimeDisplay(Composite parent, String title)
        {
            _control = new Group( parent, SWT.NONE );
            _control.setText( title );
            _control.setLayout( new GridLayout( 2, false ) );

            // test name
            _name = createRow("Name:");
            // test start time
            _time = createRow("MergeSettingsPage.startat");
            _control.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
        }

        /**
         * Adds a label and a read-only text field to the group's two-column grid, filling exactly
         * one row; the label is passed through TextFactory.getText.
         */
        private Text createRow(String label)
        {
            Label lbl = new Label( _control, SWT.LEFT );
            lbl.setText( TextFactory.getText( label ) );
            lbl.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ) );
            Text desc = new Text( _control, SWT.READ_ONLY | SWT.SINGLE | SWT.BORDER );
            desc.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
            return desc;
        }

        /**
         * Replaces both fields, formatting the time with the shared date formatter.
         */
        public void update(String name, Date time)
        {
            _name.setText( name );
            _time.setText(_date_formatter.format(time));
        }
    }

}
