/*
 * Applies a queued browser change on the display thread: either navigating to a URL or adding or
 * removing a location listener, depending on the constructor used.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;

public class BrowserUpdate implements AsyncUpdateTarget
{
    /**
     * Navigation only; the listener stays null, so execute skips the listener step.
     */
    public BrowserUpdate(Browser browser, String url)
    {
        _browser = browser;
        _url = url;
    }

    /**
     * Listener only; add_listener true adds it and false removes it, while the URL stays null.
     */
    public BrowserUpdate(Browser browser, LocationListener listener, boolean add_listener)
    {
        _browser = browser;
        _listener = listener;
        _add_listener = add_listener;
    }

    public void execute()
    {
        // A browser disposed between scheduling and execution is skipped, since SWT throws on
        // calls to disposed widgets.
        if (_browser.isDisposed())
            return;
        // first do any URL pushes
        if (_url != null)
        {
            _browser.setUrl(_url);
            if (_debug_updater)
                Debug.log.out("AsyncUpdater.processUpdate() - Pushed browser to : " + _url);
        }

        // now that the URL is set, add listeners
        if (_listener != null)
        {
            if (_add_listener)
            {
                _browser.addLocationListener(_listener);
                if (_debug_updater)
                    Debug.log.out("AsyncUpdater.processUpdate() - Added LocationListener");
            }
            else
            {
                _browser.removeLocationListener(_listener);
                if (_debug_updater)
                    Debug.log.out("AsyncUpdater.processUpdate() - removed LocationListener");
            }
        }
    }

    private Browser          _browser;
    private String           _url;
    private LocationListener _listener;
    private boolean          _add_listener;

    /** if enabled, causes async updater to dump debug info to log */
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
