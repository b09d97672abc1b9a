/*
 * Holds one browser choice and builds its push button on request: an image from the image cache, a
 * label, a tooltip, and a selection listener that hands the browser to the launch callback. A null
 * browser gives a disabled button with the not-installed tooltip. Each createControl call makes a
 * new button.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserPrototype;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.modification_listeners.ChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A big button in the start recording dialog for one browser: its icon and name; pressing it
 * starts recording in that browser. It is disabled when the browser is not installed.
 */
public class StartRecordingButton
{
    public StartRecordingButton(BrowserPrototype prototype, Browser browser, String alternate_text, String image_path,
        ChangeListener<Browser> on_launch_browser, boolean real_browser)
    {
        _prototype = prototype;
        _browser = browser;
        _text = alternate_text;
        _image_path = image_path;
        _on_launch = on_launch_browser;
        _real_browser = real_browser;
    }

    public Control createControl(Composite parent)
    {
        Button button = new Button(parent, SWT.PUSH | SWT.WRAP);
        button.setImage(WPImageCache.getInstance().getImage(_image_path));
        // Only the default-browser prototype shows the detected browser's own name; every other
        // prototype, and a missing browser, shows the alternate text.
        button.setText(_browser != null && _prototype == BrowserPrototype.DEFAULT_BROWSER ? _browser.getName() : _text);
        if (_browser == null)
        {
            button.setEnabled(false);
            // The alternate text names the browser here, since there is no Browser to ask.
            button.setToolTipText(TextFactory.getText("StartRecordingButton.not_installed", new Object[] { _text }));
        }
        else
            button.setToolTipText(TextFactory.getText(_real_browser ? "StartRecordingButton.record_real" : "StartRecordingButton.record",
                new Object[] { _browser.getName() }));
        // The callback gets this object's _browser each time the button is selected.
        button.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                _on_launch.changed(_browser);
            }
        });
        return button;
    }

    private final BrowserPrototype _prototype;
    private final Browser _browser;
    private final String _text;
    private final String _image_path;
    private final ChangeListener<Browser> _on_launch;
    /**
     * Chooses between the two recording tooltips; it has no effect when _browser is null.
     */
    private final boolean _real_browser;
}
