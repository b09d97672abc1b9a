/*
 * Tells whether the Java runtime reports a Windows system; a missing os.name property counts as
 * not Windows.
 */
package com.webperfcenter.browser;

/** Sets the proxy of Internet Explorer through the Windows registry; only on Windows. */
public class IEStubProxifier
{
    public static boolean isSupported()
    {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
