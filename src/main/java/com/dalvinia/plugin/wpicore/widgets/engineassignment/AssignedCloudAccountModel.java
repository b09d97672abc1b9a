/*
 * Keeps one CloudAccountUsage per cloud datacenter, seeded from the cloud rules of an engine
 * assignment configuration and matched against the currently configured cloud accounts. The
 * constructor copies each rule's engine count and enabled flag; reloadAccounts then attaches
 * accounts, adds new ones and detaches missing ones before notifying listeners.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudDatacenter;
import com.webperfcenter.trainer.controller.engines.DatacenterComparator;
import com.webperfcenter.trainer.model.engines.CloudEngineAssignmentRule;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentRule;
import com.webperfcenter.util.Debug;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AssignedCloudAccountModel
   extends AbstractCloudAccountModel
{
   public AssignedCloudAccountModel(EngineAssignmentConfiguration config)
   {
      for (EngineAssignmentRule rule : config.getRules())
      {
         if (!(rule instanceof CloudEngineAssignmentRule))
         {
            continue;
         }

         CloudEngineAssignmentRule cloudrule = (CloudEngineAssignmentRule) rule;
         // A later rule for the same datacenter replaces the earlier usage in the map.
         CloudAccountUsage usage = new CloudAccountUsage(cloudrule.getDatacenter(), cloudrule.getNumberEngines());
         usage.setEnabled(cloudrule.getEnabled());
         _usage_map.put(cloudrule.getDatacenter(), usage);
      }
      reloadAccounts();
   }

   @Override
   public Collection<CloudAccountUsage> getAccountUsage()
   {
      // A read-only live view in DatacenterComparator order, so later reloads show through it.
      return Collections.unmodifiableCollection(_usage_map.values());
   }

   @Override
   public void reloadAccounts()
   {
      Map<CloudDatacenter, CloudAccountUsage> active_usages = new HashMap<CloudDatacenter, CloudAccountUsage>();

      List<CloudAccountConfiguration> available_accounts = CloudAccountConfiguration.readConfigurations();

      for (CloudAccountConfiguration account : available_accounts)
      {
         final CloudDatacenter cd = account.getDatacenter();
         // Removing matched usages leaves only those without a configured account in the map for
         // the loop below.
         CloudAccountUsage usage = _usage_map.remove(cd);
         if (usage != null)
         {
            usage.setAccount(account);
         } else if (active_usages.containsKey(cd))
         {
            Debug.log.out("AssignedCloudAccountModel - duplicate cloud account configured for region: " + cd);
            continue;
         } else
         {
            // this is an account we haven't seen before
            usage = new CloudAccountUsage(cd, 0);
            usage.setEnabled(true);
            usage.setAccount(account);
         }
         active_usages.put(cd, usage);
      }

      // Unmatched usages stay in the map with their engine count but no account.
      for (CloudAccountUsage usage : _usage_map.values())
      {
         // these accounts are no longer configured
         usage.setAccount(null);
      }
      // Matched and newly found usages go back into the map, so it now holds both kinds.
      _usage_map.putAll(active_usages);
      fireAccountsChanged();
   }

   private final Map<CloudDatacenter, CloudAccountUsage> _usage_map = new TreeMap<CloudDatacenter, CloudAccountUsage>(new DatacenterComparator());
}
