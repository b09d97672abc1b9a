/*
 * Lays out small Spacer children in a shell and checks their bounds against the shell's client
 * area. The BorderLayout test uses gaps 4 and 2 and insets of 3, and checks that north spans the
 * width, west starts below north, and the centre takes the rest. The grid test checks an even
 * two-column split. It also checks that maximizing one child gives it the whole area and hides the
 * other.
 */
package com.dalvinia.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** BorderLayout's regions and MaximizableGridLayout's grid and maximized modes. */
class LayoutTest
{
    @Test
    void borderLayoutGivesTheCentreWhatTheEdgesLeave()
    {
        Shell shell = new Shell(Display.getDefault());
        // The assertions show that 4 is the horizontal gap between west and centre and 2 is the
        // vertical gap below north.
        BorderLayout layout = new BorderLayout(4, 2);
        layout.setInsets(3, 3);
        shell.setLayout(layout);
        Spacer north = new Spacer(shell, 10, 20);
        north.setLayoutData(BorderLayout.NORTH);
        Spacer west = new Spacer(shell, 30, 10);
        west.setLayoutData(BorderLayout.WEST);
        // A child with no layout data is placed in the centre region.
        Spacer centre = new Spacer(shell, 1, 1);
        shell.setSize(300, 200);
        Rectangle area = shell.getClientArea();
        shell.layout(true);

        assertEquals(new Rectangle(area.x + 3, area.y + 3, area.width - 6, 20), north.getBounds());
        Rectangle w = west.getBounds();
        assertEquals(30, w.width);
        // Example: with a client-area y of 0, west starts at 3 inset + 20 north height + 2 gap =
        // 25.
        assertEquals(area.y + 3 + 20 + 2, w.y);
        Rectangle c = centre.getBounds();
        assertEquals(w.x + 30 + 4, c.x);
        // The centre reaches the right and bottom edges less the 3-pixel inset, so it stretches
        // well past its 1×1 size.
        assertEquals(area.x + area.width - 3, c.x + c.width);
        assertEquals(area.y + area.height - 3, c.y + c.height);
        shell.dispose();
    }

    @Test
    void maximizableGridShowsOnlyTheMaximizedChild()
    {
        Shell shell = new Shell(Display.getDefault());
        // One row of two columns, with 10 pixels between the columns.
        MaximizableGridLayout layout = new MaximizableGridLayout(1, 2);
        layout.setSpacing(10, 0);
        shell.setLayout(layout);
        Spacer left = new Spacer(shell, 5, 5);
        Spacer right = new Spacer(shell, 5, 5);
        shell.setSize(300, 200);
        Rectangle area = shell.getClientArea();
        shell.layout(true);
        // Each column gets half the width left after the 10-pixel gap; with a client width of 290,
        // each gets 140.
        assertEquals((area.width - 10) / 2, left.getBounds().width);
        assertEquals(left.getBounds().x + left.getBounds().width + 10, right.getBounds().x);

        layout.setMaximized(right);
        shell.layout(true);
        // Once maximized, the right child fills the whole client area without spacing, and the
        // other child is hidden.
        assertEquals(area, right.getBounds());
        assertEquals(false, left.getVisible());
        shell.dispose();
    }
}
