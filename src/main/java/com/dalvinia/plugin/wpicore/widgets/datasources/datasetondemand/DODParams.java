/*
 * Holds what a dataset-on-demand editor needs: the starting dataset as a public final field, and
 * its modes.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources.datasetondemand;

import com.webperfcenter.param.DataSet;

import java.util.Collections;
import java.util.List;

/**
 * What a dataset-on-demand editor offers: the dataset it fills a field from and the ways (modes)
 * the field may draw on it. The modes keep their order.
 */
public class DODParams
{
	public DODParams(DataSet initial_dataset, List<? extends DodDatasourceMode> modes)
	{
		_initial_dataset = initial_dataset;
		// Wrapped, not copied: callers cannot change the modes through getModes, but later changes
		// to the list passed in still show.
		_modes = Collections.unmodifiableList(modes);
	}

	public List<? extends DodDatasourceMode> getModes()
	{
		return _modes;
	}

	public final DataSet _initial_dataset;
	private final List<? extends DodDatasourceMode> _modes;
}
