/*
 * Maps a child of a compound source to a text label for its role.
 */
package com.dalvinia.trainer.playback.datasource2;

/**
 * A compound source that names the role of each of its children.
 */
public interface LabeledDataSource
{
    String getLabelForChild(DataSource<?> child);
}
