package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * An {@link ActionFactory.IWorkbenchAction} that will open a preference dialog.
 *
 */
public class OpenPreferencePageAction extends Action implements ActionFactory.IWorkbenchAction {
    /**
     * Constructs the action.
     *
     * @param window
     *            the workbench window the action opens the preference dialog
     *            on.
     */
    public OpenPreferencePageAction(IWorkbenchWindow window) {
        this._window = window;
    }


    public void setVisiblePageIds(String...pages) {
        _visible_page_ids = pages;
        // The filter-locked bit is set only when a page list is given. Passing null clears it and
        // shows all pages.
        setOption(PreferencesUtil.OPTION_FILTER_LOCKED, pages != null);
    }

    // sets or clears the given option bit
    private void setOption (int option, boolean use) {
        // Only the given bit changes, so other option bits already set are kept.
        if (use) {
            _option |= option;
        } else {
            _option &= ~option;
        }
    }

    /**
     * Set the page id selected by default in this dialog.
     *
     * @param pageId
     *            the page ID
     */
    public void setDefaultPageId(String pageId) {
        this._default_page_id = pageId;
    }

    @Override
    public void run() {
        Shell shell = null;
        if (_window != null)
            shell = _window.getShell();

        // The shell stays null when no window was given or after dispose, and the dialog is then
        // opened without a parent shell.
        final PreferenceDialog dialog =
                PreferencesUtil.createPreferenceDialogOn(shell,
                        _default_page_id,
                        _visible_page_ids, // all pages if null
                        null, // no data
                        _option);
        dialog.open();
    }

    /**
     * Clears any internal references.
     */
    @Override
    public void dispose() {
        // After this, run still works but opens the dialog with no parent shell.
        _window = null;
    }


    public static OpenPreferencePageAction createLicenseAction(IWorkbenchWindow window) {
        // opens the dialog limited to the license and portal pages
        OpenPreferencePageAction licensesaction = new OpenPreferencePageAction(window);
        licensesaction.setText(TextFactory.getText("Licenses..."));
        // The default page id is also in the visible list, so the dialog opens on a page it is
        // allowed to show.
        licensesaction.setVisiblePageIds("com.dalvinia.plugin.wpicore.prefs.privilege",
                PortalPreferencePage.ID);
        licensesaction.setDefaultPageId("com.dalvinia.plugin.wpicore.prefs.privilege");

        return licensesaction;
    }


    private int _option = 0;
    private IWorkbenchWindow _window;
    private String[] _visible_page_ids;
    private String _default_page_id;
}
