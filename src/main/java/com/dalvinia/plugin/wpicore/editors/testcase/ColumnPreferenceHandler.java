/*
 * Keeps one check-box action per registered URL viewer column, ties each action to a boolean in
 * the plugin's preference store, and builds the Columns menu from those actions. initialize must
 * run before registerColumn, because registration adds every column through the editor's
 * selectable viewer held in _url_viewer. A column's starting visibility comes from the temporary
 * map of unsaved selections when it has an entry, else from the stored preference, whose default
 * is the caller's guess. getVisibilitySelections and restoreVisibilitySelections let selections
 * that differ from the preferences be saved and applied to columns registered later.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.StackedSelectableUrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewerFactory;
import com.dalvinia.swt.PropertyColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A facade for the preferences and command code for setting URL viewer columns.  
 */
class ColumnPreferenceHandler
{
    /**
     * Sets the viewer that registerColumn and actions without a specific viewer work on; both
     * paths of registerColumn dereference it.
     */
    public void initialize(TestcaseEditorPane editor)
    {
        _url_viewer = editor.getSelectableViewer();
        _up_down_size_action.setEditor(editor.getEditor());
    }
    
    public void dispose()
    {
        // After this, registering a column, or toggling one that has no specific viewer, would
        // dereference a null viewer.
        _url_viewer = null;
        _up_down_size_action.dispose();
    }
    
    public void registerColumn(PropertyColumn<?> config, /*@Nullable*/UrlViewerFactory specific_viewer, boolean visibilityguess)
    {
        ColumnVisibilityChangeAction action = new ColumnVisibilityChangeAction(config, specific_viewer);
        // setDefault changes only the fallback, so a value the user already stored still wins in
        // getBoolean below; a column with property id "Size" uses key
        // "TestcaseEditor2.Column.Size".
        PREFERRED_COLUMN_VISIBILITY_PREFERENCES.setDefault(
            action.getPreferenceId(), visibilityguess);
        
        // Determine the column's initial visibility.
        boolean isvisible;
        {
            // The temporary map is keyed by column id, not by preference id.
            Boolean storedvisibility = _stored_column_visibility.get(action.getColumnId());
            if (storedvisibility != null)
                // Temporary storage of "dirty" settings while switching
                // urlviewer factories.
                isvisible = storedvisibility.booleanValue();
            else
                isvisible = PREFERRED_COLUMN_VISIBILITY_PREFERENCES.getBoolean(action.getPreferenceId());
        }
        action.setChecked(isvisible);
        // Create the column in the viewer.
        if (specific_viewer != null)
        {
            specific_viewer.addColumn(config, isvisible);
            _url_viewer.synchronizeActionWithViewer(action, specific_viewer);
        }
        else
            _url_viewer.addColumn(config, isvisible);
        // Registration order becomes the order of the menu entries and the order
        // resetColumnsToDefaults walks.
        _column_visibility_actions.add(action);        
    }

    public MenuManager createColumnSelections()
    {
        MenuManager mm = new MenuManager(TextFactory.getText("Columns"));
        mm.add( _up_down_size_action );
        mm.add(new Separator());
        for (IAction action : _column_visibility_actions)
            mm.add(action);
        mm.add(new Separator());
        mm.add(new Action(TextFactory.getText("ColumnPreferenceHandler.reset_columns")){
            @Override
            public void run()
            {
                resetColumnsToDefaults();
            }
        });
        return mm;
    }
    
    /**
     * Return the column visibility action for the given column id, or null
     * if the column is not registered.
     */
    public IAction getVisibilityAction(String column_id)
    {
        // Returns the first action whose id matches; column_id must not be null, since equals is
        // called on it.
        for (ColumnVisibilityChangeAction action : _column_visibility_actions)
            if (column_id.equals(action.getColumnId()))
                return action;
        return null;
    }

    class ColumnVisibilityChangeAction extends Action
    {
        private final PropertyColumn<?> _config;
        private final UrlViewerFactory _specific_viewer;
        
