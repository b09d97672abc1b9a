/*
 * Lazily created singleton that hands out one small derived system font and recreates it if it has
 * been disposed.
 */
package com.dalvinia.swt;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * Shared derived fonts, created on first use on the display thread and freed with the display.
 */
public class WPFontCache
{
    public static synchronized WPFontCache getInstance()
    {
        if (_instance == null)
            _instance = new WPFontCache();
        return _instance;
    }

    /** The system font two points smaller. */
    public Font getSmallFont()
    {
        if (_small == null || _small.isDisposed())
        {
            // This must run on a display thread, since Display.getCurrent() is null elsewhere.
            // disposeExec frees the font when that display shuts down.
            final Display display = Display.getCurrent();
            final Font font = SwtUtils.getLargerFont(display.getSystemFont(), -2, display);
            display.disposeExec(font::dispose);
            _small = font;
        }
        return _small;
    }

    private static WPFontCache _instance;
    private Font _small;
}
