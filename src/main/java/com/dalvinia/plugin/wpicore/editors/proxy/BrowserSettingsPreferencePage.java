/*
 * Preference page for the recording browsers, whose edits go through the shared
 * BrowserConfigurationManager. createEditor puts the manager into page-edit mode, performOk
 * applies the editor and then saves the browsers, revert reloads the saved browsers, and dispose
 * ends page-edit mode. The mode therefore lasts from the building of the editor to the disposal of
 * the page.
 */
package com.dalvinia.plugin.wpicore.editors.proxy;

import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.NoBrowser;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

/**
 * The browsers page: the browsers recorded with, their paths and their recording settings.
 */
public class BrowserSettingsPreferencePage extends WPPreferencePage
{
    protected PreferenceWidget createEditor(Composite parent)
    {
        // the editor lays its details out on a seven-column grid
        getDetailsArea().setLayout(new GridLayout(7, false));
        // what Auto detect finds is saved on Apply or OK with the rest, and dropped on Cancel
        BrowserConfigurationManager.getInstance().setEditedInPage(true);
        return new BrowserSettingsEditor(this, parent);
    }

    /**
     * Applies the editor, then saves the browsers as edited (default, added, deleted). "None" has
     * no path or details for the editor to apply: it is only saved (made the default, say).
     */
    public boolean performOk()
    {
        TableItem[] selection = getTable().getSelection();
        // Only the first selected row is tested; with nothing selected, the editor is applied as
        // usual.
        boolean none = selection.length > 0 && selection[0].getData() instanceof NoBrowser;
        // A failed apply returns here, so nothing is saved and the page stays open.
        if (!none && !super.performOk())
        {
            return false;
        }
        BrowserConfigurationManager.getInstance().saveBrowsers();
        return true;
    }

    /** The browsers as saved. */
    protected void revert()
    {
        BrowserConfigurationManager.getInstance().reload();
    }

    /** Auto detect saves at once again, as for its other callers. */
    public void dispose()
    {
        BrowserConfigurationManager.getInstance().setEditedInPage(false);
        super.dispose();
    }
}
