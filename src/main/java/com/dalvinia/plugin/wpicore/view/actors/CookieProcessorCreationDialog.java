/*
 * Runs the editing dialog for a cookie processor. The user picks when it runs, before the request
 * (priority class 3) or after the response (priority class 2), and how the cookie is produced.
 * Each field is then edited in a selectable data-source editor. Every edit goes to one working
 * data source, _cookie_source, through per-field Accessor objects looked up by field name. The
 * tree lists the field names for the current mode, and selecting one loads that field's value into
 * the editor. Edits that would drop other fields trigger a warning the user can cancel, and
 * setOkStatus recomputes the OK state and message after each change.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.processor.CookieProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditListener;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceSelectionContext;
import com.dalvinia.plugin.wpicore.editors.transaction.EmbeddedExtractorDatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.SelectableDatasourceEditor;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.CookieAssemblyDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.EmbeddedExtractorDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

/**
 * A configuration dialog for synthesizing, extracting or deleting a cookie.
 */
public class CookieProcessorCreationDialog extends ActorCreationDialog<TransactionProcessor>
{
    /**
     * Flat list of field names (keys of ACCESSORS) for the current cookie mode; its selection
     * decides which field the data-source editor shows.
     */
    private Tree _configurable_fields;
    private TreeViewer _configurable_fields_viewer;
    
    /**
     * Timing radios; only _after_response is read, so priority becomes 2 when it is selected and 3
     * otherwise.
     */
    private Button _before_request;
    private Button _after_response;
    /**
     * Mode radios: a whole cookie line, a piecewise cookie to set, or a piecewise cookie to
     * delete. readCookieTypeSelection derives them from _cookie_source.
     */
    private Button _cookie_line;
    private Button _set_cookie;
    private Button _delete_cookie;
    
    /**
     * With a null original, the dialog starts from a fresh set-cookie source that has placeholder
     * name and value and runs after the response. The working source and priority are copied out
     * so edits never touch the original until createActor builds a new processor.
     */
    public CookieProcessorCreationDialog(Shell shell,
                                         HttpTransaction txn,
                                         HTTPTestCase testcase,
                                         Repository repo,
                                         CookieProcessor original)
    {
        super(shell, repo);
        if (original == null) {
            // priority class 2: run after the response
            _original = new CookieProcessor(newDefaultDataSource(), 2);
        } else {
            _original = original;
        }
        _cookie_source = _original.getDataSource();
        _priority = _original.getPriorityClass();
        _repo = repo;
        _testcase = testcase;
        _txn = txn;
    }
    
    /**
     * Convenience form for creating a new cookie processor rather than editing one.
     */
    public CookieProcessorCreationDialog(Shell shell,
                                         HttpTransaction txn,
                                         HTTPTestCase testcase,
                                         Repository repo)
    {
        this(shell, txn, testcase, repo, null);
    }

