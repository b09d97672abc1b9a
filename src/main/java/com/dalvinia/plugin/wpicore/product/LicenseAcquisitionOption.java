/*
 * Base of the licence options: each carries a fixed description to show and a run that acts in a
 * given shell and reports whether a usable licence resulted.
 */
package com.dalvinia.plugin.wpicore.product;

import org.eclipse.swt.widgets.Shell;

/**
 * One way of getting a Load Tester licence offered by ApplicationModeDialog.
 */
abstract class LicenseAcquisitionOption
{
    private final String _description;

    LicenseAcquisitionOption(String description)
    {
        _description = description;
    }

    String getDescription()
    {
        return _description;
    }

    /**
     * @return whether a usable licence is now installed
     */
    public abstract boolean run(Shell shell);
}
