/*
 * A preference widget that lists every privilege set known to PrivilegeManager in the page's table
 * and shows the details of the selected one. It offers import, remove, backup, activate and
 * deactivate actions. initialize must run before anything else, because it creates the list, the
 * buttons and the details view that the other methods use. Each action opens a dialog or wizard,
 * then the table is refilled. All actions except backup then notify ApplicationMode of a new mode.
 * Button positions in myButtons are fixed by the order in addButtons and the index constants.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.PrivilegePreferencePage;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.DuplicateLicenseImportException;
import com.dalvinia.privilege.FunctionalTestPrivileges;
import com.dalvinia.privilege.LoadTestPrivileges;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.diagnostics.CompositeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

/**
 * Summary and detailed settings for licenses.
 */
public class LicenseSettingsEditor extends PreferenceWidget {
  /**
   * Constructor
   * @param page Preference page hosting this editor
   * @param parent parent window for this one
   * @param rule The rule that this editor will enforce while importing licenses
   */
  public LicenseSettingsEditor(PrivilegePreferencePage page,
      Composite parent, LicenseRule rule)
  {
    super(parent);
    // Unlike importLicense, which skips null rules, this editor requires a rule.
    if (rule == null) throw new NullPointerException("rule"); //$NON-NLS-1$
    _license_rule = rule;
    _page = page;
    mySubclass=this;
    _table=_page.getTable();
  }

  /**
   * Add the license management buttons
   */
  public void addButtons() {
    // The order of these entries gives each button's index in myButtons, from IMPORT_BUTTON (0) to
    // DEACTIVATE_BUTTON (4). Only import starts "true"; fillLicenseList and
    // licenseSelectionChanged set the others later.
    ArrayList<String[]> buttons=new ArrayList<String[]>();
    buttons.add(new String[] {
        "LicenseSettingsEditor.button.import",  //$NON-NLS-1$
        "true" }); //$NON-NLS-1$
    buttons.add(new String[] {
        "LicenseSettingsEditor.button.remove", //$NON-NLS-1$
        "false" }); //$NON-NLS-1$
    buttons.add(new String[] {
        "LicenseSettingsEditor.button.backup", //$NON-NLS-1$
        "false" }); //$NON-NLS-1$
    buttons.add(new String[] {
        "LicenseSettingsEditor.button.activate", //$NON-NLS-1$
        "false" }); //$NON-NLS-1$
    buttons.add(new String[] {
        "LicenseSettingsEditor.button.deactivate", //$NON-NLS-1$
        "false" }); //$NON-NLS-1$

    addButtons(buttons);
  }

  /**
   * Add details of this preference page to the details area
   */
  public void initialize() {
    createList();
    addButtons();

    Group details_area = _page.getDetailsArea();
    details_area.setText(TextFactory.getText("LicenseSettingsEditor.summary.title")); //$NON-NLS-1$
    details_area.setLayout(GridLayoutFactory.swtDefaults().create());

    // Must exist before fillLicenseList, because licenseSelectionChanged writes to it.
    _license_details = new PrettyLicenseDescription(details_area);
    _license_details.getControl().setLayoutData
      (GridDataFactory.fillDefaults().hint(700, 400).create());

    fillLicenseList();
    // SWT sends no selection event for a programmatic select, so the details are updated by a
    // direct call.
    if (_table.getItemCount() > 0) {
    	_table.select(0);
      licenseSelectionChanged();
    }
  }

  public void refresh() {
    fillLicenseList();
  }

  /**
   * Each row keeps its PrivilegeSet as item data, which getSelectedSet reads back. After a rebuild
   * nothing is selected, so the details show the privileges in force and the per-license buttons
   * turn off.
   */
  private void fillLicenseList() {
  	_table.removeAll();
    Collection<PrivilegeSet> licenses = PrivilegeManager.getInstance()
      .getPrivilegeSets();
    for (PrivilegeSet license : licenses) {
      TableItem ti = new TableItem(_table, SWT.NONE);
      ti.setData(license);
      ti.setText(license.getShortSummary());
    }
    licenseSelectionChanged();
    
    // Index 2 is BACKUP_BUTTON, enabled only when there is at least one license.
    myButtons.get(2).setEnabled(licenses.isEmpty() == false);
  }

