/*
 * Holds one shared instance and asks the OSGi framework on every call for the bundle that loaded
 * this class, so callers can reach resources packaged with it.
 */
package com.dalvinia;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The utility layer as a bundle: gives the bundle that holds its resources (e.g. report images
 * under /config/reports).
 */
public class WpiUtils
{
    public static WpiUtils getDefault()
    {
        return INSTANCE;
    }

    public Bundle getBundle()
    {
        return FrameworkUtil.getBundle(WpiUtils.class);
    }

    private static final WpiUtils INSTANCE = new WpiUtils();
}
