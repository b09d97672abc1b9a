package com.dalvinia.plugin.wpicore.configuration;

/**
 * The page hosting a PortConfigurationPanel, told of changes to its ports.
 */
public interface PortConfigurationPanelUser
{
    /** @param valid whether the ports now pass validation */
    void portsChanged(boolean valid);

    /** @param manual whether the user chose to configure the ports by hand */
    void manualConfigSelected(boolean manual);
}
