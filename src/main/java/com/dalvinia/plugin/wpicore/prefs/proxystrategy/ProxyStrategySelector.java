/*
 * Builds a radio group for choosing a proxy selection strategy and converts between that group and
 * a ProxySelectionStrategy. Each predefined button carries its strategy as widget data, and a
 * final "Use:" radio is paired with a read-only combo of named proxy configurations.
 * refreshSelections pushes a strategy into the widgets, unwrapping a controller-defined wrapper to
 * find a named configuration. getSelectedStrategy reads a strategy back out, adding that wrapper
 * again in a remote context so the two stay symmetric. Buttons for a default strategy keep their
 * label in step with the current proxy settings through a listener that unregisters when the
 * button is disposed.
 */
package com.dalvinia.plugin.wpicore.prefs.proxystrategy;

import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.proxy.InvalidProxyConfigurationException;
import com.dalvinia.net.http.proxy.NamedProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.proxy.ProxySelectionStrategies;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.UseControllerDefinedProxyStrategy;
import com.dalvinia.swt.events.ControlEnableSynchronizer;
import com.dalvinia.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Allows the user to choose a {@link ProxySelectionStrategy} from among several options
 */
public class ProxyStrategySelector
{
	/**
	 * @param parent
	 * @param remote whether a manually chosen configuration is wrapped in a controller-defined strategy
	 * @param buttons
	 */
	ProxyStrategySelector(final Composite parent, final boolean remote, final PredefinedStrategyButton... buttons)
	{
		_is_context_remote = remote;
		// Two columns: predefined buttons span both, while the manual radio and its combo share
		// the last row.
		parent.setLayout(new GridLayout(2, false));
		final GridDataFactory layoutfactory = GridDataFactory.swtDefaults();
		layoutfactory.span(2, 1);
		_simple_strategies = new ArrayList<Button>(buttons.length);
		for (final PredefinedStrategyButton psb : buttons)
		{
			final Button btn = psb.createButton(parent);
			btn.setLayoutData(layoutfactory.create());
			_simple_strategies.add(btn);
		}

		_manual = new Button(parent, SWT.RADIO);
		_manual.setText(TextFactory.getText("Use:"));
		_manual_proxies = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		final ProxyConfigurationManager pcm = ProxyConfigurationManager.getInstance();
		for (final BrowserProxySettings bps : pcm.getConfigList())
		{
			final String name = bps.getName();
			if (name == null)
				continue;
			_manual_proxies.add(name);
		}
		_manual_proxies.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The manual option is enabled only when the manager reports at least one configuration,
		// and the first combo entry is then preselected.
		_manual.setEnabled(pcm.getNumberConfigs() > 0);
		if (_manual.isEnabled())
			_manual_proxies.select(0);
		ControlEnableSynchronizer.synchronize(_manual, _manual_proxies, false);
	}

	/**
	 * Updates the UI components to match {@code strategy}
	 * @param strategy
	 */
	public void refreshSelections(final ProxySelectionStrategy strategy)
	{
		for (final Button btn : _simple_strategies)
		{
			// A button is selected only when its stored strategy equals the given one, so at most
			// the matching predefined buttons end up checked.
			btn.setSelection(Utils.equal(btn.getData(), strategy));
		}

		boolean use_manual = false;
		ProxySelectionStrategy controller_strategy = strategy;
		// A remote strategy wraps the named one, so it is unwrapped before looking up the
		// configuration name in the combo.
		if (strategy instanceof UseControllerDefinedProxyStrategy)
			controller_strategy = ((UseControllerDefinedProxyStrategy) strategy).getControllerStrategy();
		if (controller_strategy instanceof NamedProxySelectionStrategy)
		{
			final int index = _manual_proxies.indexOf(((NamedProxySelectionStrategy) controller_strategy).getConfigName());
			// On a read-only combo the text can only be one of the items, so manual is chosen
			// only when the configuration name is found among them.
			if (index >= 0)
				_manual_proxies.select(index);
			use_manual = index >= 0;
		}
		_manual.setSelection(use_manual);
		// The combo is editable only while the manual radio is chosen.
		_manual_proxies.setEnabled(use_manual);
	}

	/**
	 * @return the currently selected strategy, if there is one
	 */
	public ProxySelectionStrategy getSelectedStrategy()
	{
		// Predefined buttons take precedence: the first selected one whose data is a strategy is
		// returned.
		for (final Button btn : _simple_strategies)
		{
			if (btn.getSelection())
			{
				final Object data = btn.getData();
				if (data instanceof ProxySelectionStrategy)
					return (ProxySelectionStrategy) data;
			}
		}
		ProxySelectionStrategy strategy = null;

		if (_manual.getSelection())
		{
			final String config = _manual_proxies.getText();
			// Empty text means no configuration is selected, so the result stays null.
			if (!"".equals(config))
			{
				strategy = new NamedProxySelectionStrategy(config);
				// Example: with configuration "A" in a remote context the result is
				// UseControllerDefinedProxyStrategy(NamedProxySelectionStrategy("A")), which
				// refreshSelections unwraps to select "A" again.
				if (_is_context_remote)
					strategy = new UseControllerDefinedProxyStrategy(strategy);
			}
		}

		return strategy;
	}

