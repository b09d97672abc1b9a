/*
 * Builds the context menu for the field table. setupActions keeps the inherited actions and adds
 * Edit and Show-in-editor actions, and each of these forwards the viewer's current selection to
 * FieldViewer. setupMenuForTable adds those two actions only when the context flags allow, then
 * the table-properties, filter and sorting items, all between two named group markers.
 * setupMenuForTable adds the two action fields, so setupActions must have run first.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;

public class FieldViewerCustomMenu extends XViewerCustomMenu
{
    public FieldViewerCustomMenu(FieldViewerContext settings)
    {
        _settings = settings;
    }

    @Override
    protected void setupMenuForTable()
    {
        // The PRE and POST group markers bracket the fixed items, so other contributions can be
        // placed by group name before or after them.
        MenuManager mm = xViewer.getMenuManager();
        mm.add(new GroupMarker("XVIEWER MENU GROUP PRE"));
        if (_settings.isShowEditMenu())
        {
            mm.add(_edit_action);
        }
        if (_settings.isShowInEditorMenuEnabled())
        {
            mm.add(_show_in_editor_action);
        }
        mm.add(new Separator());
        mm.add(tableProperties);
        mm.add(new Separator());
        mm.add(filterByColumn);
        mm.add(clearAllFilters);
        mm.add(clearAllSorting);
        mm.add(new GroupMarker("XVIEWER MENU GROUP POST"));
    }

    @Override
    protected void setupActions()
    {
        // Calling super first keeps the inherited actions that setupMenuForTable adds next to the
        // two created here.
        super.setupActions();
        // The cast needs xViewer to be a FieldViewer; any other viewer type throws
        // ClassCastException when the action runs.
        _edit_action = new Action(TextFactory.getText("Edit..."))
        {
            @Override
            public void run()
            {
                ((FieldViewer)xViewer).editSelection(xViewer.getSelection());
            }
        };
        _show_in_editor_action = new Action(TextFactory.getText("Show_In_Editor"))
        {
            @Override
            public void run()
            {
                ((FieldViewer)xViewer).showSelectionInEditor(xViewer.getSelection());
            }
        };
    }
    /**
     * The context whose flags decide which of the two extra actions appear in the menu.
     */
    private FieldViewerContext _settings;
    private Action _edit_action;
    private Action _show_in_editor_action;
}
