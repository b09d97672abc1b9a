/*
 * Edits a load profile's failure-rate goal, proxy configuration and data-collection settings in a
 * dialog with two tabs. createDialogAreaControl builds each tab and loads its editors from the
 * profile. okPressed writes the values back, closes only if the proxy strategy saves, then
 * revalidates every open load-test configuration editor. setActiveTab works whether it is called
 * before or after the controls exist.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.settings.ProfileDataCollectionConfigurationAdapter;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor;
import com.dalvinia.plugin.wpicore.editors.loadtest.ProfileDataCollectionModifier;
import com.dalvinia.plugin.wpicore.performance.FailureRateGoalEditor;
import com.dalvinia.plugin.wpicore.prefs.proxystrategy.ProxyStrategyConfigurationModifier;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class LoadProfilePropertiesDialog extends WpiTitleAreaDialog {
  public LoadProfilePropertiesDialog(Shell parentShell, LoadProfile profile) {
    super(parentShell);
    _profile = profile;
  }

  public String getTitle() {
    return TextFactory.getText("Load_Configuration_Properties");
  }

  @Override
  protected Control createDialogAreaControl(Composite parent) {
    // Tab items are created at explicit indexes equal to TAB_GENERAL and TAB_DATA_COLLECTION, so
    // an index given to setActiveTab selects the intended tab.
    _folder = new CTabFolder(parent, SWT.TOP);

    CTabItem generalitem = new CTabItem(_folder, SWT.NONE, TAB_GENERAL);
    generalitem.setControl(createGeneralSection(_folder));
    generalitem.setText(TextFactory.getText("General"));

    CTabItem datacollectitem = new CTabItem(_folder, SWT.NONE, TAB_DATA_COLLECTION);
    datacollectitem.setControl(createDataCollectionSection(_folder));
    datacollectitem.setText(TextFactory.getText("Data_Collection"));

    // The stored tab can be applied only now that both tab items exist.
    _folder.setSelection(_active_tab);

    return _folder;
  }

  private Control createGeneralSection(Composite parent) {
    Composite body = new Composite(parent, SWT.NONE);
    body.setLayout(new GridLayout(1, false));
    // One factory is reused so that each create call yields the same horizontally filling layout
    // data.
    GridDataFactory body_layout_data = GridDataFactory.swtDefaults();
    body_layout_data.align(SWT.FILL, SWT.CENTER).grab(true, false);

    _failure_rate_goal = new FailureRateGoalEditor(
        body, TextFactory.getText("Failure_Rate_Goal"), TextFactory.getText("LoadProfilePropertiesDialog.goal_enable"));
    _failure_rate_goal.getControl().setLayoutData(body_layout_data.create());
    _failure_rate_goal.setFailureRateGoal(_profile.getFailureRateGoal());

    Group proxy_group = new Group(body, SWT.NONE);
    proxy_group.setText(TextFactory.getText("Proxy_Configuration"));
    proxy_group.setLayoutData(body_layout_data.create());
    RowLayout proxy_layout = new RowLayout(SWT.VERTICAL);
    proxy_layout.fill = true;
    proxy_group.setLayout(proxy_layout);
    _proxy_selector = new ProxyStrategyConfigurationModifier(proxy_group, _profile.getProxyConfiguration());

    return body;
  }

  private Control createDataCollectionSection(Composite parent) {
    Composite ctrl = new Composite(parent, SWT.NONE);
    ctrl.setLayout(new RowLayout(SWT.VERTICAL));
    _data_collection_settings = new  ProfileDataCollectionModifier(ctrl, null);
    // The adapter reads the settings from the profile, and commitChanges in okPressed writes them
    // back.
    _data_collection_settings.setConfiguration(new ProfileDataCollectionConfigurationAdapter(_profile));
    return ctrl;
  }

  @Override
  protected void okPressed() {
    // Data-collection and goal values are applied to the profile before the proxy save; if
    // saveStrategy returns false the dialog stays open, but those values are already set.
    _data_collection_settings.commitChanges();
    _profile.setFailureRateGoal(_failure_rate_goal.getFailureRateGoal());
    if(!_proxy_selector.saveStrategy()) {
      return;
    }

    super.okPressed();
    // Runs after the dialog closes so that open editors validate against the changed profile.
    revalidateOpenEditors();
  }

  private void revalidateOpenEditors() {
    for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
      for (IWorkbenchPage page : window.getPages()) {
        for (IEditorReference editorref : page.getEditorReferences()) {
          // With false, editors that have not been restored return null; the instanceof test skips
          // them, so no editor is created just to refresh it.
          IEditorPart part = editorref.getEditor(false);
          if (part instanceof LoadtestConfigEditor) {
            ((LoadtestConfigEditor) part).refreshValidation();
          }
        }
      }
    }
  }

  public void setActiveTab(int tab) {
    // Remembered so a dialog that has not been opened yet starts on this tab; if the folder
    // already exists, the tab switches at once.
    _active_tab = tab;
    if (_folder != null) {
      _folder.setSelection(tab);
    }
  }

  private int _active_tab = TAB_GENERAL;
  private FailureRateGoalEditor _failure_rate_goal;
  private final LoadProfile _profile;
  private CTabFolder _folder;
  private ProfileDataCollectionModifier _data_collection_settings;
  private ProxyStrategyConfigurationModifier _proxy_selector;
  public static final int TAB_GENERAL = 0;
  public static final int TAB_DATA_COLLECTION = 1;
}
