/*
 * Builds the key=value text of an engine's version file from the toString form of a Version.
 */
package com.webperfcenter.trainer.controller.engines;

import com.dalvinia.util.Version;

/**
 * The version file an engine keeps beside its software.
 */
public class EngineVersionFile
{
    /** The file's text for the version. */
    public static String toVersionString(Version version)
    {
        return "version=" + version;
    }
}