    /**
     * Piecewise cookie whose name and value are fixed texts and whose path, domain and expires are
     * left empty (null). It is not flagged for deletion, so the dialog opens in set-cookie mode.
     */
    private static DataSource newDefaultDataSource() {
        return new CookieAssemblyDataSource(DataSourceInitializer.createUserInitiatedContext(),
                                            new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), TextFactory.getText("name")),
                                            new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), TextFactory.getText("value")),
                                            null,
                                            null,
                                            null);
    }

    /**
     * Builds the processor from whatever working source and priority the edits left behind; the
     * original object is not modified.
     */
    @Override
    protected TransactionProcessor createActor() {
        return new CookieProcessor(_cookie_source, _priority);
    }

    /**
     * Lays out four cells in a two-column grid: mode radios, timing radios, the field tree and the
     * data-source editor. It then wires the listeners and derives the initial mode radios and tree
     * input from the working source.
     */
    @Override
    protected Control createDialogAreaControl(Composite parent) {
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout(2, false));
        parent.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1));
    
        Composite view_group = new Composite(parent, SWT.NONE);
        view_group.setLayout(new GridLayout());
        view_group.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
        Label l = new Label(view_group, SWT.NONE);
        l.setText(TextFactory.getText("CookieProcessorCreationDialog.view_mode"));
        _set_cookie = new Button(view_group, SWT.RADIO);
        _set_cookie.setText(TextFactory.getText("CookieProcessorCreationDialog.set_cookie"));
        _delete_cookie = new Button(view_group, SWT.RADIO);
        _delete_cookie.setText(TextFactory.getText("CookieProcessorCreationDialog.delete_cookie"));
        _cookie_line = new Button(view_group, SWT.RADIO);
        _cookie_line.setText(TextFactory.getText("CookieProcessorCreationDialog.cookie_line"));
        
        Composite timing_group = new Composite(parent, SWT.NONE);
        timing_group.setLayout(new GridLayout());
        timing_group.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
        l = new Label(timing_group, SWT.NONE);
        l.setText(TextFactory.getText("CookieProcessorCreationDialog.run_time"));
        _before_request = new Button(timing_group, SWT.RADIO);
        _before_request.setText(TextFactory.getText("CookieProcessorCreationDialog.before_request"));
        _after_response = new Button(timing_group, SWT.RADIO);
        _after_response.setText(TextFactory.getText("CookieProcessorCreationDialog.after_response"));
        
        _configurable_fields = new Tree(parent, SWT.BORDER);
        _configurable_fields.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1));
        _configurable_fields_viewer = new TreeViewer(_configurable_fields);
        _configurable_fields_viewer.setContentProvider(createTreeContentProvider());
        _configurable_fields_viewer.setLabelProvider(createTreeLabelProvider());
        // Provisional input; setConfigurationFieldsInput at the end of this method replaces it
        // once the mode radios have been set.
        _configurable_fields_viewer.setInput(SET_COOKIE_FIELDS.toArray());
        // The editor offers the entries from getDataSourceEntries, built for the transaction this
        // processor belongs to.
        _datasource_editor = new SelectableDatasourceEditor(new DatasourceEditorInitializationContext(_repo, _testcase, getDataSourceEntryFactory(_txn), false),
                                                            parent);
        _datasource_editor.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
        
        // priority class 3 runs before the request, 2 after the response
        _before_request.setSelection(_original.getPriorityClass() == 3);
        // If the original priority is neither 2 nor 3, both timing radios stay unselected and the
        // first updateSelection call turns the priority into 3.
        _after_response.setSelection(_original.getPriorityClass() == 2);
                
        // A change of timing or of tree selection re-runs updateSelection, which reloads the
        // editor or reverts the change if the current edit is invalid.
        SelectionListener selection_listener = new SelectionListener() {
            public void widgetSelected(SelectionEvent e)
            {
                updateSelection();
            }
            public void widgetDefaultSelected(SelectionEvent e)
            {
                
            }
        };
        _before_request.addSelectionListener(selection_listener);
        _after_response.addSelectionListener(selection_listener);
        _configurable_fields.addSelectionListener(selection_listener);
        
        // A change of mode may flip the delete flag of the working source and always rebuilds the
        // field list.
        SelectionListener cookie_type_listener = new SelectionListener() {
            public void widgetSelected(SelectionEvent e)
            {
                updateCookieTypeSelection();
            }
            public void widgetDefaultSelected(SelectionEvent e)
            {
                
            }
        };
        _cookie_line.addSelectionListener(cookie_type_listener);
        _set_cookie.addSelectionListener(cookie_type_listener);
        _delete_cookie.addSelectionListener(cookie_type_listener);
                
        
        // Every change made in the editor is written back into whichever field is currently
        // selected in the tree.
        DatasourceEditListener edit_listener = new DatasourceEditListener() {
            public void datasourceChanged(DataSource new_source)
            {
                updateDataSource(getSelection(), new_source);
            }
        };
        _datasource_editor.addDatasourceEditListener(edit_listener);
        
        // The mode radios must be set before the tree input, because setConfigurationFieldsInput
        // picks the field list from them.
        readCookieTypeSelection();
        
        setConfigurationFieldsInput();
        
        return parent;
    }
    
    /**
     * Content provider for a flat list: the input is already the Object array of field names, and
     * no element has children.
     */
    private static ITreeContentProvider createTreeContentProvider() {
        return new ITreeContentProvider() {

            public void dispose() {
               
            }

            public Object[] getChildren(Object parentElement) {
                return new Object[0];
            }

            public Object[] getElements(Object input_element) {
                return (Object[])input_element;
            }

            public Object getParent(Object element) {
                return null;
            }

            public boolean hasChildren(Object element) {
                return false;
            }

            public void inputChanged(Viewer viewer, Object old_input, Object new_input) {
                
            }
            
        };
    }
    
    /**
     * Shows each field with localized text and colours its row by whether the field applies to the
     * current source.
     */
    private class CookieTreeLabelProvider extends LabelProvider implements IColorProvider
    {
        /**
         * The field name is the suffix of the text key, e.g. "path" reads
         * "CookieProcessorCreationDialog.path".
         */
        public String getText(Object element)
        {
            return TextFactory.getText("CookieProcessorCreationDialog." + (String)element);
        }
        
        /**
         * Red marks a field that the current source kind cannot hold: a piecewise field while the
         * source is a whole cookie line, or the cookie line while the source is piecewise. Grey
         * marks a field that currently has a value, and null keeps the default background.
         * setOkStatus refreshes the viewer so these colours follow each edit.
         */
        public Color getBackground(Object element)
        {
            DataSource this_component = ACCESSORS.get(element).getComponent(CookieProcessorCreationDialog.this);
            if ((!"cookie".equals(element)) && !(_cookie_source instanceof CookieAssemblyDataSource)) {
                return ColorCache.RED_BG;
            } else if (element == "cookie" && _cookie_source instanceof CookieAssemblyDataSource) {
                return ColorCache.RED_BG;
            } else if (this_component != null) {
                return ColorCache.GREY_BG;
            } else {
                return null;
            }
        }

        public Color getForeground(Object element) {
            return null;
        }
    }
    
    public ILabelProvider createTreeLabelProvider()
    {
        return new CookieTreeLabelProvider();
    }
    
    /**
     * Only the set and delete modes change the source, by flipping the delete flag of a piecewise
     * source through the COOKIE field. Choosing the cookie-line mode only changes the field list
     * until the user supplies a new cookie value.
     */
    private void updateCookieTypeSelection() {
        if (_set_cookie.getSelection() && _cookie_source instanceof CookieAssemblyDataSource && ((CookieAssemblyDataSource)_cookie_source).isDelete()) {
            updateDataSource(COOKIE, ((CookieAssemblyDataSource)_cookie_source).setDelete(false));
        }
        if (_delete_cookie.getSelection() && _cookie_source instanceof CookieAssemblyDataSource && !((CookieAssemblyDataSource)_cookie_source).isDelete()) {
            updateDataSource(COOKIE, ((CookieAssemblyDataSource)_cookie_source).setDelete(true));
        }
        // Setting the tree selection here does not notify the listener, so updateSelection is
        // called explicitly to load the editor for the new top field.
        setConfigurationFieldsInput();
        updateSelection();
    }
    
    /**
     * If the editor holds a valid value (isValid returns null), the new tree selection is accepted
     * and that field's current value is loaded into the editor. Otherwise the mode radios and tree
     * selection are pushed back to their last accepted state, so the user cannot leave an invalid
     * edit.
     */
    private void updateSelection() {
        // The priority is taken from the radio before the validity check, so it follows the timing
        // radio even when the rest of the change is reverted.
        _priority = _after_response.getSelection() ? 2 : 3;
        if (currentDatasourceEditor().isValid() == null) {
            _most_recent_selection = _configurable_fields_viewer.getSelection();
            DataSource source_to_edit = ACCESSORS.get(getSelection()).getComponent(this);
            _datasource_editor.setSource(new DatasourceSelectionContext(source_to_edit));
            setOkStatus();
        } else {
            readCookieTypeSelection();
            _configurable_fields_viewer.setSelection(_most_recent_selection);
        }
    }
    
    private SelectableDatasourceEditor currentDatasourceEditor()
    {
        return _datasource_editor;
    }
    
    /**
     * Field name of the first selected tree item; it is used as a key into ACCESSORS.
     */
    private String getSelection()
    {
        return (String)((StructuredSelection)_configurable_fields_viewer.getSelection()).getFirstElement();
    }
    
    /**
     * Writes ds into one field and compares every field before and after the write to find side
     * effects. Example: with a whole-cookie-line source, setting "name" replaces it with a
     * piecewise source, so "cookie" changes and is reported. With a piecewise source, replacing
     * "cookie" with a non-piecewise value empties "name", "value" and the rest, and those are
     * reported.
     */
    private void updateDataSource(String field, DataSource ds) {
        // detect and possibly correct attempts to edit a cookie.
        DataSource orig = _cookie_source;
        Map<String,DataSource> before = takeSnapshot();
        ACCESSORS.get(field).setComponent(this, ds);
        // Snapshots are taken around the write so that takeDifference can see every field the
        // write affected, not just the one that was edited.
        Map<String,DataSource> after = takeSnapshot();
        // check difference.
        Set<String> diff = takeDifference(before, after, before.get(field), after.get(field));
        // Between two piecewise sources, the "cookie" field is only the concatenation of the
        // pieces and changes with any piece, so its change is not counted as a lost value.
        if (orig instanceof CookieAssemblyDataSource && _cookie_source instanceof CookieAssemblyDataSource) {
            // ignore this one.
            diff.remove(COOKIE);
        }
        if (diff.size() > 0) {
            MessageBox mbox = new MessageBox(getShell(), SWT.OK | SWT.CANCEL);
            String list_of_conflicts = "";
            Set<String> visits = new HashSet<String>();
            // Several field names can map to the same display text, so each text is listed once.
            // The order follows the HashSet, not the field order.
            for (String changed_field: diff) {
                String text = TextFactory.getText("CookieProcessorCreationDialog." + changed_field);
                if (visits.contains(text)) {
                    continue;
                }
                if (!visits.isEmpty()) {
                    list_of_conflicts += ", ";
                }
                visits.add(text);
                list_of_conflicts += text;
            }
            mbox.setText(TextFactory.getText("CookieProcessorCreationDialog.conflict_warning.title"));
            mbox.setMessage(TextFactory.getText("CookieProcessorCreationDialog.conflict_warning.message", new Object[] {list_of_conflicts}));
            int result = mbox.open();
            // Cancel restores the previous source, then re-derives the radios, field list and
            // editor contents from it. OK keeps the new source as written.
            if (result == SWT.CANCEL) {
                _cookie_source = orig;
                readCookieTypeSelection();
                setConfigurationFieldsInput();
                updateSelection();
            }
        }
        setOkStatus();
    }
    
    /**
     * Derives the mode radios from the working source: a piecewise source selects set or delete by
     * its flag, and any other source (including null) selects the whole-cookie-line mode.
     */
    private void readCookieTypeSelection() {
        _delete_cookie.setSelection(false);
        _set_cookie.setSelection(false);
        _cookie_line.setSelection(false);
        if (_cookie_source instanceof CookieAssemblyDataSource) {
            if (((CookieAssemblyDataSource)_cookie_source).isDelete()) {
                _delete_cookie.setSelection(true);
            } else {
                _set_cookie.setSelection(true);
            }
        } else {
            _cookie_line.setSelection(true);
        }
    }
    
    /**
     * The checks are independent ifs, but readCookieTypeSelection leaves exactly one mode radio
     * selected, so one list is used.
     */
    private void setConfigurationFieldsInput() {
        if (_cookie_line.getSelection()) {
            _configurable_fields_viewer.setInput(new Object[] { COOKIE });
        }
        if (_set_cookie.getSelection()) {
            _configurable_fields_viewer.setInput(SET_COOKIE_FIELDS.toArray());
        }
        if (_delete_cookie.getSelection()) {
            _configurable_fields_viewer.setInput(DELETE_COOKIE_FIELDS.toArray());
        }
        // Always moves the selection to the first field; callers follow with updateSelection
        // because this does not fire the selection listener.
        _configurable_fields.setSelection(_configurable_fields.getTopItem());
    }
    
    /**
     * Collects the fields that lost or changed a value between the two snapshots, excluding the
     * edited field itself. The edited field is recognised by begin and end, its own old and new
     * values. Another field holding those same two objects, such as "name" and "delete-by-name"
     * which share one component, is excluded too.
     */
    private final static Set<String> takeDifference(Map<String,DataSource> dss,
                                                    Map<String,DataSource> other,
                                                    DataSource begin,
                                                    DataSource end) {
        Set<String> result = new HashSet<String>();
        for (String field: ALL_FIELDS) {
            if ((dss.get(field) == null) && (other.get(field) == null)) {
                continue;
            }
            // A field that was empty before only gained a value, which loses nothing, so it is not
            // reported.
            if (dss.get(field) == null) {
                // something was added.
                continue;
            }
            if (dss.get(field).equals(other.get(field))) {
                continue;
            }
            // Identity, not equality, is used here, so only fields that held exactly the edited
            // objects are skipped.
            if ((begin == dss.get(field)) && (end == other.get(field))) {
                continue;
            }
            result.add(field);
        }
        return result;
    }
    
    /**
     * Reads every field through its accessor, including the derived "cookie" concatenation, keyed
     * by field name.
     */
    private Map<String,DataSource> takeSnapshot() {
        Map<String,DataSource> result = new HashMap<String,DataSource>();
        for (String field: ALL_FIELDS) {
            result.put(field, ACCESSORS.get(field).getComponent(this));
        }
        return result;
    }
    
    /**
     * After the base class has built the contents, including the tree, the first field is selected
     * and recorded as the last good selection. updateSelection then loads it into the editor.
     */
    @Override
    protected Control createContents(Composite parent)
    {
        Control content = super.createContents(parent);
        _configurable_fields.setSelection(_configurable_fields.getTopItem());
        _most_recent_selection = _configurable_fields_viewer.getSelection();
        updateSelection();
        return content;
    }
    
    /**
     * Refreshes the tree colours, then sets the OK button, the message line and which controls are
     * enabled. The message shows the timing error first, then the editor's error, then the source
     * text.
     */
    private void setOkStatus()
    {
        _configurable_fields_viewer.refresh();
        boolean extractor_timing_ok = true;
        // extractors can only be used when running after the response
        if (_priority != 2 && _cookie_source != null) {
            // Replaces every embedded extractor inside the source with an empty fixed value. A
            // result that is not the same object as the source is taken to mean at least one
            // extractor was present.
            DataSource scrap_extractors = _cookie_source.replaceReferences(new DataSourceReplacementContext(new DataSourceReplacementContext.ReplacementFilter() {
                public DataSource map(DataSource orig,
                                      DataSourceReplacementContext context)
                {
                    if (orig instanceof EmbeddedExtractorDataSource) {
                        return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "");
                    } else {
                        return orig;
                    }
                }
            }, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH, null));
            if (scrap_extractors != _cookie_source) {
                extractor_timing_ok = false;
            }
        }
        // OK requires a non-null source, a valid editor value, and no extractors when the
        // processor runs before the request.
        setOkStatus(_cookie_source != null &&
                    _datasource_editor.isValid() == null &&
                    extractor_timing_ok);
        if (!extractor_timing_ok) {
            setMessage(TextFactory.getText("CookieProcessorCreationDialog.bad_cookie_timing"), IMessageProvider.ERROR);
        } else if (_datasource_editor.isValid() != null) {
            setMessage(_datasource_editor.isValid(), IMessageProvider.ERROR);
        } else if (_cookie_source != null) {
            setMessage(_cookie_source.toString());
        } else {
            setMessage(TextFactory.getText("CookieProcessorCreationDialog.null_datasource"));
        }
        // While the editor holds an invalid value, the mode radios and field tree are disabled so
        // the user stays on the field being edited.
        boolean ok = _datasource_editor.isValid() == null;
        _cookie_line.setEnabled(ok);
        _delete_cookie.setEnabled(ok);
        _set_cookie.setEnabled(ok);
        _configurable_fields.setEnabled(ok);
    }
    
    /**
     * Entries are built each time the editor asks for them, for the given transaction.
     */
    private DataSourceEditorEntry.Factory getDataSourceEntryFactory(final HttpTransaction originating_transaction)
    {
        return new DataSourceEditorEntry.Factory() {
            public DataSourceEditorEntry[] createEntries()
            {
                return getDataSourceEntries(originating_transaction);
            }
        };
    }
    
    /**
     * Lists the editor's choices in order: a single-value extractor, the two cookie extractors,
     * then the general entries that need no context or configuration or that are HTTP-related.
     */
    private DataSourceEditorEntry[] getDataSourceEntries(HttpTransaction originating_transaction)
    {
        // Extractors need a response to read, so every extractor entry is enabled only while the
        // processor runs after the response. The rule reads the radio each time it is asked.
        EmbeddedExtractorDatasourceEditor.EnabledRule any_extractors_enabled = new EmbeddedExtractorDatasourceEditor.EnabledRule() {
            public boolean isEnabled() {
                return _after_response.getSelection();
            }
        };
        // The cookie extractors produce a whole piecewise source, so they are offered only in
        // cookie-line mode, where the single "cookie" field replaces the source.
        EmbeddedExtractorDatasourceEditor.EnabledRule cookie_extractors_enabled = new EmbeddedExtractorDatasourceEditor.EnabledRule() {
            public boolean isEnabled() {
                return any_extractors_enabled.isEnabled() && _cookie_line.getSelection();
            }
        };
        EmbeddedExtractorDatasourceEditor.EmbeddedExtractorDatasourceEditorEntry embedded_cookie_extractor = 
            EmbeddedExtractorDatasourceEditor.createDataSourceEditorEntry(originating_transaction,
                                                                          COOKIE_SPECIALIZATION,
                                                                          COOKIE_EXTRACTOR_DATASOURCE_RULE,
                                                                          "CookieProcessorCreationDialog.extract_piecewise_cookie",
                                                                          cookie_extractors_enabled);
        EmbeddedExtractorDatasourceEditor.EmbeddedExtractorDatasourceEditorEntry embedded_delete_cookie_extractor = 
            EmbeddedExtractorDatasourceEditor.createDataSourceEditorEntry(originating_transaction,
                                                                          DELETE_COOKIE_SPECIALIZATION,
                                                                          DELETE_COOKIE_EXTRACTOR_DATASOURCE_RULE,
                                                                          "CookieProcessorCreationDialog.extract_and_delete_piecewise_cookie",
                                                                          cookie_extractors_enabled);
        EmbeddedExtractorDatasourceEditor.EmbeddedExtractorDatasourceEditorEntry  single_value_extractor = 
            EmbeddedExtractorDatasourceEditor.createSingleValueExtractorDataSourceEditorEntry(originating_transaction,
                                                                                              any_extractors_enabled);
        List<DataSourceEditorEntry> result = new ArrayList<DataSourceEditorEntry>();
        result.add(single_value_extractor);
        result.add(embedded_cookie_extractor);
        result.add(embedded_delete_cookie_extractor);
        result.addAll(Arrays.asList(DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS,
                                                                         DataSourceEditorEntry.Attribute.UNCONFIGURED,
                                                                         DataSourceEditorEntry.Attribute.HTTP
                                                                        ).createEntries()));
        return result.toArray(new DataSourceEditorEntry[] {});
    }
    
    /** the original cookie processor to edit. */
    private final CookieProcessor _original;
    /**
     * Last tree selection accepted while the editor was valid; updateSelection restores it when
     * the editor is invalid.
     */
    private ISelection _most_recent_selection = null;
    private SelectableDatasourceEditor _datasource_editor;
    /**
     * Working source that every accessor reads and writes; createActor builds the processor from
     * it.
     */
    private DataSource _cookie_source;
    /**
     * 2 runs after the response, 3 before the request.
     */
    private int _priority;
    private final Repository _repo;
    private final HTTPTestCase _testcase;
    private HttpTransaction _txn;
    
    /**
     * Accessor for the "cookie" field. Setting it replaces the whole working source, and reading
     * it gives the concatenation for a piecewise source or the source itself otherwise.
     */
    private static Accessor setCookie()
    {
        return new Accessor() {
            public void setComponent(CookieProcessorCreationDialog dialog, DataSource source)
            {
                dialog._cookie_source = source;
            }
            public DataSource getComponent(CookieProcessorCreationDialog dialog)
            {
                DataSource result = dialog._cookie_source;
                if (result instanceof CookieAssemblyDataSource) {
                    result = ((CookieAssemblyDataSource)dialog._cookie_source).getConcatenation();
                }
                return result;
            }
        };
    }
    
    /**
     * Variable names a cookie extractor may define; each maps to one component in
     * CookieDataSourceRule.
     */
    private static final List<String> VALID_COOKIE_VARIABLES = Arrays.asList(new String[] {
        "*name",
        "*value",
        "*path",
        "*domain",
        "*expires"
    });
    /**
     * Checks and suggests extractor variable names for a cookie to set or to delete.
     */
    private static class CookieExtractorSpecialization implements ExtractorEditPane.ExtractorSpecialization
    {
        private final boolean _delete;
        
        public CookieExtractorSpecialization(boolean delete) {
            _delete = delete;
        }
        
        /**
         * Rejects any list without "*name", with an unknown name, or with "*value" in delete mode.
         * Null entries are skipped. Examples: {"*name", "*value"} passes for setting but fails for
         * deleting, {"*value"} fails for lacking "*name", and {"*name", "*foo"} fails.
         */
        public ExtractorEditPane.UserStateVariableValidationResult validate(String[] variables)
        {
            List<String> variables_list = Arrays.asList(variables);
            boolean fail = false;
            if (!variables_list.contains("*name")) {
                fail = true;
            }
            for (String variable: variables_list) {
                if (variable == null || variable == null) {
                    continue;
                }
                if (_delete && "*value".equals(variable)) {
                    fail = true;
                }
                if (!VALID_COOKIE_VARIABLES.contains(variable)) {
                    fail = true;
                }
            }
            if (fail) {
                return ExtractorEditPane.reject(TextFactory.getText("CookieProcessorCreationDialog.invalid_cookie_extractor"));
            } else {
                return ExtractorEditPane.accept();
            }
        }
        /**
         * Each suggestion is one space-separated variable list; the delete suggestions leave out
         * "*value", which validate rejects in delete mode.
         */
        public String[] suggestVariables()
        {
            if (_delete) {
                return new String[] { "*name", "*name *path *domain *expires" };
            } else {
                return new String[] { "*name *value", "*name *value *path *domain *expires", "*name" };
            }
        }
        public boolean preferRegex()
        {
            return true;
        }
        
    }
    
    private static final ExtractorEditPane.ExtractorSpecialization COOKIE_SPECIALIZATION = new CookieExtractorSpecialization(false);
    private static final ExtractorEditPane.ExtractorSpecialization DELETE_COOKIE_SPECIALIZATION = new CookieExtractorSpecialization(true);
    
    /**
     * Turns an extractor's variable names into a piecewise cookie source that reads each component
     * from the user-state variable of the same name.
     */
    private static class CookieDataSourceRule implements EmbeddedExtractorDatasourceEditor.DataSourceRule
    {
        private final boolean _delete;
        
        public CookieDataSourceRule(boolean is_delete) {
            _delete = is_delete;
        }
        
        /**
         * "*name" is always used, relying on the validator's rule that it is present; other
         * components are set only when their variable appears. Example: {"*name", "*path"} gives
         * name and path, and value, domain and expires stay null.
         */
        public DataSource fromVariableNames(String[] variables)
        {
            Collection<String> var_list = Arrays.asList(variables);
            DataSource name = null;
            DataSource value = null;
            DataSource path = null;
            DataSource domain = null;
            DataSource expires = null;
            DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();
            name = new UserStateSource(init, "*name");
            if (var_list.contains("*value")) {
                value = new UserStateSource(init, "*value");
            }
            if (var_list.contains("*path")) {
                path = new UserStateSource(init, "*path");
            }
            if (var_list.contains("*domain")) {
                domain = new UserStateSource(init, "*domain");
            }
            if (var_list.contains("*expires")) {
                expires = new UserStateSource(init, "*expires");
            }
            // The delete flag comes from the rule, so a source from the delete extractor opens in
            // delete mode.
            return new CookieAssemblyDataSource(init, name, value, path, domain, expires).setDelete(_delete);
        }
        
    }
    
    private static EmbeddedExtractorDatasourceEditor.DataSourceRule COOKIE_EXTRACTOR_DATASOURCE_RULE = new CookieDataSourceRule(false);
    private static EmbeddedExtractorDatasourceEditor.DataSourceRule DELETE_COOKIE_EXTRACTOR_DATASOURCE_RULE = new CookieDataSourceRule(true);
    
    /**
     * Accessor for one component of a piecewise source. Writing through it also sets the delete
     * flag, so the delete-by fields move the source into delete mode and the others move it into
     * set mode.
     */
    private static Accessor byComponent(final CookieAssemblyDataSource.Component component, final boolean should_delete) {
        return new Accessor() {
            public void setComponent(CookieProcessorCreationDialog dialog, DataSource source)
            {
                // A non-piecewise source is replaced by an empty piecewise one first. This drops
                // the old cookie line, which updateDataSource then reports as a conflict.
                if (!(dialog._cookie_source instanceof CookieAssemblyDataSource)) {
                    dialog._cookie_source = new CookieAssemblyDataSource(
                            DataSourceInitializer.createUserInitiatedContext(), null, null, null, null, null).setComponent(component, source);
                }
                dialog._cookie_source = ((CookieAssemblyDataSource)dialog._cookie_source).setComponent(component, source)
                                                                                               .setDelete(should_delete);
            }
            
            // Reads the component regardless of the delete flag, so "name" and "delete-by-name"
            // show the same value; a non-piecewise source has no components and gives null.
            public DataSource getComponent(CookieProcessorCreationDialog dialog)
            {
                if (dialog._cookie_source instanceof CookieAssemblyDataSource) {
                    return ((CookieAssemblyDataSource)dialog._cookie_source).getComponent(component);
                } else {
                    return null;
                }
            }
        };
    }
    
    /**
     * Reads or writes one named field of a dialog's working source; the implementations update
     * _cookie_source in place.
     */
    private interface Accessor {
        public void setComponent(CookieProcessorCreationDialog dialog, DataSource source);
        public DataSource getComponent(CookieProcessorCreationDialog dialog);
    }
    
    /**
     * Field name to accessor, for all ten fields.
     */
    private static final Map<String, Accessor> ACCESSORS;
    /**
     * Order in which snapshots and differences walk the fields.
     */
    private static final List<String> ALL_FIELDS;
    /**
     * Tree contents in set mode; "value" is absent from DELETE_COOKIE_FIELDS, matching the
     * validator's rule for deletion.
     */
    private static final List<String> SET_COOKIE_FIELDS;
    private static final List<String> DELETE_COOKIE_FIELDS;
    
    /**
     * These names double as text key suffixes for the tree labels and conflict messages.
     */
    private static final String COOKIE = "cookie";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String PATH = "path";
    private static final String DOMAIN = "domain";
    private static final String EXPIRES = "expires";
    private static final String DELETE_BY_NAME = "delete-by-name";
    private static final String DELETE_BY_PATH = "delete-by-path";
    private static final String DELETE_BY_DOMAIN = "delete-by-domain";
    private static final String DELETE_BY_EXPIRES = "delete-by-expires";
    
    static {
        // Each field is added to the list and the map together, so every name in ALL_FIELDS has an
        // accessor.
        List<String> all_fields = new ArrayList<String>();
        Map<String, Accessor> accessors = new HashMap<String, Accessor>();
        all_fields.add(COOKIE);
        accessors.put(COOKIE, setCookie());
        all_fields.add(NAME);
        accessors.put(NAME, byComponent(CookieAssemblyDataSource.Component.NAME, false));
        all_fields.add(VALUE);
        accessors.put(VALUE, byComponent(CookieAssemblyDataSource.Component.VALUE, false));
        all_fields.add(PATH);
        accessors.put(PATH, byComponent(CookieAssemblyDataSource.Component.PATH, false));
        all_fields.add(DOMAIN);
        accessors.put(DOMAIN, byComponent(CookieAssemblyDataSource.Component.DOMAIN, false));
        all_fields.add(EXPIRES);
        accessors.put(EXPIRES, byComponent(CookieAssemblyDataSource.Component.EXPIRES, false));
        all_fields.add(DELETE_BY_NAME);
        accessors.put(DELETE_BY_NAME, byComponent(CookieAssemblyDataSource.Component.NAME, true));
        all_fields.add(DELETE_BY_PATH);
        accessors.put(DELETE_BY_PATH, byComponent(CookieAssemblyDataSource.Component.PATH, true));
        all_fields.add(DELETE_BY_DOMAIN);
        accessors.put(DELETE_BY_DOMAIN, byComponent(CookieAssemblyDataSource.Component.DOMAIN, true));
        all_fields.add(DELETE_BY_EXPIRES);
        accessors.put(DELETE_BY_EXPIRES, byComponent(CookieAssemblyDataSource.Component.EXPIRES, true));
        ALL_FIELDS = Collections.unmodifiableList(all_fields);
        SET_COOKIE_FIELDS = Arrays.asList(new String[] { NAME, VALUE, PATH, DOMAIN, EXPIRES });
        DELETE_COOKIE_FIELDS = Arrays.asList(new String[] { DELETE_BY_NAME, DELETE_BY_PATH, DELETE_BY_DOMAIN, DELETE_BY_EXPIRES });
        ACCESSORS = Collections.unmodifiableMap(accessors);
    }
}
