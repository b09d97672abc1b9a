package com.dalvinia.vm;

/**
 * Settings of the running Java VM.
 */
public class VmProperties
{
    /** Whether TLS connections send the server name (SNI); on unless jsse.enableSNIExtension=false. */
    public static boolean isSNIEnabled()
    {
        // An unset property counts as on; "FALSE" also turns it off, but any other value, such as
        // "no", leaves it on.
        return !"false".equalsIgnoreCase(System.getProperty("jsse.enableSNIExtension", "true"));
    }
}
