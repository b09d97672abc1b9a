/*
 * Specializes SimpleDataCollectionModifier to profile configurations. All the editing comes from
 * that class, which is built here with false as its second argument and the given title.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.dalvinia.datamodel.metrics.loadtest.settings.ProfileDataCollectionConfigurationAdapter;

import org.eclipse.swt.widgets.Composite;

/**
 * Edits what a load profile collects during a test; changes reach the profile on
 * {@link #commitChanges()}.
 */
public class ProfileDataCollectionModifier extends SimpleDataCollectionModifier<ProfileDataCollectionConfigurationAdapter>
{
    /** @param title the title of the surrounding group; null for none */
    public ProfileDataCollectionModifier(Composite parent, String title)
    {
        super(parent, false, title);
    }
}
