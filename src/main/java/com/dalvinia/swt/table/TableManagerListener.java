/*
 * Callback contract a table manager uses to pull everything it displays and to push edits back. It
 * asks for the row elements and, per cell, the text, image, colours, tooltip, editability and
 * combo choices. It reports column clicks, cell text changes, key presses and the start and end of
 * editing.
 */
package com.dalvinia.swt.table;

import com.dalvinia.swt.ComboData;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * The model behind a TableManager: rows, cell contents and colours, and the editing events.
 */
public interface TableManagerListener
{
    Object[] getElements();

    String getText(Object item, int column);

    Image getImage(Object item, int column);

    RGB getForeground(Object item, int column);

    RGB getBackground(Object item, int column);

    String getTooltip(Object item, int column);

    /** Called for each row item when its table item is created. */
    void initializeItem(Object item);

    Object getEmptyRowItem();

    boolean isEditable(Object item, int column);

    /**
     * Takes the column first and the row second, the reverse of the order used by textModified and
     * the key callbacks.
     */
    ComboData getComboItems(int column, int row);

    Listener getColumnListener(int column);

    void handleEvent(Event event);

    void columnSelected(int column);

    void columnModified(String text, Object item, int column);

    void textModified(Object item, int row, int column, String text);

    void keyPressed(KeyEvent e, int row, int column, String text);

    void keyReleased(KeyEvent e, int row, int column, String text);

    void editStarted();

    void editCompleted();

    boolean validToSave();
}
