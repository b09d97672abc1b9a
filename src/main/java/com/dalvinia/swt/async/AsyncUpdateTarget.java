package com.dalvinia.swt.async;

/**
 * One update that AsyncUpdater runs on the display thread.
 *
 * @see AsyncUpdater#schedule(AsyncUpdateTarget)
 */
public interface AsyncUpdateTarget
{
    /** Applies the update; called on the display thread. */
    void execute();
}
