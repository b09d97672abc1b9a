/*
 * Builds a real SWT table through ColumnManager from two ColumnData descriptions and checks each
 * column's text, tooltip and alignment. It then checks that hiding a column collapses it to width
 * 0 and locks resizing, and that showing it restores both. The manager is constructed while
 * Platform is statically mocked. The table is made afterwards inside its own composite.
 */
package com.dalvinia.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/** ColumnManager builds real table columns from ColumnData and hides/shows them. */
class ColumnManagementTest
{
    /**
     * Minimal ColumnUser with no column listeners and no tooltips; validToSave returns false.
     */
    private static final ColumnUser USER = new ColumnUser()
    {
        public Listener getColumnListener(int index)
        {
            return null;
        }

        public String getSettingsKey()
        {
            return "test";
        }

        public boolean validToSave()
        {
            return false;
        }

        public String findTooltip(Object item, int column)
        {
            return null;
        }
    };

    @Test
    void columnsAreBuiltHiddenAndShownAgain()
    {
        Shell shell = new Shell(Display.getDefault());
        shell.setSize(400, 300);
        ColumnManager manager;
        // outside the platform no bundle holds the icons: each is the missing-image placeholder
        try (MockedStatic<Platform> platform = Mockito.mockStatic(Platform.class))
        {
            // Default widths for two columns are 80 and 60; the static mock covers only this
            // constructor and stops when the try block closes.
            manager = new ColumnManager(USER, 2, new int[] { 80, 60 });
        }
        Composite body = new Composite(shell, SWT.NONE);
        body.setSize(380, 280);
        Table table = new Table(body, SWT.BORDER);
        table.setSize(380, 280);
        // The first entry uses the longer constructor with a tooltip, and 40 in the second is the
        // value the later width check treats as that column's minimum.
        ColumnData[] columns = {
            new ColumnData("Name", "The name", false, 50, true, true, false, SWT.LEFT, true, 80),
            new ColumnData("Size", false, 40, false, false, false, SWT.RIGHT),
        };
        manager.createColumns(table, columns, body);

        assertEquals(2, table.getColumnCount());
        assertEquals("Name", table.getColumn(0).getText());
        assertEquals("The name", table.getColumn(0).getToolTipText());
        assertEquals(SWT.RIGHT, table.getColumn(1).getAlignment());

        // Hiding column 1 sets its width to 0 and makes it non-resizable, so it cannot be dragged
        // open.
        manager.hideColumns(new int[] { 1 });
        assertEquals(0, table.getColumn(1).getWidth());
        assertFalse(table.getColumn(1).getResizable());
        assertFalse(manager.isShowingColumn(1));

        // Showing it again gives a width of at least 40, which is not necessarily the width it had
        // before hiding.
        manager.showColumns(new int[] { 1 });
        assertTrue(manager.isShowingColumn(1));
        assertTrue(table.getColumn(1).getWidth() >= 40, "shown again at least at its minimum width");
        assertTrue(table.getColumn(1).getResizable());
        // Disposing the shell also disposes the composite, the table and its columns.
        shell.dispose();
    }
}
