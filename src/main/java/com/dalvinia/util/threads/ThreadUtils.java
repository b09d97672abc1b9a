/*
 * Holds one thread group, created when the class loads and shared by every caller of
 * getWpiUtilsGroup.
 */
package com.dalvinia.util.threads;

/**
 * Thread groups of the utility layer.
 */
public class ThreadUtils
{
    /** The group under which the utility layer's own threads run. */
    public static ThreadGroup getWpiUtilsGroup()
    {
        return WPI_UTILS_GROUP;
    }

    private static final ThreadGroup WPI_UTILS_GROUP = new ThreadGroup("WpiUtils");
}
