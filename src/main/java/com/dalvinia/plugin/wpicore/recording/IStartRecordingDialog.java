/*
 * Gives the recording choices that a start dialog gathered once it has closed.
 */
package com.dalvinia.plugin.wpicore.recording;

/**
 * A dialog (a Window) that asks how to record: its result once it closed with OK.
 */
public interface IStartRecordingDialog
{
    StartRecordingDialogResult getResult();
}
