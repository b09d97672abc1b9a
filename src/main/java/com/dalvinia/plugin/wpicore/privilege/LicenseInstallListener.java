package com.dalvinia.plugin.wpicore.privilege;

import java.util.Collection;

/**
 * Told which licences LicenseInstallDialog installed (also after a partial failure).
 */
public interface LicenseInstallListener
{
    /**
     * @param serials the serials that did install
     */
    void licensesInstalled(Collection<String> serials);
}
