/*
 * Per-child data for ToggleLayout: alignment constants and an optional toggle control, kept in
 * final package-visible fields that the layout reads directly.
 */
package com.dalvinia.swt;

/**
 * Alignment of a child in a ToggleLayout (SWT.LEFT/RIGHT/CENTER/FILL, SWT.TOP/BOTTOM/CENTER/FILL).
 * CENTER centres on the toggle control when one is given.
 */
public class ToggleLayoutData
{
    public ToggleLayoutData(int halign, int valign, org.eclipse.swt.widgets.Control toggle)
    {
        _halign = halign;
        _valign = valign;
        _toggle = toggle;
    }

    final int _halign;
    final int _valign;
    final org.eclipse.swt.widgets.Control _toggle;
}
