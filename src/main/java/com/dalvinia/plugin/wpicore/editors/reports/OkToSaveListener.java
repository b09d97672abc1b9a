package com.dalvinia.plugin.wpicore.editors.reports;

/**
 * Hears whether an editor's current values may be saved, with the reason when not.
 */
public interface OkToSaveListener
{
    /** @param message why saving is not possible; null when ok */
    void saveStateChanged(boolean ok, String message);
}