	public static ProxyStrategySelector createRemoteContextSelector(final Composite parent)
	{
		// Only the controller-default button is a UseDefaultStrategyButton, so it is the only one
		// in this set whose label follows proxy setting changes.
		return new ProxyStrategySelector(
				parent,
				true,
				new PredefinedStrategyButton(ProxySelectionStrategies.DETERMINE_FROM_ENGINES, "ProxyStrategySelector.auto_select"),
				new PredefinedStrategyButton(ProxySelectionStrategies.AUTO_SELECT, "ProxyStrategySelector.engine_default"),
				new UseDefaultStrategyButton(ProxySelectionStrategies.USE_CONTROLLER_DEFAULT, "ProxyStrategySelector.controller_default"),
				new PredefinedStrategyButton(ProxySelectionStrategies.NO_PROXY, "No_Proxy"));
	}

	public static ProxyStrategySelector createLocalContextSelector(final Composite parent)
	{
		// In a local context only the default-strategy button tracks the proxy settings, and
		// manual choices are not wrapped.
		return new ProxyStrategySelector(
				parent,
				false,
				new UseDefaultStrategyButton(ProxySelectionStrategies.AUTO_SELECT, "Use_default_X"),
				new PredefinedStrategyButton(ProxySelectionStrategies.NO_PROXY, "No_Proxy"));
	}

	/**
	 * Rewrites a button's text whenever the proxy configuration changes, and removes itself from
	 * the manager when the button is disposed, so a disposed button is never updated.
	 */
	static class ButtonTextChanger implements DisposeListener, ProxyConfigurationChangeListener
	{
		ButtonTextChanger(final Button target, final String message)
		{
			_target = target;
			// The message is a MessageFormat pattern whose {0} receives the configuration name.
			_format = new MessageFormat(message);
		}

		@Override
		public void widgetDisposed(final DisposeEvent evt)
		{
			ProxyConfigurationManager.getInstance().removeProxyConfigurationChangeListener(this);
		}

		@Override
		public void proxyConfigurationChanged(final BrowserProxySettings newSettings) throws InvalidProxyConfigurationException
		{
			updateText(newSettings);
		}

		void updateText(final BrowserProxySettings settings)
		{
			String name = null;
			if (settings != null)
				name = settings.getName();
			// No settings means direct connections: the default is then no proxy.
			if (name == null)
				name = TextFactory.getText("No_Proxy");
			// For a pattern such as "Default ({0})" and a configuration named "corp", the button
			// reads "Default (corp)".
			_target.setText(_format.format(new Object[] { name }));
		}

		private final Button _target;
		private final MessageFormat _format;
	}

	static class PredefinedStrategyButton
	{
		PredefinedStrategyButton(final ProxySelectionStrategy strategy, final String label)
		{
			_strategy = strategy;
			// The label key is resolved to text once, at construction.
			_label = TextFactory.getText(label);
		}

		Button createButton(final Composite parent)
		{
			final Button btn = new Button(parent, SWT.RADIO);
			configureText(btn);
			// The strategy is stored as the button's data, which both refreshSelections and
			// getSelectedStrategy read back.
			btn.setData(_strategy);
			return btn;
		}

		/**
		 * Updates {@code btn}'s text
		 * @param btn
		 */
		void configureText(final Button btn)
		{
			btn.setText(_label);
		}

		private final ProxySelectionStrategy _strategy;
		protected final String _label;
	}

	static class UseDefaultStrategyButton extends PredefinedStrategyButton
	{
		UseDefaultStrategyButton(final ProxySelectionStrategy strategy, final String label)
		{
			super(strategy, label);
		}

		@Override
		void configureText(final Button btn)
		{
			// Here _label is already-localized text and serves as the MessageFormat pattern. The
			// text is set immediately from the current network settings, and later changes arrive
			// through the listener.
			final ProxyConfigurationManager pcm = ProxyConfigurationManager.getInstance();
			final ButtonTextChanger changer = new ButtonTextChanger(btn, _label);
			pcm.addProxyConfigurationChangeListener(changer);
			btn.addDisposeListener(changer);
			changer.updateText(pcm.getNetworkProxySettings());
		}
	}

	private final Button _manual;
	private final Combo _manual_proxies;
	/**
	 * Radio buttons for the predefined strategies, in the order they were passed to the
	 * constructor.
	 */
	private final List<Button> _simple_strategies;
	/**
	 * Decides whether a manual choice is wrapped in a controller-defined strategy.
	 */
	private final boolean _is_context_remote;
}
