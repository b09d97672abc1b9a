/*
 * A marker element whose fixed toString is the text that GroupedComboViewer shows as its separator
 * line.
 */
package com.dalvinia.jface.viewers;

/**
 * An input element of a GroupedComboViewer that shows as a separator line and cannot be chosen.
 */
public class ComboSeparator
{
    @Override
    public String toString()
    {
        return "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
    }
}
