/*
 * Holds the horizontal and vertical alignment of one StackLayout2 child. The constructor always
 * sets both, replacing the FILL field defaults.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;

/**
 * Alignment of a child in a StackLayout2 (SWT.LEFT/RIGHT/CENTER/FILL and SWT.TOP/BOTTOM/CENTER/FILL).
 */
public class StackLayout2Data
{
    public StackLayout2Data(int horizontal, int vertical)
    {
        horizontalAlignment = horizontal;
        verticalAlignment = vertical;
    }

    public int horizontalAlignment = SWT.FILL;
    public int verticalAlignment = SWT.FILL;
}
