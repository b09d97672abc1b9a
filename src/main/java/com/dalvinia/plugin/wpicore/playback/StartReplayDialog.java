/*
 * Collects the options for replaying a selected test case: whether to replay only that test case
 * or every test case in its repository, whether to schedule the run, the network speed, and the
 * think-time generator. The constructor takes the root test case and repository from the
 * selection. createDialogArea builds the controls and restores the scope and schedule choices from
 * the plugin's dialog settings. okPressed copies the widget values into plain fields, optionally
 * stores new defaults, saves the settings and then closes the dialog. Callers read the getters
 * after open returns, because the widgets are disposed by then.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedCombo;
import com.dalvinia.plugin.wpicore.widgets.TTGChooser;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class StartReplayDialog extends TitleAreaDialog {
  
  /**
   * Only an ISingleTestcaseMultipleElementsSelection is accepted; any other selection, including
   * null since instanceof is false for null, throws before any field is set.
   */
  public StartReplayDialog(Shell parentShell, ISelection selection) {
    super(parentShell);
    if (selection instanceof ISingleTestcaseMultipleElementsSelection) {
      ISingleTestcaseMultipleElementsSelection case_selection = (ISingleTestcaseMultipleElementsSelection) selection;
      _testcase = case_selection.getRootTestcase();
      _repository = case_selection.getRepository();
    } else
      throw new IllegalArgumentException("selection parameter must implement ISingleTestcaseElementSelection");
  }
  
  @Override
  protected Control createContents(Composite parent)
  {
    // The super call creates the title area and calls createDialogArea, so the title and message
    // can only be set after it returns.
    Control contents = super.createContents(parent);
    setTitle(TextFactory.getText("StartReplayDialog.title"));
    setMessage(TextFactory.getText("StartReplayDialog.prompt"), IMessageProvider.INFORMATION);
    return contents;
  }
  
  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite composite = (Composite) super.createDialogArea(parent);
    
    // all our controls will be contained within a new composite
    // inside the dialog area.
    Composite body = new Composite(composite, SWT.NONE);
    // Three columns give each option row a label, an editor and a "save as default" checkbox; the
    // group and the schedule checkbox span all three.
    GridLayout layout = new GridLayout(3, false);
    layout.marginTop = 10;
    layout.marginLeft = 10;
    body.setLayout(layout);
    
    Group testcase_group = new Group(body, SWT.NONE);
    testcase_group.setLayout(new GridLayout());
    testcase_group.setText(TextFactory.getText("StartReplayDialog.prompt.testcases"));
    testcase_group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));

    // Both radio buttons share the group, so SWT keeps them mutually exclusive; each label appends
    // the test case name or repository path in parentheses.
    _one_testcase_button = new Button(testcase_group, SWT.RADIO);
    _one_testcase_button.setText(TextFactory.getText("StartReplayDialog.propmt.sel_testcase") + " (" +
        _testcase.getName() + ")");
    _one_testcase_button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
        
    _all_testcases_button = new Button(testcase_group, SWT.RADIO);
    _all_testcases_button.setText(TextFactory.getText("StartReplayDialog.propmt.all_testcase") + " (" +
        _repository.getFilePath() + ")");
    _all_testcases_button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));

    _schedule_execution_button = new Button(body, SWT.CHECK);
    _schedule_execution_button.setText (TextFactory.getText("StartReplayDialog.prompt.schedule"));
    _schedule_execution_button.setLayoutData (new GridData (SWT.FILL, SWT.FILL, false, false, 3, 1));
    
    Label bandwidth_label = new Label (body, SWT.NONE);
    bandwidth_label.setText (TextFactory.getText("StartReplayDialog.prompt.bandwidth"));

    _bandwidth_settings = new NetworkSpeedCombo(body);
    // The combo starts on the manager's stored replay default, which okPressed can overwrite when
    // the checkbox is ticked.
    _bandwidth_settings.setSelection(NetworkSpeedSettingManager.getInstance().getReplayDefaultSetting());    
    
    _remember_bandwidth = new Button(body, SWT.CHECK);
    _remember_bandwidth.setText(TextFactory.getText("Save_as_default"));
    
    Label think_time_label = new Label(body, SWT.NONE);
    think_time_label.setText(TextFactory.getText("Think_time:"));
    
    _ttg_chooser = new TTGChooser(body);
    
    _remember_ttg = new Button(body, SWT.CHECK);
    _remember_ttg.setText(TextFactory.getText("Save_as_default"));
    _remember_ttg.setLayoutData(new GridData(GridData.END, SWT.FILL, false, false));

    // Must run after both radio buttons and the schedule checkbox exist, since it sets their
    // selection.
    setFieldSettings();
    
    return composite;
  }
  
  private void setFieldSettings() {
    // IDialogSettings.getBoolean returns false for a key never stored, so on first use the single
    // test case is chosen and scheduling is off.
    IDialogSettings settings = WpiCore.getDefault().getSettings (SETTINGS);
    _all_testcases_button.setSelection(settings.getBoolean(SETTING_ALLCASES));
    // The two radios are set from the same value with opposite sense, so exactly one of them is
    // selected.
    _one_testcase_button.setSelection(!settings.getBoolean(SETTING_ALLCASES));
    _schedule_execution_button.setSelection(settings.getBoolean(SETTING_SCHEDULED));
  }
  
  /**
   * Only scope and scheduling are kept here; bandwidth and think time are stored through their own
   * defaults, and only when their checkboxes are ticked.
   */
  private void saveFieldSettings() {
    IDialogSettings settings = WpiCore.getDefault().getSettings (SETTINGS);
    settings.put(SETTING_ALLCASES, _all_testcases_button.getSelection());
    settings.put(SETTING_SCHEDULED, _schedule_execution_button.getSelection());
  }
  
  @Override
  protected void okPressed()
  {
    // Set only on OK, so a cancelled or closed dialog reports false from isAccepted.
    _accepted = true;
    // All widget values are read before super.okPressed closes the dialog and disposes the
    // widgets.
    _selected_network_speed = _bandwidth_settings.getSelection();
    if (_remember_bandwidth.getSelection())
      NetworkSpeedSettingManager.getInstance().setDefaultReplaySetting(_selected_network_speed);
    
    _selected_ttg = _ttg_chooser.getSelection();
    if (_remember_ttg.getSelection())
      ThinkTimeGenerator.setDefault(_selected_ttg);
    
    _all_testcases = _all_testcases_button.getSelection();
    _schedule_execution = _schedule_execution_button.getSelection();

    saveFieldSettings();
    
    super.okPressed();
  }
  
  public boolean isAccepted() { return _accepted; }
  public NetworkSpeedSetting getSelectedNetworkSpeed() { return _selected_network_speed; }
  public ThinkTimeGenerator getSelectedTTG() { return _selected_ttg; }
  public boolean isAllTestcases() { return _all_testcases; }
  /**
   * Always false, so callers never request dataset exhaustion.
   */
  public boolean isExhaustDatasets() { return false; }
  public boolean isScheduleExecution() { return _schedule_execution; }
  public Repository getRepository() { return _repository; }
  /**
   * Returns null when the whole repository was chosen, so callers check isAllTestcases before
   * relying on this value.
   */
  public HTTPTestCase getTestcase() {
    if (_all_testcases) return null;
    return _testcase;
  }

  private boolean _accepted = false;
  private boolean _all_testcases;
  private boolean _schedule_execution;
  
  /**
   * Null until OK is pressed.
   */
  private NetworkSpeedSetting _selected_network_speed; 
  private ThinkTimeGenerator _selected_ttg;

  private HTTPTestCase _testcase;
  private Repository _repository;
  private Button _all_testcases_button;
  private Button _schedule_execution_button;
  private NetworkSpeedCombo _bandwidth_settings;
  private Button _remember_bandwidth;
  private TTGChooser _ttg_chooser;
  private Button _remember_ttg;
  public static boolean _debug_progress = DebugProperties.getDebugState("StartReplayDialog.progress");

  /**
   * Name of the dialog settings section that holds the scope and schedule keys below.
   */
  public static final String SETTINGS = "dialog.StartReplayDialog";
  public static final String SETTING_SCHEDULED = "scheduled";
  public static final String SETTING_EXHAUST = "exhaust";
  public static final String SETTING_ALLCASES = "allcases";
  private Button _one_testcase_button;

}