  private void removeSelectedLicense() {
    PrivilegeSet license = getSelectedSet();
    if (license == null) return;

    // An activated license that needs activation brings up a prompt. Choice 0 runs the
    // deactivation wizard instead of removal, and choice 2 (Cancel, also the default button) does
    // nothing. Choice 1 falls through to the removal wizard.
    if (license.needsActivation() && !license.isDeactivated()) {
      int option = new MessageDialog(
        getShell(),
        TextFactory.getText("LicenseSettingsEditor.remove_deactivate_prompt_title"),  //$NON-NLS-1$
        null,
        TextFactory.getText("LicenseSettingsEditor.remove_deactivate_prompt_message"), //$NON-NLS-1$
        MessageDialog.QUESTION,
        new String[] {
          TextFactory.getText("LicenseSettingsEditor.remove_deactivate_button_deactivate"), //$NON-NLS-1$
          TextFactory.getText("LicenseSettingsEditor.remove_deactivate_button_remove"), //$NON-NLS-1$
          IDialogConstants.CANCEL_LABEL },
      2).open();
      switch (option) {
        case 0:
          launchActivationWizard(getShell(), new LicenseDeactivatorJob(license));
          fillLicenseList();
          return;
        case 2: return;
      }
    }

    new WizardDialog(getShell(), new RemoveLicenseWizard(license)).open();
    fillLicenseList();
  }

  /**
   * Asks the user for a license, and imports it.
   * @param shell Shell to display prompts on.
   * @param rules Rules to enforce on the license. Null entries are skipped.
   * @return whether or not a license has been imported
   */
  public static boolean importLicense(Shell shell, Collection<LicenseRule> rules)
  {
    FileDialog open_dialog = new FileDialog(shell, SWT.OPEN);
    open_dialog.setText(TextFactory.getText("LicenseSettingsEditor.import.dialog.title")); //$NON-NLS-1$
    open_dialog.setFilterExtensions(new String[]  { "*.license", "*.zip" }); //$NON-NLS-1$ //$NON-NLS-2$
    String selected_file = open_dialog.open();
    // A cancelled file dialog returns null, so nothing is imported.
    if (selected_file == null) return false;
    try {
      try {
        List<PrivilegeSet> imported 
          = PrivilegeManager.importPrivilegeSet(
              PrivilegeManager.getInstance(), new File(selected_file));
        // When the import yields any number of sets other than one, rules and activation are
        // skipped and true is returned.
        if (imported.size() != 1) return true;
        PrivilegeSet ps = imported.get(0);
        // The first non-null rule that rejects the set destroys it by serial, shows that rule's
        // message and returns false, so no later rule is checked.
        for (LicenseRule rule : rules) {
          if (rule == null || rule.isLicenseApplicable(ps)) continue;
          PrivilegeManager.getInstance().destroyPrivilegeSet(ps.getSerial());
          rule.notifyLicenseInapplicable(shell);
          return false;
        }
        // A fresh license that needs activation goes straight into the activation wizard, and the
        // result is that wizard's outcome.
        if (ps.needsActivation() && ps.isDeactivated())
          return launchActivationWizard(shell, new LicenseActivatorJob(ps));
        return true;
      } catch (DuplicateLicenseImportException dle) {
        PrivilegeSet existing = dle.getExistingPrivilegeSet();
        PrivilegeSet replacement = dle.getReplacementPrivilegeSet();
        // Only an upgrade of the existing set is handled, by an upgrade wizard. Any other
        // duplicate is rethrown to the outer catch, which logs it and shows an error dialog.
        if (!replacement.isUpgradeFrom(existing)) throw dle;
        return launchActivationWizard(shell, new LicenseUpgraderJob(existing, //
            dle.getReplacementLicenseContent(), replacement));
      }
    } catch (Exception e) {
      Debug.log.out("LicenseSettingsEditor.importLicense: - ", //$NON-NLS-1$
        e);
      ErrorDialog.openError(shell, null, null, new Status(IStatus.ERROR,
        "com.dalvinia.wpicore", 0, //$NON-NLS-1$
        TextFactory.getText("LicenseSettingsEditor.import_license_failed"),  //$NON-NLS-1$
        e));
      return false;
    }
  }

  private void activateLicense() {
    launchActivationWizard(getShell(), new LicenseActivatorJob(getSelectedSet()));
    fillLicenseList();
  }

  private void deactivateLicense() {
    launchActivationWizard(getShell(), new LicenseDeactivatorJob(getSelectedSet()));
    fillLicenseList();
  }

  /**
   * Opens the dialog modally and reads the success flag after it closes: true only after a finish
   * that succeeded, false after a cancel.
   */
  private static boolean launchActivationWizard(Shell shell,
    LicenseActivationJob job)
  {
    LicenseActivationWizard wizzy = new LicenseActivationWizard(job);
    new WizardDialog(shell, wizzy).open();
    return wizzy._successful;
  }