        ColumnVisibilityChangeAction(PropertyColumn<?> config, UrlViewerFactory specific_viewer)
        {
            // As a check-box action its checked state is flipped by the menu item before run is
            // called, so run reads the new state.
            super(config._heading, IAction.AS_CHECK_BOX);
            _config = config;
            _specific_viewer = specific_viewer;
        }

        String getColumnId()
        {
            return _config.getPropertyId();
        }

        String getPreferenceId()
        {
            return "TestcaseEditor2.Column." + getColumnId();
        }
        
        /**
         * Picks the viewer the same way registerColumn does: the column's own factory if it has
         * one, else the shared viewer.
         */
        void applySettingToViewer(boolean visible)
        {
            if (_specific_viewer != null)
                _specific_viewer.setColumnVisible(_config, visible);
            else
                _url_viewer.setColumnVisible(_config, visible);            
        }

        public void run()
        {
            boolean visible = isChecked();
            applySettingToViewer(visible);
            // Stores the choice as the preference, so it becomes the starting state for later
            // registrations that have no temporary entry.
            PREFERRED_COLUMN_VISIBILITY_PREFERENCES.setValue(getPreferenceId(), visible);
        }
    }
    
    void resetColumnsToDefaults()
    {
        // The isEmpty guard avoids calling clear on the initial Collections.emptyMap, which would
        // throw UnsupportedOperationException.
        if (!_stored_column_visibility.isEmpty())
            _stored_column_visibility.clear();
        for (ColumnVisibilityChangeAction act : _column_visibility_actions)
        {
            String prefid = act.getPreferenceId();
            // Removes the stored value so getBoolean returns the default set at registration, then
            // checks the action and updates the viewer to match.
            PREFERRED_COLUMN_VISIBILITY_PREFERENCES.setToDefault(prefid);
            boolean visible = PREFERRED_COLUMN_VISIBILITY_PREFERENCES.getBoolean(prefid);
            act.setChecked(visible);
            act.applySettingToViewer(visible);
        }
    }
    
    /**
     * Return current visibility selections relative to the preference values.
     */
    public Map<String, Boolean> getVisibilitySelections()
    {
        // Start with the stored values.
        Map<String, Boolean> selections = new LinkedHashMap<String, Boolean>(_stored_column_visibility);
        // Only columns whose checked state differs from the preference are recorded; a column
        // preferred visible but now unchecked adds columnId to false, while matching columns are
        // left out.
        for (ColumnVisibilityChangeAction action : _column_visibility_actions)
        {
            boolean checked = action.isChecked();
            if (checked != PREFERRED_COLUMN_VISIBILITY_PREFERENCES.getBoolean(action.getPreferenceId()))
                selections.put(action.getColumnId(), checked);
        }
        return selections;
    }
    
    /**
     * Save the given values for temporary application to columns
     * registered later.
     */
    public void restoreVisibilitySelections(Map<String, Boolean> values)
    {
        // Keeps the caller's map itself; resetColumnsToDefaults later calls clear on it, so a
        // non-empty map passed here must be mutable.
        _stored_column_visibility = values;
    }
    
    private final ShowUpDownSizesAction _up_down_size_action = new ShowUpDownSizesAction();

    private final List<ColumnVisibilityChangeAction> _column_visibility_actions = new ArrayList<ColumnVisibilityChangeAction>();    

    /**
     * Reference to editor viewer.
     */
    StackedSelectableUrlViewer _url_viewer;

    /**
     * Saved values for applying to factories that become
     * available after the viewer appears (since viewer factories
     * are switched after its creation).
     */
    private Map<String, Boolean> _stored_column_visibility = Collections.emptyMap();
    
    /**
     * Global preferences for column visibility.
     */
    static final IPreferenceStore PREFERRED_COLUMN_VISIBILITY_PREFERENCES = WpiCore.getDefault().getPreferenceStore();
}
