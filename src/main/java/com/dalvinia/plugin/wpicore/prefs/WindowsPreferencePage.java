/*
 * Builds a preference page of grouped controls whose starting states come from SystemProperties
 * and the plugin preferences, and writes them back only in performOk. While createContents runs,
 * one visibility synchronizer is handed to every control whose change needs a restart, and
 * configureRestartLabel then gives it the hidden notice label. Tri-state settings map a radio trio
 * onto a Boolean, where null stands for the automatic choice. When proxy stubs are supported, the
 * WinInet group is disabled whenever both stub boxes are ticked.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.browser.IEStubProxifier;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.trainer.server.VistaSystem;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.events.SingleChangeControlVisibilitySynchronizer;

import java.util.ArrayList;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The WPI "Windows" preference page. It handles the browser rendering,
 * proxy stub, IE protected mode and WinInet extension settings.
 * 
 */
public class WindowsPreferencePage extends	PreferencePage
									implements IWorkbenchPreferencePage {
	////////////////////////////////////////////////////////////////////////////
	// Instance.
	private RenderingModeOption _content_view_renderer;
	private RenderingModeOption _report_renderer;
	/**
	 * Radio trio read by getWinInetSelection: auto maps to null, always to TRUE and never to
	 * FALSE.
	 */
	private Button _inet_auto;
	private Button _inet_always;
	private Button _inet_never;
	private Button _pmapi_auto;
	private Button _pmapi_yes;
	private Button _pmapi_no;
	private IWorkbench _workbench;
	/**
	 * attachExclusiveStubListener reads both boxes, so createStubSection must run before
	 * createWinInetSection.
	 */
	Button _stub_embedded;
	Button _stub_launched;
	/**
	 * Non-null only during createContents; every helper that registers it as a listener must run
	 * inside that window.
	 */
	private SingleChangeControlVisibilitySynchronizer _restart_notice_listener;
	private static final String TEXT_KEY_PREFIX = "WindowsPreferencesPage.";

	
	////////////////////////////////////////////////////////////////////////////
	// Setup.
	public WindowsPreferencePage() {
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		// With no Defaults or Apply button, values are only written when performOk runs.
		noDefaultAndApplyButton();
	}
	
	public void init(IWorkbench workbench) {
		_workbench = workbench;
	}

	
	////////////////////////////////////////////////////////////////////////////
	// GUI construction.
	@Override
	protected Control createContents(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 10;
		body.setLayout(layout);
		
		// Created before the sections because each of them registers it on its controls; the label
		// it controls is supplied last, by configureRestartLabel.
		_restart_notice_listener = new SingleChangeControlVisibilitySynchronizer(null, true);
		createViewRendererSection(body);
		createStubSection(body);
		createProtectedModeOption(body);
		createWinInetSection(body);
		configureRestartLabel(body);
		// The controls already hold the listener, so dropping the field leaves them working.
		_restart_notice_listener = null;
		
		// Relies on init having stored the workbench before the contents are built.
		_workbench.getHelpSystem().setHelp(body, "com.dalvinia.analyzer.help.browser_windows_prefs");
		return body;
	}
	
	private void attachExclusiveStubListener(final Control inetctrl) {
		// Without stub support no listener is attached, so the WinInet group stays enabled while
		// the stub group is disabled.
		if (!IEStubProxifier.isSupported()) return;
		SelectionListener listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both boxes ticked gives !true || !true = false, which disables the group;
				// unticking either box enables it again.
				SwtUtils.setEnabledRecursive(inetctrl, !_stub_embedded.getSelection() || !_stub_launched.getSelection());
			}
		};
		// Runs the handler once with a null event to apply the initial state; the handler never
		// reads the event.
		listener.widgetSelected(null);
		_stub_embedded.addSelectionListener(listener);
		_stub_launched.addSelectionListener(listener);
	}
	
	private void configureRestartLabel(Composite parent) {
		Label l = new Label(parent, SWT.NONE);
		l.setText(TextFactory.getText(TEXT_KEY_PREFIX + "restart_required"));		
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, true));
		// Starts hidden; the synchronizer receives it as its control on the next line.
		l.setVisible(false);
		_restart_notice_listener.setControl(l);
	}
	
	private void createViewRendererSection(Composite parent) {
		Group grp = new Group(parent, SWT.NONE);
		grp.setLayout(new GridLayout(2, false));
		grp.setText(TextFactory.getText(TEXT_KEY_PREFIX + "rendermode_title"));

		_content_view_renderer = new RenderingModeOption(grp, "renderingContentViewer", _restart_notice_listener);
		_report_renderer = new RenderingModeOption(grp, "reportViewer", _restart_notice_listener);
	}
	
	private void createWinInetSection(Composite parent) {
		Group grp = createButtonGroup(parent, "inet_title", "inet_description");
		// A null result selects the auto button, TRUE selects always and FALSE selects never.
		Boolean useExt = SystemProperties.getInstance().willUseWinInetExtensions();
		_inet_auto = createButtonWithRestartNotice(grp, SWT.RADIO, (null == useExt), "auto");
		_inet_always = createButtonWithRestartNotice(grp, SWT.RADIO, Boolean.TRUE.equals(useExt), "always");
		_inet_never = createButtonWithRestartNotice(grp, SWT.RADIO, Boolean.FALSE.equals(useExt), "never");
		// The whole group is passed, so the description label and all three radios are enabled or
		// disabled together.
		attachExclusiveStubListener(grp);
	}
	
	private Button createButtonWithRestartNotice(Composite parent, int style, boolean selection, String text) {
		Button btn = new Button(parent, style);
		btn.setText(TextFactory.getText(TEXT_KEY_PREFIX + text));
		btn.setSelection(selection);
		// The same listener instance is shared by every restart-relevant button.
		btn.addListener(SWT.Selection, _restart_notice_listener);
		return btn;
	}
	
	private void createProtectedModeOption(Composite parent) {
		Group grp = createButtonGroup(parent, "use_ie_pm_apis", null);
		Boolean usepmapis = SystemProperties.getInstance().willUseIePmApis();
		_pmapi_auto = new Button(grp, SWT.RADIO);
		// These keys use no page prefix, unlike the other texts on this page.
		_pmapi_auto.setText(TextFactory.getText("Automatic"));
		_pmapi_auto.setSelection(null == usepmapis);
		_pmapi_yes = new Button(grp, SWT.RADIO);
		_pmapi_yes.setText(TextFactory.getText("Yes"));
		_pmapi_yes.setSelection(Boolean.TRUE.equals(usepmapis));
		_pmapi_no = new Button(grp, SWT.RADIO);
		_pmapi_no.setText(TextFactory.getText("No"));
		_pmapi_no.setSelection(Boolean.FALSE.equals(usepmapis));
		// On other systems the group is disabled, but performOk still saves whatever its initial
		// selection was.
		if (!(SystemFactory.getInstance().getSystem() instanceof VistaSystem)) {
			SwtUtils.setEnabledRecursive(grp, false);
		}
	}
	
	private void createStubSection(Composite parent) {
		Group grp = createButtonGroup(parent, "stub_title", "stub_description");
		SystemProperties props = SystemProperties.getInstance();
		_stub_embedded = createButtonWithRestartNotice(grp, SWT.CHECK, props.useProxyStubsForEmbeddedBrowsers(), "stub_embedded");
		_stub_launched = createButtonWithRestartNotice(grp, SWT.CHECK, props.useProxyStubsForLaunchedBrowsers(), "stub_launched");
		if (!IEStubProxifier.isSupported()) {
			SwtUtils.setEnabledRecursive(grp, false);
		}
	}
	
	private Group createButtonGroup(Composite parent, String title, String text) {
		Group grp = new Group(parent, SWT.NONE);		
		grp.setLayout(new RowLayout(SWT.VERTICAL));
		grp.setText(TextFactory.getText(TEXT_KEY_PREFIX + title));
		// A null text skips the description label, as the protected mode group does.
		if (text != null) {
			Label desc = new Label(grp, SWT.NONE);
			desc.setText(TextFactory.getText(TEXT_KEY_PREFIX + text));
		}
		grp.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		return grp;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// Actual work!
	private Boolean getWinInetSelection() {
		Boolean value = null;
		// Returns null when auto is selected or no radio is selected.
		if (_inet_always.getSelection()) {
			value = Boolean.TRUE;
		} else if (_inet_never.getSelection())  {
			value = Boolean.FALSE;
		}
		return value;
	}
	
	private Boolean getPmApiSelection() {
		Boolean value = null;
		if (_pmapi_yes.getSelection()) {
			value = Boolean.TRUE;
		} else if (_pmapi_no.getSelection()) {
			value = Boolean.FALSE;
		}
		return value;
	}
	
	@Override
	public boolean performOk() {
		SystemProperties props = SystemProperties.getInstance();
		// Each setting is read straight from the widgets, so this must run before the controls are
		// disposed.
		props.setUseWinInetExtensions(getWinInetSelection());
		props.setUseProxyStubsForEmbeddedBrowsers(_stub_embedded.getSelection());
		props.setUseProxyStubsForLaunchedBrowsers(_stub_launched.getSelection());
		props.setUseIePmApis(getPmApiSelection());
		// The renderer choices go to the plugin preferences, not to SystemProperties.
		_content_view_renderer.saveSelection();
		_report_renderer.saveSelection();
		return super.performOk();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// Nested types.
	
	static class RenderingModeOption {
		private final Combo _user_selection;
		private final ArrayList<String> _available_ids;
		private final String _extension_point_name;
	
		RenderingModeOption(Composite parent, String extension_point_name, Listener restart_listener) {
			_extension_point_name = extension_point_name;
			
			Label cv_desc = new Label(parent, SWT.NONE);
			cv_desc.setText(TextFactory.getText(TEXT_KEY_PREFIX + "rendermode_" + extension_point_name));
			cv_desc.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
			
			_user_selection = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
			// Each extension is added to the combo and the id list at the same index, so combo
			// index i names _available_ids entry i.
			IExtension[] extensions = Platform.getExtensionRegistry().getExtensionPoint("com.dalvinia.wpicore", extension_point_name).getExtensions();
			_available_ids = new ArrayList<String>(extensions.length);
			for (IExtension extension: extensions) {
				_user_selection.add(extension.getLabel());
				_available_ids.add(extension.getUniqueIdentifier());
			}
			// A stored id that is missing or unknown gives -1, and the combo is then left with no
			// selection.
			int pref = _available_ids.indexOf(WpiCore.getDefault().getPluginPreferences().getString(extension_point_name));
			if (pref >= 0) _user_selection.select(pref);
			
			// Changing the renderer also triggers the shared restart notice listener.
			_user_selection.addListener(SWT.Selection, restart_listener);
		}
		
		public void saveSelection() {
			String id = "";
			// With no entry selected, getSelectionIndex returns -1 and an empty string is stored
			// for the extension point.
			int selection = _user_selection.getSelectionIndex();
			if (selection >= 0) id = _available_ids.get(selection);
			WpiCore.getDefault().getPluginPreferences().setValue(_extension_point_name, id);
		}
	}
}
