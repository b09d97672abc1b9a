package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.plugin.wpicore.wizards.dataset.DatasetFieldCreationWizard;
import com.dalvinia.plugin.wpicore.wizards.dataset.DatasetFieldCreator;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.events.ControlSelectionEnabler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Configure the files available for upload.  The config page itself is fairly basic,
 * displaying a list of names along with a few buttons, one of which is the import button.
 */
public class FileUploadConfigPage extends org.eclipse.jface.preference.PreferencePage
                                  implements IWorkbenchPreferencePage
{
  public FileUploadConfigPage()
  {
    super(TextFactory.getText("FileUploadConfigPage.title"),
          WPImageCache.getInstance().getImageDescriptor("logo16.png"));
    // Add and remove act on the upload files straight away, so the page has nothing to apply or
    // restore.
    noDefaultAndApplyButton();
  }

  @Override
  protected Control createContents(Composite parent)
  {
    setMessage(TextFactory.getText("FileUploadConfigPage.message"), IMessageProvider.NONE);
    // Work in a child composite so the BorderLayout does not replace the layout of the page's own
    // container.
    parent = new Composite(parent, SWT.NONE);
    parent.setLayout(new BorderLayout(4, 0));
    // List of all files (more or less a get of UploadFileManager.getAvailableFiles)
    _viewer = new ListViewer(parent);
    _viewer.getControl().setLayoutData(BorderLayout.CENTER);
    _viewer.setLabelProvider(new LabelProvider() {
      @Override
      public String getText(Object element)
      {
        // Files are listed by their path relative to the upload base.
        return ((FilePath)element).getNameRelativeTo(UploadFileManager.UPLOAD_BASE).toString();
      }
    });
    _viewer.setContentProvider(new ArrayContentProvider());
    // East composite, where the add / remove buttons go
    Composite button_bar = new Composite(parent, SWT.NONE);
    RowLayout layout = new RowLayout(SWT.VERTICAL);
    layout.fill = true;
    button_bar.setLayout(layout);
    button_bar.setLayoutData(BorderLayout.EAST);
    // Addition
    Button add = new Button(button_bar, SWT.PUSH);
    add.setText(TextFactory.getText("FileUploadConfigPage.add"));
    add.addSelectionListener(createAdditionListener());
    // Removal (which is only enabled when the _viewer selection is non-empty)
    _remove_button = new Button(button_bar, SWT.PUSH);
    _remove_button.setText(TextFactory.getText("FileUploadConfigPage.remove"));
    _remove_button.addSelectionListener(createRemoveListener());
    // Refresh
    Button refresh = new Button(button_bar, SWT.PUSH);
    refresh.setText(TextFactory.getText("FileUploadConfigPage.refresh"));
    refresh.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        refresh();
      }
    });
    // The remove button is enabled only while the list has a selection.
    ControlSelectionEnabler.enableOnSelection(_viewer, _remove_button);
    // Dataset creation button, enabled whenever the _viewer is non-empty; launches the
    // dataset creation wizard over the available files
    _dataset_create_button = new Button(button_bar, SWT.PUSH);
    _dataset_create_button.setText(TextFactory.getText("FileUploadConfigPage.create_dataset"));
    _dataset_create_button.addSelectionListener(createDatasetCreatorListener());
    // Initialize the file list by invoking this method once
    refresh();
    return parent;
  }

  /**
   * Called at creation and by clicking the "refresh" button; initializes the view by
   * redisplaying the on-disk contents
   */
  void refresh()
  {
    // Clear the selection before replacing the input, so no stale selection keeps remove enabled.
    _viewer.setSelection(StructuredSelection.EMPTY);
    _viewer.setInput(UploadFileManager.getAvailableFiles());
    updateDatasetCreationButton();
  }

  /**
   * Called to enable/disable the datasets-creation button depending on whether or not any
   * files currently exist
   */
  void updateDatasetCreationButton()
  {
    _dataset_create_button.setEnabled(_viewer.getList().getItemCount() > 0);
  }

  @Override
  public void dispose()
  {
    _viewer = null;
    super.dispose();
  }

  @Override
  public void init(IWorkbench workbench)
  {}

  /**
   * Creates a listener that launches the dataset creation wizard over the names of the
   * available upload files
   */
  private SelectionListener createDatasetCreatorListener()
  {
    return new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // The file list is read once, when the wizard is launched, not from the viewer. Each call
        // to iterator() walks that same snapshot.
        DatasetFieldCreationWizard.launch(getShell(), new DatasetFieldCreator() {
          @Override
          public Iterator<byte[]> iterator()
          {
            return new Iterator<byte[]>() {
              @Override
              public void remove()
              {
                throw new UnsupportedOperationException();
              }

              @Override
              public byte[] next()
              {
                // Each entry is the relative name encoded with getBytes(), so it uses the platform
                // default charset.
                return _it.next().getNameRelativeTo(UploadFileManager.UPLOAD_BASE).toString().getBytes();
              }

              @Override
              public boolean hasNext()
              {
                return _it.hasNext();
              }

              private final Iterator<FilePath> _it = _paths.iterator();
            };
          }

          @Override
          public int size()
          {
            return _paths.size();
          }

          final Collection<FilePath> _paths = UploadFileManager.getAvailableFiles();
        });
      }
    };
  }

  /**
   * Creates a listener for the "add" button that asks the user for a set of files and then
   * imports them one by one under a cancelable progress monitor.
   */
  private SelectionListener createAdditionListener()
  {
    return new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent evt)
      {
        // First ask the user what he wants to import.  We'll build a collection of the newly
        // created file paths and add those to the list instead of refreshing it
        FileDialog fd = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
        String s = fd.open();
        // A null result means the dialog was dismissed, so nothing is imported.
        if (s == null)
        {
          return;
        }
        // Run the import under a progress monitor dialog
        ProgressMonitorDialog monitor_dlg = new ProgressMonitorDialog(getShell());
        monitor_dlg.setOpenOnRun(true);
        // getFileNames returns names relative to the filter path, so the two are joined below.
        final String parent_path = fd.getFilterPath();
        final String[] files = fd.getFileNames();
        final Collection<FilePath> added = new ArrayList<FilePath>(files.length);
        try
        {
          // The work is forked off the UI thread and can be cancelled, so any dialog has to go
          // through syncExec.
          monitor_dlg.run(true, true, new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor)
              throws InvocationTargetException, InterruptedException
            {
              monitor.beginTask(TextFactory.getText("FileUploadConfigPage.importing"), files.length);
              // Null means ask the user. TRUE or FALSE is a remembered answer that applies to
              // every later conflicting file. It is written on the UI thread and read on the
              // worker thread.
              AtomicReference<Boolean> remembered_response = new AtomicReference<Boolean>();
              for (int idx = 0; idx < files.length; ++idx)
              {
                if (monitor.isCanceled())
                {
                  // Files imported before the cancel stay on disk and are still added to the list
                  // after run returns.
                  throw new InterruptedException();
                }
                final String s = files[idx];
                monitor.subTask(s);
                // Determine if the import would overwrite an existing file, asking the user
                // (or using a remembered answer) if so
                File adding = new File(parent_path, s);
                boolean is_new_file = !UploadFileManager.willOverwriteOnImport(adding);
                boolean do_import = is_new_file;
                if (!is_new_file)
                {
                  Boolean remembered = remembered_response.get();
                  // Starts as the remembered answer, or false when there is none. The dialog then
                  // overwrites it.
                  final AtomicBoolean result = new AtomicBoolean(Boolean.TRUE.equals(remembered));
                  if (remembered == null)
                  {
                    evt.display.syncExec(new Runnable() {
                      @Override
                      public void run()
                      {
                        MessageDialogWithToggle toggler = MessageDialogWithToggle.openYesNoCancelQuestion(
                            monitor_dlg.getShell(),
                            TextFactory.getText("FileUploadConfigPage.import_replace_title"),
                            TextFactory.getText("FileUploadConfigPage.import_replace", new Object[] {s}),
                            TextFactory.getText("FileUploadConfigPage.import_replace_remember"),
                            false, null, null);
                        int rc = toggler.getReturnCode();
                        // Cancel also leaves the result false, so the current file is skipped and
                        // the loop stops at its next cancel check.
                        if (rc == IDialogConstants.CANCEL_ID)
                        {
                          monitor.setCanceled(true);
                        }
                        result.set(rc == IDialogConstants.YES_ID);
                        // A checked toggle also remembers a Cancel, as "no".
                        if (toggler.getToggleState())
                        {
                          remembered_response.set(result.get());
                        }
                      }
                    });
                  }
                  do_import = result.get();
                }
                if (do_import)
                {
                  try
                  {
                    FilePath fp = UploadFileManager.addFile(adding);
                    // An overwritten file is already in the list, so only new files are collected
                    // to avoid duplicate rows.
                    if (is_new_file)
                    {
                      added.add(fp);
                    }
                  }
                  catch (IOException e)
                  {
                    Debug.log.out("FileUploadConfigPage - error importing file " + adding, e);
                    // The first failure stops the remaining files. Earlier imports stay and are
                    // still shown.
                    throw new InvocationTargetException(e);
                  }
                }
                monitor.worked(1);
              }
              monitor.done();
            }
          });
        }
        catch (InterruptedException consume)
        {}
        catch (InvocationTargetException ite)
        {
          Throwable t = ite.getCause();
          // Fall back to the wrapper when there is no cause.
          if (t == null)
          {
            t = ite;
          }
          MessageDialog.openError(
              getShell(), TextFactory.getText("FileUploadConfigPage.import_failure"), t.toString());
        }
        // This also runs after a cancel or a failure, so partial imports appear in the list.
        _viewer.add(added.toArray());
        updateDatasetCreationButton();
      }
    };
  }

  /**
   * Creates a listener for the "remove" button; the selected files are removed one by one
   * under a cancelable progress monitor.
   */
  private SelectionListener createRemoveListener()
  {
    return new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent evt)
      {
        ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
        monitor.setOpenOnRun(true);
        final IStructuredSelection selection = (IStructuredSelection)_viewer.getSelection();
        // Holds only the paths whose removal succeeded.
        final Collection<FilePath> removed = new ArrayList<FilePath>(selection.size());
        try
        {
          monitor.run(true, true, new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor)
              throws InvocationTargetException, InterruptedException
            {
              monitor.beginTask(TextFactory.getText("FileUploadConfigPage.removing"), selection.size());
              for (Iterator<?> it = selection.iterator(); it.hasNext();)
              {
                FilePath path = (FilePath)it.next();
                try
                {
                  UploadFileManager.removeFile(path);
                }
                catch (IOException e)
                {
                  Debug.log.out("FileUploadPage - error removing file " + path, e);
                  throw new InvocationTargetException(e);
                }
                // Reached only after removeFile succeeds, so a file that failed to be removed
                // stays in the list.
                removed.add(path);
                monitor.worked(1);
              }
              monitor.done();
            }
          });
        }
        catch (InterruptedException consume)
        {}
        catch (InvocationTargetException ite)
        {
          Throwable t = ite.getCause();
          if (t == null)
          {
            t = ite;
          }
          MessageDialog.openError(
              getShell(), TextFactory.getText("FileUploadConfigPage.remove_failure"), t.toString());
        }
        // Only successfully removed files leave the list, with no full refresh.
        _viewer.remove(removed.toArray());
        updateDatasetCreationButton();
      }
    };
  }

  /** The file list */
  ListViewer _viewer;
  /** The "Dataset Creation" button is only enabled when _viewer has one or more items */
  private Button _dataset_create_button;
  /** The remove button is only enabled when there are selected items in _viewer */
  Button _remove_button;
}
