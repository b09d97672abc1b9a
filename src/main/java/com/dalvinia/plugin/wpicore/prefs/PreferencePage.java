/*
 * Builds a general preference page whose checkboxes, duration widget, retention editor and
 * schedule-resolution field are filled from SystemProperties in createContents and written back in
 * performOk. Most settings go straight to SystemProperties setters. The parallel-mode checkbox
 * maps to a numeric mode, the retention editor applies its own selection, and the resolution is
 * saved in the plugin's dialog settings. performOk reads every widget that createContents creates,
 * so it relies on the page content existing.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.playback.SelectTimeDialog;
import com.dalvinia.plugin.wpicore.replay.ReplayRetentionLimitEditor;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.events.ControlEnableSynchronizer;
import com.dalvinia.swt.events.SingleChangeControlVisibilitySynchronizer;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The preference page.
 */
public class PreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage {
    public PreferencePage() {
        // The page is bound to the plugin's preference store, while the values it shows come from
        // SystemProperties.
        setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
        // JFace requires this call before the page's control is created; it suppresses the Restore
        // Defaults and Apply buttons, so values are saved only through performOk.
        noDefaultAndApplyButton();
    }


    @Override
    protected Control createContents(Composite parent) {
        final Composite body = new Composite(parent, SWT.NONE);
        final RowLayout layout = new RowLayout(SWT.VERTICAL);
        // fill makes every group in the vertical row stretch to the same width.
        layout.fill = true;
        body.setLayout(layout);

        // The help context is registered only when init has supplied a workbench.
        if (_workbench != null)
            _workbench.getHelpSystem().setHelp(body, "com.dalvinia.analyzer.help.general_prefs_help");

        final SystemProperties sysprops = SystemProperties.getInstance();

        final Group replay_group = new Group(body, 1);
        replay_group.setLayout(new GridLayout(2, false));
        replay_group.setText(TextFactory.getText("Replay"));

        // One factory is reused for each full-width row spanning both grid columns; only the max
        // think time checkbox and its duration widget share a row.
        final GridDataFactory rowitems = GridDataFactory.fillDefaults().span(2, 1);

        _replay_removeErrors_button = new Button(replay_group, SWT.CHECK);
        _replay_removeErrors_button.setText(TextFactory.getText("PreferencePage.replay.remove_artifacts"));
        _replay_removeErrors_button.setSelection(sysprops.isRemoveNetworkErrors());
        rowitems.applyTo(_replay_removeErrors_button);

        _use_recorded_cookie_order = new Button(replay_group, SWT.CHECK);
        _use_recorded_cookie_order.setText(TextFactory.getText("PreferencePage.replay.recorded_cookie_order"));
        _use_recorded_cookie_order.setToolTipText(TextFactory.getText("PreferencePage.replay.recorded_cookie_order.tip"));
        _use_recorded_cookie_order.setSelection(sysprops.useRecordedCookieOrder());
        rowitems.applyTo(_use_recorded_cookie_order);

        _replay_allow_no_config_button = new Button(replay_group, SWT.CHECK);
        _replay_allow_no_config_button.setText(TextFactory.getText("PreferencePage.replay.allow_no_config"));
        _replay_allow_no_config_button.setSelection(sysprops.isAllowNoAuthConfig());
        rowitems.applyTo(_replay_allow_no_config_button);

        _show_content_view_button = new Button(replay_group, SWT.CHECK);
        _show_content_view_button.setText(TextFactory.getText("PreferencePage.replay.show_content"));
        _show_content_view_button.setSelection(sysprops.showContentViewDuringReplay());
        rowitems.applyTo(_show_content_view_button);

        _show_error_view_button = new Button(replay_group, SWT.CHECK);
        _show_error_view_button.setText(TextFactory.getText("PreferencePage.replay.show_errors"));
        _show_error_view_button.setSelection(sysprops.showErrorViewAfterReplay());
        rowitems.applyTo(_show_error_view_button);

        // The editor gets SystemProperties as its context; its choices are written only when
        // performOk calls applySelection.
        _replay_limiter = new ReplayRetentionLimitEditor(replay_group);
        _replay_limiter.setContext(sysprops);
        rowitems.applyTo(_replay_limiter.getControl());

        // parallel mode: 1 = forced, 2 = otherwise
        _user_parallel_mode_button = new Button(replay_group, SWT.CHECK);
        _user_parallel_mode_button.setText(TextFactory.getText("PreferencePage.replay.parallel"));
        // Any stored mode other than 1 leaves the box unchecked.
        _user_parallel_mode_button.setSelection(sysprops.getVUParallelMode() == 1);
        rowitems.applyTo(_user_parallel_mode_button);

        _replay_max_think_enabled = new Button(replay_group, SWT.CHECK);
        _replay_max_think_enabled.setText(TextFactory.getText("PreferencePage.replay.max_think_enabled"));
        // The flag is read once so it sets both the checkbox and the duration widget's initial
        // enabled state.
        final boolean usemaxthink = sysprops.getReplayMaxThinkTimeEnabled();
        _replay_max_think_enabled.setSelection(usemaxthink);
        _replay_max_think_enabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        _replay_max_think = new DurationWidget(replay_group, SWT.NONE);
        _replay_max_think.setSelection(sysprops.getReplayMaxThinkTime());
        _replay_max_think.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        _replay_max_think.setEnabled(usemaxthink);
        // Attached after the initial setEnabled, so the duration widget starts in the state that
        // the stored flag gives it.
        ControlEnableSynchronizer.synchronize(_replay_max_think_enabled, _replay_max_think, false);


        final Group scheduled_group = new Group(body, 1);
        scheduled_group.setText(TextFactory.getText("PreferencePage.scheduled"));
        scheduled_group.setLayout(new GridLayout(2, false));
        _schedule_resolution = new ValidatedText(scheduled_group, SWT.BORDER);
        // Input passes through a VerifyListener, yet performOk still parses the text and refuses
        // to close if parsing fails.
        _schedule_resolution.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _schedule_resolution.setPreferredWidth(3);
        final Label label = new Label(scheduled_group, SWT.NONE);
        label.setText(TextFactory.getText("PreferencePage.schedule.resolution"));
        // Shows the current resolution from SelectTimeDialog; performOk saves edits in the dialog
        // settings section "dialogs.SelectTimeDialog" under the key "resolution".
        _schedule_resolution.setText(Integer.toString(SelectTimeDialog.getScheduleResolution()));


        final Group number_group = new Group(body, 1);
        number_group.setText(TextFactory.getText("PreferencePage.numbers"));
        number_group.setLayout(new RowLayout(SWT.VERTICAL));
        _show_leading_zeroes_button = new Button(number_group, SWT.CHECK);
        _show_leading_zeroes_button.setText(TextFactory.getText("PreferencePage.numbers.showLeadingZeroes"));
        _show_leading_zeroes_button.setSelection(sysprops.isShowLeadingZeroesEnabled());
        _convert_byte_to_bits_button = new Button(number_group, SWT.CHECK);
        _convert_byte_to_bits_button.setText(TextFactory.getText("PreferencePage.numbers.convertBandwidthByteToBits"));
        _convert_byte_to_bits_button.setSelection(sysprops.isConvertBandwidthBytesToBitsEnabled());

        final Group gui_group = new Group(body, 1);
        gui_group.setText(TextFactory.getText("PreferencePage.ui"));
        gui_group.setLayout(new RowLayout(SWT.VERTICAL));
        _show_ui_help_bubbles_button = new Button(gui_group, SWT.CHECK);
        _show_ui_help_bubbles_button.setText(TextFactory.getText("PreferencePage.ui.help_bubbles"));
        _show_ui_help_bubbles_button.setSelection(sysprops.isShowHelpBubblesEnabled());

        // changing the bandwidth unit only takes effect after a restart
        _restart_required_label = new Label(body, SWT.WRAP);
        _restart_required_label.setText(TextFactory.getText("WindowsPreferencesPage.restart_required"));
        _restart_required_label.setVisible(false);
        // The hidden label is handed to a synchronizer that listens for selection events on the
        // bandwidth unit checkbox.
        final SingleChangeControlVisibilitySynchronizer restartlistener = new SingleChangeControlVisibilitySynchronizer(_restart_required_label, true);
        _convert_byte_to_bits_button.addListener(SWT.Selection, restartlistener);

        return body;
    }


