/*
 * Lists the browser kinds with a flag for load-test support, and maps a Browser to its kind by
 * class.
 */
package com.webperfcenter.browser;

/** The kinds of browser offered for recording and replay. */
public enum BrowserPrototype
{
    GOOGLE_CHROME(true), MOZILLA_FIREFOX(true), APPLE_SAFARI(false), DEFAULT_BROWSER(false), DEFAULT_WEBDRIVER_BROWSER(true);

    BrowserPrototype(boolean load_testing)
    {
        _load_testing = load_testing;
    }

    /** The kind of the browser. */
    public static BrowserPrototype of(Browser browser)
    {
        // Anything not an instance of the three classes falls to DEFAULT_BROWSER;
        // DEFAULT_WEBDRIVER_BROWSER is never returned here.
        if (browser instanceof Chrome)
            return GOOGLE_CHROME;
        if (browser instanceof Mozilla)
            return MOZILLA_FIREFOX;
        if (browser instanceof Safari)
            return APPLE_SAFARI;
        return DEFAULT_BROWSER;
    }

    /** Whether load tests can run virtual users in browsers of this kind. */
    public boolean isLoadTestingSupported()
    {
        return _load_testing;
    }

    private final boolean _load_testing;
}
