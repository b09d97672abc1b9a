/*
 * Adds a help link under a column viewer's tooltip, and the calls must come in a set order.
 * shouldCreateToolTip first clears a pending context. The label provider's tooltip lookup during
 * that check may then set it through setHelpContextMatch. createToolTipContentArea reads it last.
 * The context is static, so every viewer that uses this class shares it.
 */
package com.dalvinia.swt;

import com.webperfcenter.util.TextFactory;

import org.eclipse.help.IContext;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;

/**
 * Column tooltips that end with a help link when the label provider named a help context
 * (setHelpContextMatch) while the tooltip text was asked for.
 */
public class ColumnViewerToolTipSupportWithHelp extends ColumnViewerToolTipSupport
{
    public static void enableFor(ColumnViewer viewer)
    {
        // The new support hooks itself to the viewer's control, so no reference needs to be kept.
        new ColumnViewerToolTipSupportWithHelp(viewer);
    }

    /** Names the help context of the tooltip being built; called from getToolTipText. */
    public static void setHelpContextMatch(IContext context)
    {
        _pending_context = context;
    }

    protected ColumnViewerToolTipSupportWithHelp(ColumnViewer viewer)
    {
        // NO_RECREATE keeps the open tooltip while the mouse stays in the same area, and false
        // leaves automatic activation on.
        super(viewer, ToolTip.NO_RECREATE, false);
    }

    @Override
    protected boolean shouldCreateToolTip(Event event)
    {
        _pending_context = null;
        return super.shouldCreateToolTip(event);
    }

    @Override
    protected Composite createToolTipContentArea(Event event, Composite parent)
    {
        // The context is copied into a final local so the link listener keeps it after the static
        // field is cleared for the next tooltip.
        final IContext context = _pending_context;
        if (context == null)
            return super.createToolTipContentArea(event, parent);

        Composite area = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = layout.marginHeight = 0;
        area.setLayout(layout);
        // The standard tooltip content goes first in the grid, so the link sits beneath it.
        super.createToolTipContentArea(event, area);
        Link help = new Link(area, SWT.NONE);
        help.setText("<a>" + TextFactory.getText("Help") + "</a>");
        help.addListener(SWT.Selection, e ->
        {
            // The tooltip is hidden before help opens so it does not stay over the help view.
            hide();
            PlatformUI.getWorkbench().getHelpSystem().displayHelp(context);
        });
        return area;
    }

    private static IContext _pending_context;
}
