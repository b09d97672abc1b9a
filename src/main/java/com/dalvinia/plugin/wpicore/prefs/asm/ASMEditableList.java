/*
 * Ties an EditableList to the preference page it sits on, so that the ASMPreferencePageFamily
 * learns which page changed.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.dalvinia.swt.helpers.EditableList;

import java.util.Set;

import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * An EditableList on an ASM preference page: every change marks the page dirty in the
 * ASMPreferencePageFamily, so OK offers to re-run ASM.
 */
class ASMEditableList extends EditableList
{
    private final IWorkbenchPreferencePage _page;

    ASMEditableList(Set items, IWorkbenchPreferencePage page)
    {
        super(items);
        _page = page;
    }

    @Override
    public void dataChanged()
    {
        // The list's own change handling runs first, and only then is the page marked dirty, on
        // every change without exception.
        super.dataChanged();
        ASMPreferencePageFamily.getInstance().setDirty(_page);
    }

    @Override
    public void setItems(Set items)
    {
        super.setItems(items);
    }
}
