/*
 * Names each automatic creator of sources, as a constant usable wherever a DataSourceAuthor is
 * expected.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.webperfcenter.util.TextFactory;

/**
 * The parts of the program that create sources on their own.
 */
public enum AutomatedDataSourceAuthor implements DataSourceAuthor
{
    Recorded, AutomaticFieldDetection, DynaTrace, AuthenticationWizard, DatasetOnDemandAssistant;

    public String getName()
    {
        // The display text is looked up under the class name plus the constant, e.g.
        // AutomatedDataSourceAuthor.Recorded.
        return TextFactory.getText("AutomatedDataSourceAuthor." + name());
    }
}
