/*
 * Sets a button's text or image on the display thread, whichever the constructor supplied.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;

public class ButtonUpdate implements AsyncUpdateTarget
{
    public ButtonUpdate(Button button, String text)
    {
        _button = button;
        _text = text;
    }

    public ButtonUpdate(Button button, Image image)
    {
        _button = button;
        _image = image;
    }

    public void execute()
    {
        // Skipped when the button was disposed before the queued update ran.
        if (_button.isDisposed())
            return;

        // Null fields are skipped, so a null text or image leaves the button's current value in
        // place instead of clearing it.
        if (_text != null)
        {
            _button.setText(_text);
            if (_debug_updater)
                Debug.log.out("AsyncUpdater.processUpdate() - Updated button with: " + _text);
        }
        if (_image != null)
        {
            _button.setImage(_image);
            if (_debug_updater)
                Debug.log.out("AsyncUpdater.processUpdate() - Updated button with new image.");
        }
    }

    private Button          _button;
    private String          _text = null;
    private Image           _image = null;
    /** if enabled, causes async updater to dump debug info to log */
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
