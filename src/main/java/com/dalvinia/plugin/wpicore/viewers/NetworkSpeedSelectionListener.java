package com.dalvinia.plugin.wpicore.viewers;

import com.dalvinia.net.NetworkSpeedSetting;

/** Told when the user picks another network speed in a {@link NetworkSpeedCombo}. */
public interface NetworkSpeedSelectionListener
{
   /** @param setting The speed chosen, or <code>null</code> for none. */
   void speedSettingChanged(NetworkSpeedCombo source, NetworkSpeedSetting setting);
}