  private void backupLicenses() {
    new WizardDialog(getShell(), new BackupLicensesWizard()).open();
  }


  /** Shows the details of the selected license in the summary area */
  private PrettyLicenseDescription _license_details = null;


  /**
   * Table events refresh the details. Button events are dispatched by the source's index in
   * myButtons, and a source that is not in the list gives -1, which matches no case. The import
   * result is ignored because the list is refilled either way.
   */
  public void itemSelected(SelectionEvent event) {
    if (event.getSource() == _table) licenseSelectionChanged();
    else switch(myButtons.indexOf(event.getSource())) {
    	case IMPORT_BUTTON:
    		importLicense(getShell(), Collections.singleton(_license_rule));
        fillLicenseList();
        ApplicationMode.getInstance().notifyNewMode();
        break;
    	case REMOVE_BUTTON:
    		removeSelectedLicense();
        ApplicationMode.getInstance().notifyNewMode();
        break;
      case BACKUP_BUTTON:
        backupLicenses();
        break;
      case ACTIVATE_BUTTON:
        activateLicense();
        ApplicationMode.getInstance().notifyNewMode();
        break;
      case DEACTIVATE_BUTTON:
        deactivateLicense();
        ApplicationMode.getInstance().notifyNewMode();
        break;
    }
  }

  private void licenseSelectionChanged() {
    PrivilegeSet set = getSelectedSet();
    if (set == null) {
      // Nothing selected: the privileges in force, the demo ones when no licence backs them.
      PrivilegeManager manager = PrivilegeManager.getInstance();
      _license_details.setLicenses(new PrettyLicenseDescription.Licenses(
        manager.getFunctionalTestPrivileges(), manager.getLoadTestPrivileges(), manager.getPrivilegeSets()));
      CompositeHelper.layoutAncestors(_license_details.getControl());
    } else {
      // A selected license shows only the privileges derived from that set, with an empty license
      // collection.
      _license_details.setLicenses(new PrettyLicenseDescription.Licenses(
        FunctionalTestPrivileges.getFunctionalTestPrivileges(set),
        LoadTestPrivileges.getLoadTestPrivileges(set), Collections.emptySet()));
      CompositeHelper.layoutAncestors(_license_details.getControl());
    }
    myButtons.get(REMOVE_BUTTON).setEnabled(set != null);
    // Activate is enabled only for a deactivated set that needs activation, and deactivate only
    // for one that is active.
    boolean activatable = set != null && set.needsActivation();
    myButtons.get(ACTIVATE_BUTTON).setEnabled(
      activatable && set.isDeactivated());
    myButtons.get(DEACTIVATE_BUTTON).setEnabled(
        activatable && !set.isDeactivated());
    
    _page.getDetailsArea().getParent().layout(true);
  }

  /**
   * Returns null unless exactly one row is selected, so a multiple selection counts as none.
   */
  private PrivilegeSet getSelectedSet() {
    TableItem[] selected = _table.getSelection();
    if (selected.length != 1) return null;
    return (PrivilegeSet) selected[0].getData();
  }

  private final LicenseRule _license_rule;

  /** Array index for import button */
  private static final int IMPORT_BUTTON = 0;
  /** Array index for remove button */
  private static final int REMOVE_BUTTON = 1;
  /** Array index for backup button */
  private static final int BACKUP_BUTTON = 2;

  /** Array index for activate button */
  private static final int ACTIVATE_BUTTON = 3;
  /** Array index for deactivate button */
  private static final int DEACTIVATE_BUTTON = 4;

  @Override
  public void widgetDefaultSelected(SelectionEvent e) {    
  }
  @Override
  public void mouseDoubleClick(MouseEvent e) {    
  }
  @Override
  public void mouseDown(MouseEvent e) {    
  }
  @Override
  public void mouseUp(MouseEvent e) {    
  }
  /**
   * There is nothing to apply here, because each action above takes effect when its button is
   * pressed.
   */
  @Override
  public boolean applyPressed() {
    return true;
  }
  @Override
  public void setDefaultData() {    
  }
  @Override
  public void layoutDetailsArea() {
   }
  @Override
  public void okPressed() {
   }
  @Override
  public void mouseClicked(MouseEvent e) {
    
  }
  @Override
  public void widgetEvent(Event e) {
    
  }
  @Override
  public void textModified(ModifyEvent e) {
    
  }
}
