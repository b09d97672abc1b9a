/*
 * Renames a single navigator item as an undoable operation wrapped around a one-item selection.
 * The per-resource step saves the current name, makes the requested name unique among the item's
 * related names, and applies it. Undo applies the saved name again. Every rename goes through one
 * helper that also updates open editors and requests a refresh.
 */
package com.peltanor.plugin.wpicore.navigator2.operations;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.util.NameManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Renames one navigator item, optionally rewriting the references to it (e.g. the testcases
 * using a dataset), and tells open editors about the new name. A name that a sibling already has
 * gets a number appended.
 */
public class NavigatorRenameOperation extends AbstractNavigatorOperation
{
    public NavigatorRenameOperation(String new_name, NavigatorResource resource, boolean rename_references)
    {
        super(TextFactory.getTranslatableText("Rename_X"), new NavigatorSelection(resource));
        _new_name = new_name;
        _rename_references = rename_references;
    }


    @Override
    protected void doToResource(NavigatorResource resource)
    {
        _old_name = resource.getName();
        // The item's own name is removed from a copy, so keeping the same name isn't counted as a
        // clash with the item itself.
        List<String> others = new ArrayList<String>(resource.getRelatedNames());
        others.remove(_old_name);
        rename(resource, NameManager.synthesizeName(_new_name, others));
    }


    @Override
    protected void undoToResource(NavigatorResource resource)
    {
        // Restores the name saved at the last redo, passing the same references flag that redo
        // used.
        rename(resource, _old_name);
    }


    private void rename(NavigatorResource resource, String name)
    {
        resource.setName(name, _rename_references);
        EditorManager.getInstance().updateEditorName(resource, name);
        RefreshManager.getInstance().refreshSoon();
    }


    private final String _new_name;
    private final boolean _rename_references;
    /**
     * Set on each redo and null until the first one, which undo relies on having run.
     */
    private String _old_name;
}
