/*
 * Lets an implementation start and stop handling commands for one cell editor at a time;
 * KeyFilterDisabler is one.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.CellEditor;

/**
 * Routes workbench commands (copy, paste, delete...) to cell editors while they are active,
 * instead of to the part's own handlers.
 */
public interface ICellEditorCommandRedirectionHandler
{
    void addEditor(CellEditor editor);

    void removeEditor(CellEditor editor);
}
