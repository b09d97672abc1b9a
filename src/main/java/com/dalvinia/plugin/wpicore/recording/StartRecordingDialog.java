/*
 * Shows a browser-picker dialog that fills a StartRecordingDialogResult used to start a recording.
 * When the contents are built, installed browsers are detected first, which sets the browser
 * fields and the column count that both rows read. A warning line, a virtual-browser row and an
 * optional real-browser row are then created, and a background monitor starts polling which
 * offered browsers are running. A browser button asks for confirmation, then launchRecording
 * completes the result and closes with OK. The more-options button instead closes this shell and
 * takes its result from AdvancedStartRecordingDialog.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.BrowserPrototype;
import com.webperfcenter.browser.Chrome;
import com.webperfcenter.browser.Mozilla;
import com.webperfcenter.browser.Safari;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.BackgroundPollingThread;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.modification_listeners.ChangeListener;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog to help user decide what kind of browser he/she wants to launch.
 *
 */
public class StartRecordingDialog extends Dialog implements IStartRecordingDialog {	
	/**
	 * The repository may be null here; launchRecording opens the default repository in that case.
	 */
	protected StartRecordingDialog(Shell parentShell, Repository repository) {
		super(parentShell);
		this.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER);
		_result.repository = repository;
	}
	
	private void recognizeBrowsers() {
		BrowserConfigurationManager.getInstance().autoDetect();
		for(Browser browser : BrowserConfigurationManager.getInstance().getBrowsers()) { 
			if (browser instanceof Mozilla) 
				_firefox = browser;
			if (browser instanceof Chrome)
				_chrome = browser; 
			if (SystemFactory.getInstance().getSystem().isOSX() &&
					browser instanceof Safari)
				_safari = browser;
			// Because && binds tighter than ||, a browser flagged as default is always taken, and
			// a later one replaces an earlier one; a system-default browser is taken only while no
			// default has been chosen yet.
			if (browser.getIsDefault() || browser.isSystemDefault() && _default_browser == null)
				_default_browser = browser;
		}		
		// Clears the default when it is the same object as a named browser, so that browser does
		// not get a second "?" button.
		if (_default_browser == _firefox) _default_browser = null;
		if (_default_browser == _chrome) _default_browser = null;
		if (SystemFactory.getInstance().getSystem().isOSX())
			if (_default_browser == _safari) _default_browser = null;
		// One column for each button in the virtual row; on OS X with a separate default browser
		// that is Safari, Firefox, Chrome and "?", so there are 4 columns.
		_number_of_columns = 3;
		if (_default_browser != null) _number_of_columns ++;
	}
	
	@Override
	protected Control createContents(Composite parent) {
		getShell().setText(TextFactory.getText("Start_Recording"));
		// Must run before the rows are built and before the monitor starts, since both read the
		// browser fields and the column count.
		recognizeBrowsers();
		getShell().setLayout(new FillLayout());
		_control = new Composite(parent, SWT.NONE);
		_control.setLayout(new GridLayout(2, false));
        // The warning pane spans both grid columns; each row after it fills the left cell and its
        // explanation fills the right cell, so creation order sets the placement.
        createWarningPane(_control).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        createVirtualUserRow(_control).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        createExplanation(TextFactory.getText("StartRecordingDialog.virtual_browser_description"));
        // Real-browser recording is offered where the licence grants real-browser features.
        if (PrivilegeManager.showRealBrowserFeatures()) {
            createRealBrowsersRow(_control).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            createExplanation(TextFactory.getText("StartRecordingDialog.real_browser_description"));
        }
        // Started last, once the browser fields and warning labels exist.
        startActiveBrowserMonitor();
		return _control;
	}
	
	private Text createExplanation(String explanation_text) {
		Text explanation = new Text(_control, SWT.READ_ONLY | SWT.WRAP | SWT.BORDER);
		explanation.setText(explanation_text);
		GridData layout_data = new GridData(SWT.FILL, SWT.FILL, false, false);
		// Keeps the wrapped explanation narrow instead of widening the dialog to the length of the
		// text.
		layout_data.widthHint = 200;
		explanation.setLayoutData(layout_data);
		return explanation;
	}
	
	private Control createRealBrowsersRow(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(TextFactory.getText("Real_Browsers"));
		group.setLayout(new GridLayout(_number_of_columns, true));
		// A null default browser also fails this test, so the spacer is added; it fills the first
		// cell and moves the Chrome button to the next column.
		if (!(_default_browser instanceof Chrome)) {
			Composite spacer = new Composite(group, SWT.NONE);
		}
		createBrowserButton(group, BrowserPrototype.GOOGLE_CHROME, _chrome, TextFactory.getText("Google_Chrome"),
				"chrome-icon.png", onLaunchRecording(true), true);
		if (_default_browser instanceof Chrome) {
			createBrowserButton(group, BrowserPrototype.DEFAULT_WEBDRIVER_BROWSER, _default_browser, "?", 
					"unknown-browser-icon.png", onLaunchRecording(true), true);
		}
		return group;
	}
	
	private Control createVirtualUserRow(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(TextFactory.getText("Virtual_Browsers"));
		// Unequal column widths here, unlike the real-browser row, which uses equal widths.
		group.setLayout(new GridLayout(_number_of_columns, false));
		if (SystemFactory.getInstance().getSystem().isOSX())
			createBrowserButton(group, BrowserPrototype.APPLE_SAFARI, _safari, TextFactory.getText("Safari"),
					"safari-icon.png", onLaunchRecording(false), false);
		
		createBrowserButton(group, BrowserPrototype.MOZILLA_FIREFOX, _firefox, TextFactory.getText("Firefox"), 
				"firefox-icon.png", onLaunchRecording(false), false);
		
		createBrowserButton(group, BrowserPrototype.GOOGLE_CHROME, _chrome, TextFactory.getText("Google_Chrome"),
				"chrome-icon.png", onLaunchRecording(false), false);
		
		if (_default_browser != null) {
			createBrowserButton(group, BrowserPrototype.DEFAULT_BROWSER, _default_browser, "?", 
					"unknown-browser-icon.png", onLaunchRecording(false), false);
		}
		// Spans all columns, so it sits on its own line under the browser buttons.
		createMoreOptionsButton(group);
		return group;
	}
		
	private Control createMoreOptionsButton(Composite base) {
		Button click_me = new Button(base, SWT.PUSH);
		click_me.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, _number_of_columns, 1));
		click_me.setImage(WPImageCache.getInstance().getImage("wrench.gif"));
		click_me.setText(TextFactory.getText("Show_More_Options..."));
		click_me.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent e) {
		    	// This shell is closed first, so the advanced dialog is parented on the
		    	// workbench's modal shell; its result then replaces _result, and the matching OK
		    	// or cancel sets this dialog's return code.
		    	_control.getShell().close();
		    	AdvancedStartRecordingDialog advanced_options = new AdvancedStartRecordingDialog(
		    			PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), _result.repository);
		    	int advanced_result = advanced_options.open();
		    	if (advanced_result == Dialog.OK) {
		    		_result = advanced_options.getResult();
		    		okPressed();
		    	} else {
		    		cancelPressed();
		    	}
		   }
		});
		return click_me;
	}	
	
	private Control createWarningPane(Composite base) {
        Composite warning_pane = new Composite(base, SWT.NONE);
        warning_pane.setLayout(new GridLayout(2, false));
        _warning_image = new Label(warning_pane, SWT.NONE);
        _warning_image.setImage(PlatformUI.getWorkbench().getDisplay().getSystemImage(SWT.ICON_INFORMATION));
        _warning_image.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        // Hidden until updateActiveBrowsers finds at least one offered browser running.
        _warning_image.setVisible(false);
        _warning_text = new Label(warning_pane, SWT.NONE);
        _warning_text.setText(TextFactory.getText("StartRecordingDialog2.choose_a_browser"));
        _warning_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return warning_pane;        
    }
	
	private static Control createBrowserButton(Composite base, BrowserPrototype prototype, Browser browser,
			String alternate_text, String image_path, ChangeListener<Browser> on_launch_browser, boolean real_browser) {
		StartRecordingButton button = new StartRecordingButton(
				prototype, browser, alternate_text, image_path, on_launch_browser, real_browser);
		return button.createControl(base);
	}
	
	/**
	 * Left empty so no OK/Cancel bar is shown; the dialog ends through a browser button, the
	 * more-options button or the window's close box.
	 */
	@Override
	public void createButtonsForButtonBar(Composite button_bar) {
	}
	
	@Override
	public StartRecordingDialogResult getResult() {
		return _result;
	}
	
	/**
	 * The flag picks which row the button belongs to and is copied into the result; recording
	 * starts only when TerminateBrowserDialog returns true.
	 */
	private ChangeListener<Browser> onLaunchRecording(final boolean real_browsers) {
		return new ChangeListener<Browser>() {
			@Override
			public void changed( Browser data) {
				TerminateBrowserDialog confirm_dialog = new TerminateBrowserDialog(
						data, real_browsers);
				if (confirm_dialog.open()) {
					launchRecording(data, real_browsers);
				}
			}
		};
	}

	private void startActiveBrowserMonitor() {
		BackgroundPollingThread.runInBackground(new ActiveBrowserMonitor(getAvailableBrowsers()) {

			@Override
			public void changed(Set<Browser> active_browsers) {
				// keepLooping is checked again here, so no widget is touched after the dialog has
				// been disposed.
				if (keepLooping()) updateActiveBrowsers(active_browsers);
			}

			@Override
			protected boolean keepLooping() {
				return _control != null && _control.isDisposed() == false;
			}			
		});
	}
	
	/**
	 * Only detected browsers are added, so the set can be empty, for example when no browser was
	 * found.
	 */
	private Set<Browser> getAvailableBrowsers() {
		HashSet<Browser> result = new HashSet<Browser>();
		if (_chrome != null) result.add(_chrome);
		if (_firefox != null) result.add(_firefox);
		if (_safari != null) result.add(_safari);
		if (_default_browser != null) result.add(_default_browser);
		return result;
	}
	private void updateActiveBrowsers(Set<Browser> new_active_browsers) {
		// Only a change in the count triggers a refresh; going from {Chrome} running to {Firefox}
		// running keeps the size at 1 and leaves the text unchanged.
		if (_active_browsers.size() != new_active_browsers.size()) {
			_active_browsers = new_active_browsers;
			_warning_image.setVisible(new_active_browsers.isEmpty() == false);
			if (new_active_browsers.isEmpty()) {
				_warning_text.setText(TextFactory.getText("StartRecordingDialog2.choose_a_browser"));
			} else {
				_warning_text.setText(TextFactory.getText("StartRecordingDialog2.please_close_web_browsers"));	
			}
			// Lays out again because the new label text can have a different width.
			_control.layout();
		}
	}
	
	private void launchRecording(Browser browser, boolean real_browsers) {
        _result.browser = browser;
        _result.real_browsers = real_browsers;
		// Same fallback as RecordingStarter uses: the default repository is opened when none was
		// passed in.
		if (_result.repository == null)
			_result.repository = RepositoryManager.getInstance().openRepository(RepositoryManager
					.getInstance().getDefaultRepositoryName());
		if (_result.repository == null) {
			MessageDialog.openError(_control.getShell(), TextFactory.getText("NavigatorDialog.open_failure_title"), 
					TextFactory.getText("NavigatorDialog.open_failure",
					new Object[]{"\"" + RepositoryManager.getInstance().getDefaultRepositoryName() + "\""}));
			// Returns without closing, so the user stays in the dialog after the error.
			return;
		}
        _result.testcase_name = NameManager.synthesizeName(_result.repository);
        // Every quick-start recording uses unlimited speed; only the advanced dialog supplies
        // another setting.
        _result.network_speed_setting = NetworkSpeedSettingManager.UNLIMITED;
        okPressed();
	}
	
	
	/**
	 * Replaced as a whole when the advanced dialog returns a result.
	 */
	private StartRecordingDialogResult _result = new StartRecordingDialogResult();
	private Composite _control;
	/**
	 * Starts empty, so the first poll that finds any running browser shows the warning.
	 */
	private Set<Browser> _active_browsers = new HashSet<Browser>();
	
    /**
     * Overwritten by recognizeBrowsers before any row is built.
     */
    private int _number_of_columns = 3;
   

	private Browser _firefox = null;
	private Browser _chrome = null;
	/**
	 * Set only on OS X; each browser field stays null when no such browser is detected.
	 */
	private Browser _safari = null;
	private Browser _default_browser = null;
	

    private Label _warning_text;
    private Label _warning_image;
}
