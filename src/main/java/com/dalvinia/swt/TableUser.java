/*
 * Callback contract through which a TableListener reports cell selection, edits (by row index or
 * by row element) and key events to the owner of a table's or tree's data, and asks it which cells
 * are editable, which combo items a cell offers, and what element a new empty row holds.
 */
package com.dalvinia.swt;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Receives the in-place editing events of a TableListener.
 */
public interface TableUser
{
    void columnSelected(TableListener listener, int column, TableItem item);

    void columnSelected(TableListener listener, int column, TreeItem item);

    void columnModified(TableListener listener, String text, int row, int column);

    void columnModified(TableListener listener, String text, Object item, int column);

    void editStarted();

    void editCompleted();

    boolean isEditable(Object item, int column);

    ComboData getComboItems(int column, int row);

    /** @return the element of a new empty row, or null when rows cannot be added */
    Object getEmptyRowItem();

    void keyPressed(KeyEvent e, int row, int column, String text);

    void keyReleased(KeyEvent e, int row, int column, String text);
}
