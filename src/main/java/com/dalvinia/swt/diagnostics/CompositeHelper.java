/*
 * Debugging helpers for SWT control trees. They lay out the nearest suitable ancestor of a
 * control, mark text fields and the grid-laid-out composites holding them to grab spare width, and
 * paint a subtree's background. The background is either one colour or a four-colour pattern
 * repeating by depth so nesting is visible. Each walk is recursive, upward through getParent() or
 * downward through getChildren().
 */
package com.dalvinia.swt.diagnostics;

import com.dalvinia.plugin.wpicore.ColorCache;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class CompositeHelper
  {

    /**
     * Walks up from the given control and calls layout(true, true) on the first composite that is a TabFolder, a
     * SashForm, an ExpandableComposite or has no parent. It is safest to explicitly call layout in the proper place,
     * but this can be used when a newly inserted widget needs its ancestors laid out again.
     */
    public static void layoutAncestors(Control control)
      {
        boolean should_layout_here;
        if (control == null) { return; }
        should_layout_here = false;
        should_layout_here |= control instanceof TabFolder;
        should_layout_here |= control instanceof SashForm;
        should_layout_here |= control instanceof ExpandableComposite;
        should_layout_here |= control.getParent() == null;
        // Only a Composite can be laid out, so a plain control with no parent recurses with a null
        // parent and the method returns doing nothing.
        should_layout_here &= (control instanceof Composite);
        if (should_layout_here)
          {
            ((Composite) control).layout(true, true);
          }
        else
          {
            layoutAncestors(control.getParent());
          }
      }


    /**
     * Returns true if control or any descendant should grab excess width, and sets
     * grabExcessHorizontalSpace on each control on that path whose layout data is GridData. For
     * example, a composite holding a Text with GridData gets the Text's grab set, the call returns
     * true, and the composite's own GridData gets grab set too.
     */
    public static boolean makeHorizontalExpandy(Control control)
      {
        boolean do_it = false;
        if (!(control instanceof Composite) && control.getLayoutData() instanceof GridData
            && ((GridData) control.getLayoutData()).grabExcessHorizontalSpace == true)
          { return true; }
        if (control instanceof Composite)
          {
            for (Control child : ((Composite) control).getChildren())
              {
                // The recursive call runs for every child because compound |= does not
                // short-circuit, so all subtrees are updated even after one returns true.
                do_it |= makeHorizontalExpandy(child);
              }
          }
        if (control instanceof Text)
          {
            do_it = true;
          }
        if (do_it && control.getLayoutData() instanceof GridData)
          {
            ((GridData) control.getLayoutData()).grabExcessHorizontalSpace = do_it;
          }
        return do_it;
      }


    public static void colorize(Control c, Color color)
      {
        c.setBackground(color);
        if (c instanceof Composite)
          {
            Composite parent = (Composite) c;
            for (Control child : parent.getChildren())
              {
                colorize(child, color);
              }
          }
      }


    public static void colorize(Control c)
      {
        colorize(0, c);
      }


    private static void colorize(int depth, Control c)
      {
        // Depth wraps modulo the table length, so levels 0, 1, 2, 3, 4 get colours 0, 1, 2, 3, 0.
        depth = depth % COLORS.length;
        c.setBackground(COLORS[depth]);
        if (c instanceof Composite)
          {
            Composite parent = (Composite) c;
            for (Control child : parent.getChildren())
              {
                colorize(depth + 1, child);
              }
          }
      }

    private static Color[] COLORS = new Color[4];
    static
      {
        COLORS[0] = ColorCache.BLACK;
        COLORS[1] = ColorCache.GOUCH_BLUE;
        COLORS[2] = ColorCache.WHITE;
        COLORS[3] = ColorCache.RECORDING_LIGHT_RED;
      }
  }
