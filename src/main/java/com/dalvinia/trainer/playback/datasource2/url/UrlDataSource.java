package com.dalvinia.trainer.playback.datasource2.url;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * A URL whose parts (path segments, query fields) have sources of their own.
 */
public interface UrlDataSource extends DataSource<Object>
{
}
