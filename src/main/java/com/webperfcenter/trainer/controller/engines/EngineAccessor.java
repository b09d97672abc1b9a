/*
 * Lets a setting page get, through one getter, the playback engine it should act on.
 */
package com.webperfcenter.trainer.controller.engines;

import com.webperfcenter.trainer.server.iPlaybackEngine;

/**
 * Gives the engine a setting page works on.
 */
public interface EngineAccessor
{
    iPlaybackEngine getEngine();
}
