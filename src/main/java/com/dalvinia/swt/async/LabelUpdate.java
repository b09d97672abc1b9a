/*
 * Applies queued text, foreground color, image or tooltip to a label on the display thread. Each
 * constructor fills only its own fields. Execute applies every field that is not null, in the
 * order text, color, image, tooltip.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Label;

public class LabelUpdate implements AsyncUpdateTarget
{

    /**
     * Text is kept as a CharSequence and converted only when execute runs, so a mutable sequence
     * such as a StringBuilder shows its contents at that time, not at scheduling.
     */
    public LabelUpdate(Label label, CharSequence text)
    {
        _label = label;
        _text = text;
    }

    public LabelUpdate(Label label, CharSequence text, String tooltip)
    {
        _label = label;
        _text = text;
        _tooltip = tooltip;
    }

    public LabelUpdate(Label label, Image image)
    {
        _label = label;
        _image = image;
    }

    public LabelUpdate(Label label, Color color)
    {
        _label = label;
        _color = color;
    }

    public void execute()
    {
        // execute an async update
        if (_label != null && !_label.isDisposed())
        {
            if (_text != null)
            {
                _label.setText(_text.toString());
                if (_debug_updater)
                    Debug.log.out("AsyncUpdater.processUpdate() - Updated label text: " + _text);
            }

            if (_color != null)
            {
                _label.setForeground(_color);
                if (_debug_updater)
                    Debug.log.out("AsyncUpdater.processUpdate() - Updated label color");
            }

            if (_image != null)
            {
                _label.setImage(_image);
                if (_debug_updater)
                    Debug.log.out("AsyncUpdater.processUpdate() - Updated label image");
            }

            // The three-argument constructor sets text and tooltip together, so both are applied
            // in one pass.
            if (_tooltip != null)
            {
                _label.setToolTipText(_tooltip);
                if (_debug_updater)
                    Debug.log.out("AsyncUpdater.processUpdate() - Updated label tooltip: " + _tooltip);
            }
        }
    }

    private Label      _label;
    private CharSequence      _text;
    private Image      _image;
    private Color      _color;
    private String     _tooltip;
    /** if enabled, causes async updater to dump debug info to log */
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
