package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.configuration.PortConfigurationPanel;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
* Preference page for the recording options.
*
*/
public class RecordingPreferencePage 
    extends org.eclipse.jface.preference.PreferencePage
    implements IWorkbenchPreferencePage, SelectionListener
{
    /**
     * Constructor.
     */
    public RecordingPreferencePage() 
    {
        // The page offers only OK and Cancel, because noDefaultAndApplyButton removes Restore
        // Defaults and Apply. Nothing is written until performOk.
        setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().
                           getImageDescriptor("logo16.png"));
        noDefaultAndApplyButton();
        if (_debug_progress)Debug.log.out("PreferencePage() - ");
    }

    /**
     * Creates the widgets.
     * @param parent The parent composite.
     * @return The main composite.
     */
    @Override
    protected Control createContents(Composite parent)
    {
        // Get the new values of the user preferences for the dialog.
        if (_debug_progress) Debug.log.out("PreferencePage.createContents() -");
        // The four flags are copied into fields here. The selection handlers change only these
        // fields, and performOk writes them back. Cancelling therefore leaves SystemProperties
        // untouched.
        SystemProperties sysprops = SystemProperties.getInstance();
        _activity_based_grouping = sysprops.isActivityBasedGroupingEnabled();
        _page_analysis_grouping  = sysprops.isPageAnalysisGroupingEnabled();
        _streaming_enabled = sysprops.isStreamingEnabled();
        _rbrecorder_monitor = sysprops.isRBBrowserMonitorEnabled();

        // Set up the widgets for the dialog.
        // The base panel is a grid with one column.
        Composite body = new Composite(parent, SWT.NONE);
        body.setLayout(new GridLayout(1, false));
        // _workbench is set in init, so this relies on init having run before createContents.
        _workbench.getHelpSystem().setHelp(body,
                    "com.dalvinia.analyzer.help.general_prefs_help");
        _recording_analysis_button = new Button(body, SWT.CHECK);
        _recording_analysis_button.setText
                                (TextFactory.getText
                                 ("RecordingPreferencePage.recording.referrer"));
        _recording_analysis_button.addSelectionListener(this);

        _recording_activity_button = new Button(body, SWT.CHECK);
        _recording_activity_button.setText
                                (TextFactory.getText
                                ("RecordingPreferencePage.recording.activity"));
        _recording_activity_button.addSelectionListener(this);
        // A composite to pack the items for activity time out,
        // which are horizontally aligned.
        Composite threshold_area = new Composite(body, SWT.NONE);
        threshold_area.setLayout(new RowLayout(SWT.HORIZONTAL));
        Label threshold_label = new Label(threshold_area, SWT.NONE);
        threshold_label.setText
                        (TextFactory.getText
                        ("RecordingPreferencePage.threshold.prompt"));
        threshold_label.setToolTipText
                        (TextFactory.getText
                        ("RecordingPreferencePage.threshold.tooltip"));
        new Spacer(threshold_area, 5, 5);
        _recording_activity_threshold = new ValidatedText(threshold_area,
                                                          SWT.BORDER);
        _recording_activity_threshold.setPreferredWidth(10);
        _recording_activity_threshold.setToolTipText
                        (TextFactory.getText
                        ("RecordingPreferencePage.threshold.tooltip"));
        // The verifier filters keystrokes only. performOk still parses whatever text the field
        // holds when OK is pressed.
        _recording_activity_threshold.addVerifyListener
                    (CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        // Unlike the check boxes, the timeout is not mirrored in a field. performOk reads it
        // straight back from this widget's text.
        _recording_activity_threshold.setText
                    (Integer.toString
                      (SystemProperties.getInstance().
                                        getActivityBasedGroupingTimeout()));
        Label threshold_units = new Label(threshold_area, SWT.NONE);
        threshold_units.setText
                        (TextFactory.getText
                        ("RecordingPreferencePage.threshold.units"));

        _portConfig = new PortConfigurationPanel(body, SWT.NONE);
        _portConfig.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
            true, false));

        _enable_streaming_button = new Button(body, SWT.CHECK);
        _enable_streaming_button.setText
                            (TextFactory.getText
                             ("RecordingPreferencePage.recording.streaming"));
        _enable_streaming_button.addSelectionListener(this);
        _enable_rbrecorder_monitor = new Button(body, SWT.CHECK);
        _enable_rbrecorder_monitor.setText
                            (TextFactory.getText
                             ("RecordingPreferencePage.recording.rbmonitor"));
        _enable_rbrecorder_monitor.addSelectionListener(this);

        _adv_network_viewer = new AdvancedNetworkingSettingsViewer(body);
        _adv_network_viewer.init(sysprops);
        // Initially make sure the state of the widgets match the prefs.
        _recording_analysis_button.setSelection(_page_analysis_grouping);
        _recording_activity_button.setSelection(_activity_based_grouping);
        // Rule kept throughout the page: the timeout field is enabled exactly when the activity
        // box is checked.
        _recording_activity_threshold.setEnabled(_activity_based_grouping);
        _enable_streaming_button.setSelection(_streaming_enabled);
        _enable_rbrecorder_monitor.setSelection(_rbrecorder_monitor);
        return body;
    }

    /**
    * This is called when the user hits the 'ok' button on this preference
    * page. It saves the port settings and the recording options to the
    * system properties.
    */
    @Override
    public boolean performOk()
    {
        SystemProperties props = SystemProperties.getInstance();
        // Port settings are saved on every OK, whether or not they were edited.
        _portConfig.saveSettings();
        props.setActivityBasedGroupingEnabled(_activity_based_grouping);
        props.setPageAnalysisGroupingEnabled(_page_analysis_grouping);
        // The timeout is stored even when activity grouping is off, so the value survives until
        // grouping is re-enabled.
        String timeout = _recording_activity_threshold.getText().trim();
        if (timeout.length() > 0)
            props.setActivityBasedGroupingTimeout(Integer.parseInt(timeout));
        props.setStreamingEnabled(_streaming_enabled);
        props.setRBBrowserMonitorEnabled(_rbrecorder_monitor);
        _adv_network_viewer.apply(props);
        return true;
    }

    /**
     * Gets a handle to the workbench access the multiplexing for user
     * input events at runtime.
     * @param workbench The workbench that is using this object.
     */
    @Override
    public void init(IWorkbench workbench)
    {
        _workbench = workbench;
    }

    /**
     * Not used.
     * @param selection_event The event that is occurring.
     */
     public void widgetDefaultSelected(SelectionEvent selection_event)
     {
         // not used since this widget is not an enterable-string.
     }

     /**
      * This is called when one of the check buttons is toggled. For
      * the two grouping buttons, the choice is either grouped by
      * referrer, by time activity, or by both referrer and time
      * activity. This records the new state in this page's fields.
      * @param selection_event The event that caused this.
      */
    public void widgetSelected(SelectionEvent selection_event)
    {
        if (selection_event.getSource() == _recording_analysis_button)
        {
            if (_debug_progress)
            {
                Debug.log.out("PreferencePage.widgetSelected() - " +
                             "recording referrer selected");
            }
            // Together with the branch below, this keeps at least one grouping box checked at all
            // times. Because of that rule, the forced check here only happens when the referrer
            // box has just been cleared.
            _page_analysis_grouping = _recording_analysis_button.getSelection();
            // If the user turns off the referrer checkbox then the
            // activity button must be turned on because at least one
            // of the grouping schemes must be selected.
            if (! _recording_activity_button.getSelection())
            {
                _recording_activity_button.setSelection(true);
                _activity_based_grouping = true;
                // The timeout field must follow the activity box, including when the box is
                // checked by code rather than by the user.
                _recording_activity_threshold.setEnabled(true);
            }
        }
        else if (selection_event.getSource() == _recording_activity_button)
        {
            if (_debug_progress)
            {
                Debug.log.out("PreferencePage.widgetSelected() - " +
                             "recording activity selected");
            }
            // The field and the check box are updated together, so performOk sees the same state
            // the user sees.
            _activity_based_grouping = _recording_activity_button.getSelection();
            // This turns on the activity time field if activity
            // based grouping has been selected.
            _recording_activity_threshold.setEnabled(_activity_based_grouping);
            // If the user turns off the activity checkbox then the
            // referrer button must be turned on because at least one
            // of the grouping schemes must be selected.
            if (! _recording_analysis_button.getSelection())
            {
                // The timeout field is left alone here because it depends only on the activity
                // box.
                _recording_analysis_button.setSelection(true);
                _page_analysis_grouping = true;
            }
        }
        else if (selection_event.getSource() == _enable_streaming_button)
        {
        	_streaming_enabled = _enable_streaming_button.getSelection();
        }
        else if (selection_event.getSource() == _enable_rbrecorder_monitor)
        {
            _rbrecorder_monitor = _enable_rbrecorder_monitor.getSelection();
        }
    }


    private Button _recording_analysis_button;
    private Button _recording_activity_button;
    private Button _enable_streaming_button;
    private Button _enable_rbrecorder_monitor;
    private ValidatedText _recording_activity_threshold;
    private PortConfigurationPanel _portConfig;
    /**
     * This is read once, when the class loads. Changing the debug state later has no effect on
     * this page.
     */
    public static boolean _debug_progress =
                    DebugProperties.getDebugState
                                        ("PreferencePage.progress");
    private boolean _activity_based_grouping;
    private boolean _page_analysis_grouping;
    private boolean _streaming_enabled;
    private boolean _rbrecorder_monitor;
    private AdvancedNetworkingSettingsViewer _adv_network_viewer;
    private IWorkbench _workbench;
}
