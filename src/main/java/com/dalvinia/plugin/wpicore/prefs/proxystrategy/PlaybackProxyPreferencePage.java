/*
 * Preference page that shows a wrapping message above a ProxyStrategyConfigurationModifier, laid
 * out in one filled vertical column. The modifier is bound to the shared
 * DefaultProxyStrategyConfiguration instance. Restore Defaults resets that configuration and then
 * refreshes the modifier's selection, and OK saves through the modifier.
 */
package com.dalvinia.plugin.wpicore.prefs.proxystrategy;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.proxy.DefaultProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.ProxyStrategyConfiguration;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PlaybackProxyPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
	public PlaybackProxyPreferencePage()
	{
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(final IWorkbench workbench)
	{
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(final Composite parent)
	{
		final Composite body = new Composite(parent, SWT.NONE);
		final RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.fill = true;
		body.setLayout(layout);
		final Label message = new Label(body, SWT.WRAP);
		message.setText(TextFactory.getText("PlaybackProxyPreferencePage.message"));
		// The selector is only created here, so performDefaults and performOk depend on
		// createContents having run first.
		_selector = new ProxyStrategyConfigurationModifier(body, _config);
		return body;
	}

	@Override
	protected void performDefaults()
	{
		_config.resetDefault();
		_selector.refreshSelection();
	}

	@Override
	public boolean performOk()
	{
		// Short-circuits: if saveStrategy returns false, super.performOk is skipped and OK fails.
		return _selector.saveStrategy() && super.performOk();
	}

	/**
	 * A process-wide singleton, so a reset or save here acts on the same object other users of
	 * getInstance see.
	 */
	private final ProxyStrategyConfiguration _config = DefaultProxyStrategyConfiguration.getInstance();

	private ProxyStrategyConfigurationModifier _selector;

}
