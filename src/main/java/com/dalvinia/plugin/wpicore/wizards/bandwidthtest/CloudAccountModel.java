/*
 * Keeps one usage entry per cloud account, each holding the account, its datacenter and how many
 * of its registered cloud engines are enabled. The constructor and every later reload sync the map
 * with the stored account configurations and then notify the listeners of the base model. The
 * usage views read from that same map, so they reflect changes after each reload.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.AbstractCloudAccountModel;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.CloudAccountUsage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Load engine availability during the cloud bandwidth test. **/
class CloudAccountModel extends AbstractCloudAccountModel {
	CloudAccountModel() {
		// The map is an instance field initializer, which Java runs before this constructor body,
		// so it already exists when the first reload fills it.
		reloadAccounts();
	}

	public boolean isEmpty() {
		return _cloud_accounts.isEmpty();
	}

	public Collection<CloudAccountUsage> getUsages() {
		// This is a read-only view over the map's values, not a copy, so entries added or removed
		// by a later reload show up through it.
		return Collections.unmodifiableCollection(_cloud_accounts.values());
	}

	public CloudAccountUsage getUsage(CloudAccountConfiguration account) {
		return _cloud_accounts.get(account);
	}

	@Override
	public Collection<CloudAccountUsage> getAccountUsage() {
		return getUsages();
	}

	@Override
	public void reloadAccounts() {
		// keySet() is a live view of the map, so retaining only available accounts on it also
		// drops the usage entries of accounts that no longer exist.
		final Set<CloudAccountConfiguration> visible_accounts = _cloud_accounts.keySet();
		final Collection<CloudAccountConfiguration> available_accounts = CloudAccountConfiguration.readConfigurations();

		visible_accounts.retainAll(available_accounts);
		// After this step only new accounts are left. Accounts already in the map keep their
		// existing usage, and their engine counts are not counted again.
		available_accounts.removeAll(visible_accounts);

		for( CloudAccountConfiguration account : available_accounts ) {
			CloudEngineConfiguration[] configs = EngineConfigurationManager.INSTANCE.getCloudEngineManager().getRegisteredConfigurations(account);
			int engine_count = 0;
			// Only enabled engines count. For example, an account with three registered engines,
			// one of them disabled, gets a usage with an engine count of 2.
			for( CloudEngineConfiguration config : configs ) {
				if( config.isEnabled() )
					engine_count++;
			}

			CloudAccountUsage usage = new CloudAccountUsage(account.getDatacenter(), engine_count);
			usage.setEnabled(true);
			usage.setAccount(account);
			_cloud_accounts.put(account, usage);
		}

		// This fires after each reload, even when no account was added or removed.
		fireAccountsChanged();
	}

	private final Map<CloudAccountConfiguration, CloudAccountUsage> _cloud_accounts = new HashMap<CloudAccountConfiguration, CloudAccountUsage>();
}
