/*
 * Represents one cloud datacenter as a selectable engine assignment, holding a requested engine
 * count and an optional account. While no account is set, the entry reports itself missing and
 * shows the datacenter's region name instead of an account name. configure turns the entry into a
 * single cloud rule on the builder, with the count dropped to zero while the entry is disabled.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudDatacenter;
import com.webperfcenter.trainer.model.engines.CloudEngineAssignmentRule;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;

public class CloudAccountUsage extends AbstractEngineAssignmentSelection
{
   public CloudAccountUsage(final CloudDatacenter datacenter, final int engines)
   {
      _datacenter = datacenter;
      setEngineCount(engines);
   }

   public CloudAccountConfiguration getAccount()
   {
      return _account;
   }

   public void setAccount(CloudAccountConfiguration account)
   {
      _account = account;
   }

   @Override
   public String getName()
   {
      if ( _account != null )
      {
         return _account.getDisplayName();
      }
      return _datacenter.getRegionName();
   }

   @Override
   public boolean isMissing()
   {
      return _account == null;
   }

   public int getEngineCount()
   {
      return _engine_count;
   }

   public void setEngineCount(int enginecount)
   {
      _engine_count = enginecount;
   }

   public int getEffectiveEngineCount()
   {
      // A disabled entry keeps its stored count, so enabling it again restores that count; only
      // the effective value drops, e.g. stored 5 while disabled gives 0.
      if ( !getEnabled() )
         return 0;
      return _engine_count;
   }

   @Override
   public void configure(EngineAssignmentConfigurationBuilder builder)
   {
      // The rule is built from the datacenter, not the account, so the account only affects
      // getName and isMissing here.
      CloudEngineAssignmentRule rule = new CloudEngineAssignmentRule( _datacenter, getEffectiveEngineCount(), getEnabled() );

      builder.addRule( rule );
   }

   private int _engine_count;
   private CloudAccountConfiguration _account;
   private final CloudDatacenter _datacenter;
}
