/*
 * One way of replaying interactively: a think-time generator and a play mode, together with a
 * name, an icon and a test for when the mode is available.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.plugin.wpicore.AppState;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * One way of replaying interactively (see {@link PlayModes}): the think times, how far the
 * replay goes before pausing, and how the play button looks.
 */
public interface InteractivePlayMode
{
    ThinkTimeGenerator getThinkTimeGenerator();

    PlayMode getReplayMode();

    String getName();

    /**
     * Returns the icon descriptor for the size the caller asks for.
     */
    ImageDescriptor getImageDescriptor(int size);

    /** Whether the mode can be started in the application state. */
    boolean acceptable(AppState state);
}
