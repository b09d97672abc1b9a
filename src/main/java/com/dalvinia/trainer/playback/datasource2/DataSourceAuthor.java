/*
 * Common type for human and automatic creators; it is serializable because it travels inside
 * source metadata.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;

/**
 * Who made a source: a person or an automatic part of the program.
 */
public interface DataSourceAuthor extends Serializable
{
    String getName();
}
