package com.dalvinia.swt;

import org.eclipse.swt.widgets.Listener;

/**
 * The owner of the columns a ColumnManager builds.
 */
public interface ColumnUser extends TooltipProvider
{
    /** @return a listener for selections of the column header, or null */
    Listener getColumnListener(int index);

    /** @return the settings key the column sizes are stored under */
    String getSettingsKey();

    /** @return whether the current column sizes may be saved */
    boolean validToSave();
}
