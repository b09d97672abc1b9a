/*
 * Factory of stylers that decorate another styler. The base styler runs first and the added
 * attribute is set after it, so the addition overrides whatever the base set for that attribute.
 * Stylers nest: makeBoldStyler(makeHighlightedStyler(null)) gives bold text on a yellow
 * background.
 */
package com.dalvinia.plugin.wpicore.utils;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;

/**
 * Stylers for StyledString that add to another styler (null: the default style).
 */
public class StringStyles
{
    /** The base style in bold. */
    public static Styler makeBoldStyler(final Styler base)
    {
        return new Styler()
        {
            @Override
            public void applyStyles(TextStyle style)
            {
                if (base != null)
                    base.applyStyles(style);
                // Taken from the shared JFace font registry, which owns the font.
                style.font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
            }
        };
    }

    /** The base style on a highlighted background. */
    public static Styler makeHighlightedStyler(final Styler base)
    {
        return new Styler()
        {
            @Override
            public void applyStyles(TextStyle style)
            {
                if (base != null)
                    base.applyStyles(style);
                // A system colour, owned by the display rather than by this styler.
                style.background = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
            }
        };
    }
}
