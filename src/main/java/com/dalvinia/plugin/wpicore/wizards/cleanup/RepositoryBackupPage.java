/*
 * A wizard page that picks a file to back up the repository into, with a check box to skip the
 * backup. It extends FileSelectionPage and adds the skip box in both the plain and the toolkit
 * layouts. It proposes "<repository name>-backup.wpt" next to the repository file and rejects the
 * repository's own file as the target. When skipping, it reports a null file name. The page can
 * complete when the backup is skipped or when the chosen file draws no error-level message.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.SimpleMessageProvider;
import com.dalvinia.plugin.wpicore.wizards.FileSelectionPage;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.events.ControlEnableSynchronizer;

import java.io.File;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;

class RepositoryBackupPage extends FileSelectionPage {
  
  public RepositoryBackupPage(
      String pageName,
      FormToolkitCreator ftc, 
      WptRepository repo) {
    super(pageName, ftc);
    _repo=repo;
    setWarnIfFileExists(true);
    setFileReadOnly(false);
    // _repo must be assigned before this call, because the default name is derived from the
    // repository's source file.
    configureDefaultFileName();
    setDefaultFileExtension(".wpt");
  } // end RepositoryBackupPage(String,FormToolkitCreator,WptRepository)

  @Override
  protected Control createPlainControl(Composite parent) {
    parent=(Composite) super.createPlainControl(parent);
    _skip_button=new Button(parent, SWT.CHECK);
    _skip_button.setText(TextFactory.getText("RepositoryBackupPage.skip"));
    configureSkipButton();
    return parent;
  } // end createPlainControl(Composite)
  @Override
  protected Form createToolkitControl(Composite parent) {
    Form f=super.createToolkitControl(parent);
    FormToolkit toolkit=_toolkit_creator.getToolkit();
    _skip_button=toolkit.
      createButton(f.getBody(), TextFactory.getText("RepositoryBackupPage.skip"), SWT.CHECK);
    configureSkipButton();
    return f;
  } // createToolkitControl(Composite)
  private void configureSkipButton(){
    _skip_button.setLayoutData(new TableWrapData(128, 16));
    _skip_button.setSelection(false);
    ControlEnableSynchronizer.oppose(_skip_button, _file_entry_section, true);
    _skip_button.addSelectionListener(new SelectionAdapter(){
      @Override
      public void widgetSelected(SelectionEvent evt){
        // Ticking skip clears any message and completes the page whatever file is entered.
        // Unticking runs the file check again through checkWarningForSelection.
        if (_skip_button.getSelection()){
          restoreDefaultMessage();
          setPageComplete(true);
        } else {
          checkWarningForSelection();
        } // end if (...)else
      } // end widgetSelected(SelectionEvent)
    });
  } // end configureSkipButton()
  
  @Override
  protected SimpleMessageProvider getWarningForSelection(File selection){
    SimpleMessageProvider smp=null;
    // Backing up onto the repository's own source file is reported as an error.
    if (_repo.getSource().equals(selection)){
      smp=new SimpleMessageProvider(
                TextFactory.getText("RepositoryBackupPage.error_same_file"), 
                IMessageProvider.ERROR);
    } else {
      smp=super.getWarningForSelection(selection);
    }
    // The page is complete when there is no message or the message is below error severity, so a
    // warning such as an existing file still allows finishing.
    setPageComplete(smp == null || smp.getMessageType() < IMessageProvider.ERROR);
    return smp;
  } // end getWarningForSelection(File)

  private void configureDefaultFileName(){
    File repofile=_repo.getSource();
    String name=repofile.getName();
    // Only the last extension is removed: "tests.v2.wpt" becomes "tests.v2-backup.wpt". A name
    // with no dot is kept whole.
    int dot=name.lastIndexOf('.');
    if (dot >=0){
      name=name.substring(0, dot);
    } // end if (dot >=0)
    repofile=new File(repofile.getParentFile(), name+"-backup.wpt");
    setFileName(repofile.getAbsolutePath());
  } // end configureDefaultFileName()
  @Override
  public String getFileName(){
    String name=null;
    // Returns null while skip is ticked. Before the skip box exists, the superclass name is
    // returned.
    if (_skip_button==null || !_skip_button.getSelection()) name=super.getFileName();
    return name;  
  } // end getFileName()
  
  Button _skip_button;
  private final WptRepository _repo;
} // end RepositoryBackupPage
