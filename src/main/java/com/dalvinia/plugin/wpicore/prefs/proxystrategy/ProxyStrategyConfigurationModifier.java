/*
 * Binds a ProxyStrategyConfiguration to a ProxyStrategySelector built in the given parent. The
 * constructor picks the local or remote selector by the configuration's type and shows the current
 * strategy at once. refreshSelection can show it again after the configuration changed, and
 * saveStrategy writes the user's choice back but refuses an empty one.
 */
package com.dalvinia.plugin.wpicore.prefs.proxystrategy;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.proxy.DefaultProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyStrategyConfiguration;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits a ProxyStrategyConfiguration with a ProxyStrategySelector. The program-wide default is
 * chosen among local strategies; a load profile's among those for remote engines.
 */
public class ProxyStrategyConfigurationModifier
{
    private final ProxyStrategyConfiguration _config;
    private final ProxyStrategySelector _selector;
    /**
     * Kept only to give the error dialog in saveStrategy its shell.
     */
    private final Composite _parent;

    public ProxyStrategyConfigurationModifier(Composite parent, ProxyStrategyConfiguration config)
    {
        _parent = parent;
        _config = config;
        // A DefaultProxyStrategyConfiguration gets the local-context selector; any other
        // configuration type gets the remote-context one.
        _selector = config instanceof DefaultProxyStrategyConfiguration ? ProxyStrategySelector.createLocalContextSelector(parent)
            : ProxyStrategySelector.createRemoteContextSelector(parent);
        // Called last, once _selector exists, so the new controls start out showing the stored
        // strategy.
        refreshSelection();
    }

    /** Shows the configuration's current strategy. */
    public void refreshSelection()
    {
        _selector.refreshSelections(_config.getStrategy());
    }

    /**
     * Stores the selected strategy.
     *
     * @return false (after telling the user) when no strategy is selected
     */
    public boolean saveStrategy()
    {
        ProxySelectionStrategy strategy = _selector.getSelectedStrategy();
        if (strategy == null)
        {
            MessageDialog.openError(_parent.getShell(), TextFactory.getText("ProxyStrategyConfigurationModifier.title"),
                TextFactory.getText("ProxyStrategyConfigurationModifier.none_selected"));
            // The configuration is left untouched in this case.
            return false;
        }
        _config.setStrategy(strategy);
        return true;
    }
}
