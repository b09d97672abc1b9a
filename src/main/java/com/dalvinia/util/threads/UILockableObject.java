/*
 * Exposes the object to synchronize on; every caller must use this same lock for the locking to
 * work.
 */
package com.dalvinia.util.threads;

/**
 * A model object that the UI locks (synchronizes on its lock) while reading or changing it, so
 * that background threads don't change it at the same time.
 */
public interface UILockableObject
{
    Object getModificationLock();
}