    @Override
    public boolean performOk() {
        final int resolution;
        try {
            // Parsed first so that an unparsable value, such as an empty field, aborts before any
            // property is written; returning false keeps the dialog open with no message.
            resolution = Integer.parseInt(_schedule_resolution.getText());
        } catch (NumberFormatException e) {
            return false;
        }
        final SystemProperties props = SystemProperties.getInstance();
        props.setRemoveNetworkErrors(_replay_removeErrors_button.getSelection());
        props.setUseRecordedCookieOrder(_use_recorded_cookie_order.getSelection());
        props.setAllowNoAuthConfig(_replay_allow_no_config_button.getSelection());
        // This setter runs only when the checkbox differs from the stored value; every other
        // setter runs unconditionally.
        if (_show_content_view_button.getSelection() != props.showContentViewDuringReplay())
            props.setShowContentViewDuringReplay(_show_content_view_button.getSelection());
        props.setShowErrorViewAfterReplay(_show_error_view_button.getSelection());
        props.setShowLeadingZeroesEnabled(_show_leading_zeroes_button.getSelection());
        props.setConvertBandwidthBytesToBitsEnabled(_convert_byte_to_bits_button.getSelection());
        props.setReplayMaxThinkTimeEnabled(_replay_max_think_enabled.getSelection());
        props.setReplayMaxThinkTime(_replay_max_think.getSelection());
        props.setShowHelpBubblesEnabled(_show_ui_help_bubbles_button.getSelection());
        // The retention editor writes its own values, since the page holds no field for them.
        _replay_limiter.applySelection();

        // Example: checked gives mode 1 and unchecked gives 2, so on OK a stored mode other than 1
        // or 2 is rewritten as 2 when the box is left unchecked.
        int parallel_mode = 2;
        if (_user_parallel_mode_button.getSelection()) {
            parallel_mode = 1;
        }
        props.setVUParallelMode(parallel_mode);

        // The resolution goes to the plugin's dialog settings rather than to SystemProperties.
        WpiCore.getDefault().getSettings("dialogs.SelectTimeDialog")
                .put("resolution", resolution);

        return true;
    }


    @Override
    public void init(IWorkbench workbench) {
        // Kept only to register the help context in createContents.
        this._workbench = workbench;
    }


    private Button _show_content_view_button;
    private Button _show_error_view_button;
    private Button _replay_removeErrors_button;
    private Button _replay_allow_no_config_button;
    private Button _user_parallel_mode_button;
    private Button _use_recorded_cookie_order;
    private Button _show_leading_zeroes_button;
    private Button _convert_byte_to_bits_button;
    private Button _replay_max_think_enabled;
    private Button _show_ui_help_bubbles_button;
    private DurationWidget _replay_max_think;
    private ReplayRetentionLimitEditor _replay_limiter; // limits how much data is kept after a replay
    Label _restart_required_label;

    /**
     * Holds the schedule resolution as text; performOk parses it with Integer.parseInt.
     */
    private ValidatedText _schedule_resolution;

    private IWorkbench _workbench;

    /**
     * Page id that PortalPreferencePage.ID extends with ".portal".
     */
    public static final String ID = "com.dalvinia.plugin.wpicore.prefs";
}
