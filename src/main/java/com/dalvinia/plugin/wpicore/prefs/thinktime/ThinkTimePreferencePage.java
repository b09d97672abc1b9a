/*
 * Preference page whose editor is a ThinkTimeGeneratorSettingsEditor given this page and the
 * parent composite; reverting reloads the generators through ThinkTimeGenerator.
 */
package com.dalvinia.plugin.wpicore.prefs.thinktime;

import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;

import org.eclipse.swt.widgets.Composite;

/**
 * The think-time generators page: the default generator and the proportional ranges.
 */
public class ThinkTimePreferencePage extends WPPreferencePage
{
    protected PreferenceWidget createEditor(Composite parent)
    {
        return new ThinkTimeGeneratorSettingsEditor(this, parent);
    }

    /** The generators and the default as saved. */
    protected void revert()
    {
        // Works on ThinkTimeGenerator's static state, not on the editor's controls.
        ThinkTimeGenerator.reload();
    }
}
