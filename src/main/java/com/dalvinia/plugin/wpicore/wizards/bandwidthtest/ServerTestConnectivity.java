package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSectionPreference;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The types of connections that a test to a particular server can employ to
 * access it.
 */
enum ServerTestConnectivity {
  /**
   * Each constant pairs an internal and a cloud engine preference. The declaration order sets the
   * radio button order and the ordinals that SelectServerPage uses as button indices.
   */
  EXTERNAL_TEST(EngineSectionPreference.AVAILABLE, EngineSectionPreference.PREFERRED), INTERNAL_TEST(
      EngineSectionPreference.PREFERRED, EngineSectionPreference.AVAILABLE), INTERNAL_RESTRICTED(
      EngineSectionPreference.PREFERRED, EngineSectionPreference.NOT_AVAILABLE);

  private ServerTestConnectivity(
      EngineSectionPreference p_internal_pref,
      EngineSectionPreference p_cloud_pref) {
    _internal_pref = p_internal_pref;
    _cloud_pref = p_cloud_pref;
  }

  private final EngineSectionPreference _internal_pref;
  private final EngineSectionPreference _cloud_pref;

  /**
   * Gets the preference that the engine should use for running load agent on
   * the internal engine section.
   * @return executing preference, never <code>null</code>
   */
  public EngineSectionPreference getInternalEnginePreference() {
    return _internal_pref;
  }

  /**
   * Gets the preference that the engine should use for running load agent on
   * the cloud engine section.
   * @return executing preference, never <code>null</code>
   */
  public EngineSectionPreference getCloudEnginePreference() {
    return _cloud_pref;
  }

  /**
   * Checks the target address for the server; if it is an internal network
   * address it requires the application to run on the local machine, otherwise
   * the server can be accessed by any machine.
   * @param p_hostname host name of the server
   * @return testing connectivity required to access the server
   */
  public static ServerTestConnectivity evaluateConnectivity(String p_hostname) {
    InetAddress[] addresses = null;
    try {
      // This lookup may block, so SelectServerPage calls it on a background thread.
      addresses = LocalHostnameResolverFactory.INSTANCE.createResolver().getAddresses(p_hostname);
    }
    catch (UnknownHostException uhe) {
      // A host that cannot be resolved is treated as reachable only internally.
      return INTERNAL_RESTRICTED; // host name could not be resolved
    }
    for (InetAddress address : addresses) {
      // A single private, loopback or link-local address is enough to make the server restricted,
      // even if the host also has public addresses. An empty result falls through to
      // EXTERNAL_TEST. INTERNAL_TEST is never returned here.
      if (address.isSiteLocalAddress() || address.isLoopbackAddress()
          || address.isLinkLocalAddress()) {
        return INTERNAL_RESTRICTED;
      }
    }
    return EXTERNAL_TEST;
  }
}
