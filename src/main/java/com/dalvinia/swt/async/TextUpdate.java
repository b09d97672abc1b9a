/*
 * Writes text into a plain text field, a button or a styled text control on the display thread.
 * Each constructor sets exactly one of the three control fields. Execute picks its branch by the
 * first non-null one, so only that control is touched.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class TextUpdate implements AsyncUpdateTarget
{

    public TextUpdate(Text text_control, String text)
    {
        _text_control = text_control;
        _text = text;
    }

    public TextUpdate(Button button, String text)
    {
        _button = button;
        _text = text;
    }

    /**
     * append true adds the text after the current contents instead of replacing them.
     */
    public TextUpdate(Text text_control, String text, boolean append)
    {
        _text_control = text_control;
        _text = text;
        _append = append;
    }

    public TextUpdate(StyledText text_control, String text)
    {
        _styled_text_control = text_control;
        _text = text;
    }

    /**
     * scroll true moves the caret to the end after replacing the text, so the newest output is
     * visible.
     */
    public TextUpdate(StyledText text_control, String text, boolean scroll)
    {
        _styled_text_control = text_control;
        _text = text;
        _scroll = scroll;
    }

    public void execute()
    {
        // execute an async update in the unformatted text control
        if (_text_control != null)
        {
            // Returns without touching a disposed control; the other branches are never tried.
            if (_text_control.isDisposed())
                return;
            if (_append)
            {
                _text_control.append(_text);
            }
            else
            {
                _text_control.setText(_text);
            }
            if (_debug_updater)
                Debug.log.out("TextUpdate.execute() - Updated text with: " + _text);
        }

        // Execute an async update in the buttons text field
        else if (_button != null)
        {
            if (_button.isDisposed())
                return;
            _button.setText(_text);
            if (_debug_updater)
                Debug.log.out("TextUpdate.execute() - Updated button text with: " + _text);
        }

        // execute an async update in the formatted text control
        else if (_styled_text_control != null)
        {
            if (_styled_text_control.isDisposed())
                return;
            _styled_text_control.setText(_text);

            if (_scroll)
            {
                // The caret offset equals the character count, the position just past the last
                // character, and showSelection scrolls it into view; for example, 42 characters of
                // text put the caret at 42.
                _styled_text_control.setCaretOffset(_styled_text_control.getCharCount());
                _styled_text_control.showSelection();
            }
            if (_debug_updater)
                Debug.log.out("TextUpdate.execute() - Updated text with: " + _text);
        }
    }

    private Text        _text_control;
    private Button      _button;
    /**
     * Both flags default to false, so the two-argument constructors replace text without
     * scrolling.
     */
    private          boolean _append = false;
    private StyledText _styled_text_control;
    private         boolean _scroll = false;
    private         String  _text;
    /** if enabled, causes async updater to dump debug info to log */
    public static boolean   _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");

}
