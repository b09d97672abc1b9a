/*
 * Checks that a pulldown cell editor opened by double-click closes without changing the cell or
 * reporting an edit when focus leaves it with nothing selected. A TableUser records every
 * committed value, marks every cell editable, and offers two choices that do not include the
 * cell's current text. TableListener is attached to a one-column table. The double-click is sent
 * straight to the table's listeners, and the editor is then found among the table's children.
 */
package com.dalvinia.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

/** In-place editing of a pulldown table cell through TableListener. */
class TableListenerTest
{
    @Test
    void pulldownLeftWithoutChoiceClosesAndKeepsTheCell()
    {
        Shell shell = new Shell(Display.getDefault());
        shell.setSize(400, 300);
        Table table = new Table(shell, SWT.BORDER);
        table.setSize(380, 280);
        new TableColumn(table, SWT.LEFT).setWidth(200);
        TableItem item = new TableItem(table, SWT.NONE);
        item.setText(0, "Custom");
        // Collects text from both columnModified overloads, so a commit through either path shows
        // up here.
        final List<String> committed = new ArrayList<String>();
        TableUser user = new TableUser()
        {
            public void columnSelected(TableListener listener, int column, TableItem item) {}
            public void columnSelected(TableListener listener, int column, TreeItem item) {}
            public void columnModified(TableListener listener, String text, int row, int column)
            {
                committed.add(text);
            }
            public void columnModified(TableListener listener, String text, Object item, int column)
            {
                committed.add(text);
            }
            public void editStarted() {}
            public void editCompleted() {}
            public boolean isEditable(Object item, int column)
            {
                return true;
            }
            public ComboData getComboItems(int column, int row)
            {
                // the cell's value is not among the choices, so nothing is preselected
                return new ComboData(new String[] { "Slow", "Fast" }, "Custom");
            }
            public Object getEmptyRowItem()
            {
                return null;
            }
            public void keyPressed(KeyEvent e, int row, int column, String text) {}
            public void keyReleased(KeyEvent e, int row, int column, String text) {}
        };
        // The listener is not kept because it attaches itself to the table, and the double-click
        // below reaches it; the last array lists column 0, the column edited through the pulldown
        // here.
        new TableListener(user, table, new TableEditor(table), new TextData[0], new int[0], new int[] { 0 });
        // The shell is opened so the item has real bounds for the click position.
        shell.open();

        Rectangle cell = item.getBounds(0);
        Event click = new Event();
        // Aims 5 pixels into the cell and halfway down, so the click falls inside column 0 of the
        // only row.
        click.x = cell.x + 5;
        click.y = cell.y + cell.height / 2;
        // notifyListeners delivers the event synchronously, so the combo exists right after this
        // call without pumping the event loop.
        table.notifyListeners(SWT.MouseDoubleClick, click);
        WPCCombo combo = null;
        // If several WPCCombo children exist, the last one found is used.
        for (Control child : table.getChildren())
            if (child instanceof WPCCombo)
                combo = (WPCCombo) child;
        assertNotNull(combo, "double-click opens the pulldown");
        // GTK selects the first entry when the opened list takes the focus; the user picks none
        combo.deselectAll();
        // A synthetic focus loss tells the editor that the user has left it.
        combo.notifyListeners(SWT.FocusOut, new Event());

        assertTrue(combo.isDisposed(), "the pulldown closes");
        // The cell keeps its original text and no columnModified call was made.
        assertEquals("Custom", item.getText(0));
        assertTrue(committed.isEmpty(), "nothing was chosen, so nothing is committed");
        shell.dispose();
    }
}
