/*
 * Refreshes the whole engine table whenever engine configurations are added or removed, on top of
 * the live updates it inherits. Both events queue the same refresher through asyncIfNotDisposed.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;

/**
 * Also follows engines being added to or removed from the configuration, rebuilding the rows.
 */
class ConfigurableEngineListUpdater extends LiveEngineListUpdater
{
	ConfigurableEngineListUpdater(EngineTable table, LiveDataProvider dataprovider)
	{
		super(table, dataprovider);
	}

	@Override
	public void engineConfigurationAdded(EngineConfiguration config)
	{
		asyncIfNotDisposed(_refresher);
	}

	@Override
	public void engineConfigurationRemoved(EngineConfiguration config)
	{
		asyncIfNotDisposed(_refresher);
	}

	/**
	 * One shared runnable asks the data provider to rebuild the table's rows.
	 */
	private final Runnable _refresher = new Runnable()
	{
		public void run()
		{
			_data_provider.refreshView(_table);
		}
	};
}
