/*
 * Caches one SWT Color per RGB for a display and creates each colour on its first request. Callers
 * share these colours and must leave disposing them to clear or dispose.
 */
package com.dalvinia.jface;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * One Color per RGB for a display, freed by clear or dispose.
 */
public class SharedColorCache
{
    public SharedColorCache(Display display)
    {
        _display = display;
    }

    /** @return the cached colour, or null for a null rgb */
    public Color getColor(RGB rgb)
    {
        if (rgb == null)
            return null;
        Color c = _colors.get(rgb);
        if (c == null)
        {
            // A Color holds a native resource, so each one created here stays in the map until
            // clear disposes it.
            c = new Color(_display, rgb);
            _colors.put(rgb, c);
        }
        return c;
    }

    /** Frees all colours; the cache can be used again afterwards. */
    public void clear()
    {
        for (Color c : _colors.values())
            c.dispose();
        _colors.clear();
    }

    public void dispose()
    {
        clear();
    }

    private final Display _display;
    private final Map<RGB, Color> _colors = new HashMap<RGB, Color>();
}
