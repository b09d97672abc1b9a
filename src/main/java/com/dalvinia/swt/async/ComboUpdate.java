/*
 * Replaces a combo's items, selects an index, or does both, on the display thread.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.widgets.Combo;

public class ComboUpdate implements AsyncUpdateTarget
{
    public ComboUpdate(Combo combo, String[] entries, int selection)
    {
        _combo = combo;
        _entries = entries;
        _selection = selection;
    }

    public ComboUpdate(Combo combo, int selection)
    {
        _combo = combo;
        _entries = null;
        _selection = selection;
    }

    public void execute()
    {
        if (_combo.isDisposed())
            return;
        // All old items are removed first, so the combo ends up holding exactly these entries in
        // array order; null keeps the current items.
        if (_entries != null)
        {
            _combo.removeAll();
            for (String entry : _entries)
                _combo.add(entry);
        }

        // The index refers to the list after any replacement above; index 0 is the first new
        // entry.
        _combo.select(_selection);
    }

    private Combo           _combo;
    private String[]        _entries;
    private int             _selection;
    /** if enabled, causes async updater to dump debug info to log */
    public static boolean   _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
