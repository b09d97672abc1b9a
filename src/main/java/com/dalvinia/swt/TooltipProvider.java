package com.dalvinia.swt;

/**
 * Supplies the tooltip of a table or tree cell for TooltipController.
 */
public interface TooltipProvider
{
    /** @return the tooltip for the row element and column, or null for none */
    String findTooltip(Object item, int columnIndex);
}
