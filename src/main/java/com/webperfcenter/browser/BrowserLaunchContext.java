package com.webperfcenter.browser;

/** What a browser is launched for, which decides how its proxy settings are applied. */
public enum BrowserLaunchContext
{
    /** A browser window that records through the proxy. */
    EXTERNAL_RECORDING_WINDOW,
    /** The SWT browser widget inside the program. */
    EMBEDDED_CONTROL,
    /** A plain window for the user (help pages, links), not proxied. */
    INDEPENDENT_PROCESS
}
