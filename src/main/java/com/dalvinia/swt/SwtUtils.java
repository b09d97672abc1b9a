/*
 * Stateless static helpers for the UI layer. They walk a control tree to enable controls or add
 * listeners, and use reflection to tie a listener registration to a widget's lifetime. They also
 * place rectangles on monitors, derive fonts, and convert images pixel by pixel between SWT
 * ImageData and AWT BufferedImage. The geometry constrain helpers change the Rectangle passed in,
 * while the other helpers return new objects.
 */
package com.dalvinia.swt;

import com.webperfcenter.util.Debug;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Widget;

/**
 * Static helpers for SWT controls, geometry, fonts and images.
 */
public class SwtUtils
{
    /** Enables or disables a control and every control inside it. */
    public static void setEnabledRecursive(Control control, boolean enabled)
    {
        // Disposed controls are skipped because SWT throws on most calls to them. Children are
        // handled before their parent.
        if (control.isDisposed())
            return;
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren())
                setEnabledRecursive(child, enabled);
        control.setEnabled(enabled);
    }

    /** Adds the listener to a control and every control inside it. */
    public static void addListenerRecursive(Control control, int event_type, Listener listener)
    {
        // The same listener instance goes to every control in the tree, so it receives events from
        // all of them. Children created later are not covered.
        control.addListener(event_type, listener);
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren())
                addListenerRecursive(child, event_type, listener);
    }

    /** Disposes each widget that is not yet disposed. */
    public static void disposeAll(Widget[] widgets)
    {
        for (Widget w : widgets)
            if (w != null && !w.isDisposed())
                w.dispose();
    }

    /**
     * Adds listener to source (through its addListener method) and removes it (removeListener)
     * when the widget is disposed.
     */
    public static void registerListenerUntilDisposed(Widget widget, final Object source, final Object listener)
    {
        // The remove method is looked up first so the dispose handler can reuse it. It is null
        // when source has no public one-argument removeListener that accepts listener.
        final Method remove = findListenerMethod(source, "removeListener", listener);
        try
        {
            // If no addListener matches, the method is null and invoking it throws
            // NullPointerException. That, like reflection failures, is rethrown as
            // IllegalArgumentException.
            findListenerMethod(source, "addListener", listener).invoke(source, listener);
        }
        catch (ReflectiveOperationException | NullPointerException e)
        {
            throw new IllegalArgumentException(source + " does not accept " + listener, e);
        }
        // When widget is disposed, the listener is taken off source. Failures, including a null
        // remove method, are only logged, so disposal is not interrupted.
        widget.addListener(org.eclipse.swt.SWT.Dispose, e ->
        {
            try
            {
                remove.invoke(source, listener);
            }
            catch (ReflectiveOperationException | NullPointerException ex)
            {
                Debug.log.out("SwtUtils.registerListenerUntilDisposed() - unable to remove listener", ex);
            }
        });
    }

    private static Method findListenerMethod(Object source, String name, Object listener)
    {
        // Only public methods, including inherited ones, are searched. The first method whose
        // single parameter type accepts the listener's runtime class wins, so among overloads the
        // order of getMethods decides.
        for (Method m : source.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(listener))
            {
                // This is needed when a public method is declared in a non-public class, which
                // reflection would otherwise refuse to call.
                m.setAccessible(true);
                return m;
            }
        return null;
    }

    /** The bounds of a control in display coordinates. */
    public static Rectangle toDisplayBounds(Control control)
    {
        // getBounds is relative to the parent's client area, so only the origin needs translating.
        // A parentless shell's bounds are already in display coordinates.
        Rectangle b = control.getBounds();
        Composite parent = control.getParent();
        Point p = parent == null ? new Point(b.x, b.y) : parent.toDisplay(b.x, b.y);
        return new Rectangle(p.x, p.y, b.width, b.height);
    }

    /** A rectangle of the given size centred on another. */
    public static Rectangle centerOn(Point size, Rectangle on)
    {
        // Integer division truncates the offset. For example, size 100x50 on (0,0,301,200) gives
        // (100,75,100,50). A larger size gives negative offsets, so it overhangs both sides.
        return new Rectangle(on.x + (on.width - size.x) / 2, on.y + (on.height - size.y) / 2, size.x, size.y);
    }

    /** The client area of the monitor that overlaps the area most (the primary one if none does). */
    public static Rectangle getBestScreenBounds(Display display, Rectangle area)
    {
        // The search starts from the primary monitor with zero overlap, so only a positive overlap
        // area can replace it. Because the comparison is strict, ties keep the earlier monitor.
        Rectangle best = display.getPrimaryMonitor().getClientArea();
        int best_overlap = 0;
        for (Monitor m : display.getMonitors())
        {
            // Disjoint rectangles intersect to an empty rectangle of area 0, which never wins.
            Rectangle overlap = m.getClientArea().intersection(area);
            if (overlap.width * overlap.height > best_overlap)
            {
                best_overlap = overlap.width * overlap.height;
                best = m.getClientArea();
            }
        }
        return best;
    }

    /** Moves (and if needed shrinks) r so it lies inside bounds. */
    public static void constrainToBounds(Rectangle r, Rectangle bounds)
    {
        // Each axis is handled on its own, and r is changed in place.
        lateralConstrain(r, bounds.x, bounds.width);
        verticalConstrain(r, bounds.y, bounds.height);
    }

    /** Moves (and if needed narrows) r so it lies between x and x + width. */
    public static void lateralConstrain(Rectangle r, int x, int width)
    {
        // The width is capped first so the clamp range is never empty. For example, x=900 and
        // width 300 within x=0, width 1000 gives x = max(0, min(900, 700)) = 700.
        r.width = Math.min(r.width, width);
        r.x = Math.max(x, Math.min(r.x, x + width - r.width));
    }

    /** Moves (and if needed shortens) r so it lies between y and y + height. */
    public static void verticalConstrain(Rectangle r, int y, int height)
    {
        // This is the same rule as lateralConstrain, applied to the vertical axis.
        r.height = Math.min(r.height, height);
        r.y = Math.max(y, Math.min(r.y, y + height - r.height));
    }

    /** A new font like font but delta points larger (smaller if negative); the caller owns it. */
    public static Font getLargerFont(Font font, int delta, Display display)
    {
        // Every FontData entry gets the same delta. Heights are floored at 1 point, so a height of
        // 9 with a delta of -10 gives 1.
        FontData[] data = font.getFontData();
        for (FontData fd : data)
            fd.setHeight(Math.max(1, fd.getHeight() + delta));
        // A new font is created on every call, so the caller must dispose it; WPFontCache does
        // this through disposeExec.
        return new Font(display, data);
    }

    /** Converts SWT image data to an ARGB AWT image. */
    public static BufferedImage convertToAWT(ImageData data)
    {
        BufferedImage image = new BufferedImage(data.width, data.height, BufferedImage.TYPE_INT_ARGB);
        PaletteData palette = data.palette;
        for (int y = 0; y < data.height; y++)
            for (int x = 0; x < data.width; x++)
            {
                // palette.getRGB maps both indexed and direct pixel values, so both image kinds
                // share one path.
                RGB rgb = palette.getRGB(data.getPixel(x, y));
                // Per-pixel alphaData is used when it is present. Otherwise a pixel equal to
                // transparentPixel becomes fully transparent and every other pixel is opaque.
                int alpha = data.alphaData != null ? data.getAlpha(x, y)
                          : (data.transparentPixel >= 0 && data.getPixel(x, y) == data.transparentPixel) ? 0 : 255;
                // The channels are packed as 0xAARRGGBB. For example, alpha 255 with rgb
                // (16,32,48) gives 0xFF102030.
                image.setRGB(x, y, (alpha << 24) | (rgb.red << 16) | (rgb.green << 8) | rgb.blue);
            }
        return image;
    }

    /** Converts an AWT image to 24-bit SWT image data with alpha. */
    public static ImageData convertToSWT(BufferedImage image)
    {
        // A direct palette with red, green and blue in the high, middle and low bytes matches the
        // low 24 bits of an ARGB int, so the colour part is stored unchanged.
        ImageData data = new ImageData(image.getWidth(), image.getHeight(), 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        for (int y = 0; y < data.height; y++)
            for (int x = 0; x < data.width; x++)
            {
                int argb = image.getRGB(x, y);
                data.setPixel(x, y, argb & 0xFFFFFF);
                // The unsigned shift and mask take the top byte as 0..255. For example, 0x80FF0000
                // gives alpha 128.
                data.setAlpha(x, y, (argb >>> 24) & 0xFF);
            }
        return data;
    }
}
