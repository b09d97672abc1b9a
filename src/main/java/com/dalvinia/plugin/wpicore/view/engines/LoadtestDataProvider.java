/*
 * Supplies the engine table in load-test mode with the engines currently held by the playback
 * manager, shown as all checked and not editable, and lets the user remove running engines.
 * refreshView runs the shared base setup before selecting the live button, and removeEngine asks
 * for confirmation before killing each selected engine's monitor and rebuilding the view's charts.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;

/**
 * This class manages and fetches data from a given source for loadtest mode.
 *
 */
public class LoadtestDataProvider extends LiveDataProvider {

    /**
     * Constructor.
     */
    LoadtestDataProvider() {
        // No-op.
    }

    @Override
    void updateCheckedState(final CheckboxTableViewer viewer) {
        // Every row comes from the playback manager's engine list via getElements, so each is
        // shown as checked.
        viewer.setAllChecked(true);
    }

    @Override
    public Object[] getElements() {
        return getEnabledConfigurations();
    }

    @Override
    protected boolean allowViewModifications() {
        // Returning false makes the base refreshView gray out all rows and pass false to the
        // view's setModifiable.
        return false;
    }

    @Override
    protected LiveEngineListUpdater createEngineListUpdater(final EngineTable table) {
        return new LiveEngineListUpdater(table, this);
    }

    @Override
    protected void refreshView(final EngineTable parent) {
        super.refreshView(parent);
        // Done after the base refresh so the live button is selected once the table and columns
        // are set up.
        parent._view._show_live_button.setSelection(true);
    }

    @Override
    public boolean allowEngineRemoval() {
        return true;
    }

    @Override
    public void removeEngine(final EnginesView view, final EngineConfiguration[] elements) {
        final StringBuilder sb = new StringBuilder();
        for (final EngineConfiguration config : elements) {
            // Builds one bullet line per engine name for the confirmation text; two selected
            // engines give two lines, each ending in a newline.
            sb.append("\u2022 "); //$NON-NLS-1$
            sb.append(config.getEngineName());
            sb.append('\n');
        }
        if (!MessageDialog.openConfirm(view.getSite().getShell(),
                TextFactory.getText("EngineView.remove_live_engine.title"), //$NON-NLS-1$
                TextFactory.getText("EngineView.remove_live_engine.message", new Object[] { sb })) //$NON-NLS-1$
                ) {
            // Cancelling the dialog leaves every selected engine running.
            return;
        }
        for (final EngineConfiguration config : elements) {
            final EngineMonitor monitor = config.getMonitor();
            // Engines without a monitor are skipped; each kill gets a reason exception, the live
            // test's name and the current time.
            if (monitor != null) {
                EngineConfigurationManager.INSTANCE.getPlaybackManager().kill(monitor,
                        new Exception(TextFactory.getText("EngineView.remove_live_engine.reason")), //$NON-NLS-1$
                        null, _live_service.getTest().getName(), System.currentTimeMillis());
            }
        }
        view.rebuildCharts();
    }
}
