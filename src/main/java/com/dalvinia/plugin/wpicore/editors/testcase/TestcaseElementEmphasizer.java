/*
 * Supplies fonts and background colors for a viewer's testcase elements. Testcase objects get a
 * bold copy of the control's font, and any element for which the facade reports an error severity
 * gets that severity's background color. The bold font is built once in the constructor from the
 * control's current font and display. It is released in dispose, so the provider must be disposed
 * when its viewer goes away.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * A specialized form of ILabelProvider that emphasizes testcases and colors
 * elements by their error severity
 */
class TestcaseElementEmphasizer extends BaseLabelProvider implements IFontProvider,
        ILabelProvider, IColorProvider {

    private final Font _emphasis;
    private final TestcaseElementFacade _element_facade;

    TestcaseElementEmphasizer(Control ctrl, TestcaseElementFacade facade) {
        Font basefont = ctrl.getFont();
        FontData[] data = basefont.getFontData();
        // setStyle replaces the whole style, so each entry becomes plain bold even if the base
        // font was italic; face and height stay as they were.
        for (FontData fd : data) {
            /*
             * Currently we use a bold font - for emphasis! Maybe italics?
             */
            fd.setStyle(SWT.BOLD);
        }
        Display display = ctrl.getDisplay();
        _emphasis = new Font(display, data);
        _element_facade = facade;
    }

    @Override
    public Font getFont(Object element) {
        // Returning null for every other element lets the viewer fall back to the control's own
        // font.
        if (element instanceof HTTPTestCase) return _emphasis;
        return null;
    }

    /*
     * We do not actually make use of these other label provider methods.
     */
    @Override
    public Image getImage(Object element) {
        // Logs a stack trace so any caller that does reach this shows up in the log, and gives no
        // image.
        Debug.log.out("AAAH!", new UnsupportedOperationException());
        return null;
    }

    @Override
    public String getText(Object element) {
        Debug.log.out("AAAH!", new UnsupportedOperationException());
        return String.valueOf(element);
    }

    @Override
    public Color getForeground(Object element) {
        return null;
    }

    @Override
    public Color getBackground(Object element) {
        TestcaseElementFacade.ErrorSeverity severity = _element_facade.getErrorSeverity(element);
        // No severity means no highlight; null keeps the viewer's default background.
        if (severity == null) return null;
        return severity.getBackgroundColor();
    }

    @Override
    public void dispose() {
        // The derived font belongs to this provider, so it is released here before the base class
        // cleans up.
        _emphasis.dispose();
        super.dispose();
    }
}
