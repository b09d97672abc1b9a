/*
 * One shared, stateless INSTANCE can be added to any number of sections. On each expansion change
 * it adjusts the section's GridData and then lays out the parent so the grid takes up the new
 * space.
 */
package com.dalvinia.swt.events;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;

/**
 * Lets a section in a grid take extra vertical space only while expanded, and re-lays out its
 * parent when it opens or closes.
 */
public class SectionLayoutCollapser extends ExpansionAdapter
{
    public static final SectionLayoutCollapser INSTANCE = new SectionLayoutCollapser();

    @Override
    public void expansionStateChanged(ExpansionEvent e)
    {
        Control section = (Control) e.getSource();
        // Layout data that is not GridData is left alone, but the parent is still laid out.
        if (section.getLayoutData() instanceof GridData)
            resetLayoutData(e, (GridData) section.getLayoutData());
        section.getParent().layout(true, true);
    }

    /** Adjusts the section's grid data for its new state. */
    protected void resetLayoutData(ExpansionEvent evt, GridData layout_data)
    {
        layout_data.grabExcessVerticalSpace = evt.getState();
        // Expanded: grab extra height and fill it. Collapsed: take no extra height and sit at the
        // top.
        layout_data.verticalAlignment = evt.getState() ? SWT.FILL : SWT.BEGINNING;
    }
}
