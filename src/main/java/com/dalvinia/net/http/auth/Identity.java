/*
 * Describes an identity only through data sources, one per field, so fixed values and dataset
 * columns can be replayed the same way.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * The credentials a virtual user presents to a server or proxy; each field comes from a data
 * source (a fixed value, a dataset column, ...), null when the identity has no such field.
 */
public interface Identity
{
	DataSource getUsernameSource();

	DataSource getPasswordSource();

	DataSource getDomainSource();

	DataSource getWorkstationSource();

	/** True when a field comes from a source only the professional edition can replay. */
	boolean hasProContent();
}
