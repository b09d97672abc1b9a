/*
 * Predicate that decides whether a given source is picked.
 */
package com.dalvinia.trainer.playback.datasource2.management;

/**
 * Picks sources out of source trees.
 */
public interface DataSourceSelector<T>
{
    boolean select(T source);
}
