/*
 * Represents one remote engine, picked by host and port, as a selectable entry. The address is
 * fixed when it is built. The matching configuration is set later and may stay null, and the name
 * falls back to the address. It turns the enabled flag into a ManualEngineRule keyed by address.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.trainer.model.engines.ManualEngineRule;
import com.dalvinia.net.hostname.HostPort;

import java.util.Comparator;

/**
 * Selection of a remote engine by address. Its configuration is null while no engine with that
 * address is configured.
 */
class RemoteEngineAssignment extends SingleEngineAssignmentSelection
{
   RemoteEngineAssignment(HostPort address)
   {
      _address = address;
   }

   public HostPort getAddress()
   {
      return _address;
   }

   @Override
   public RemoteEngineConfiguration getConfiguration()
   {
      return _configuration;
   }

   public void setConfiguration(RemoteEngineConfiguration configuration)
   {
      _configuration = configuration;
   }

   @Override
   public String getName()
   {
      // Example: an address of host "h", port 8000, with no configuration yet shows as that
      // HostPort's text, not as an engine name.
      return _configuration != null ? _configuration.getEngineName() : _address.toString();
   }

   @Override
   public void configure(EngineAssignmentConfigurationBuilder builder)
   {
      // The rule is keyed by address rather than configuration, so it can be built while
      // _configuration is null.
      builder.addRule( new ManualEngineRule( _address, getEnabled() ) );
   }

   /** Orders assignments by their address text */
   static Comparator<RemoteEngineAssignment> addressComparator()
   {
      // Compares the address strings, so ordering is by text and not by number: port 10000 sorts
      // before port 9000 on the same host.
      return Comparator.comparing( rea -> rea._address.toString() );
   }

   private final HostPort _address;
   private RemoteEngineConfiguration _configuration;
}
