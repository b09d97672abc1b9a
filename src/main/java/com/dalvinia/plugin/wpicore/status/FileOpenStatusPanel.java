/*
 * Shows progress while repositories are opened. A files label and an overall bar track how many
 * files are done, and a second bar tracks bytes read of the current file. The constructor
 * registers the panel with RepositoryManager as an OpenProgressListener. After that, fileProgress
 * and openBytesProgress compute display values and hand every widget change to the shared
 * AsyncUpdater. File errors are ignored.
 */
package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.OpenProgressListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.text.NumberFormatter;

import java.io.IOException;
import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class FileOpenStatusPanel extends Composite implements OpenProgressListener
   {
   public FileOpenStatusPanel(Composite parent, Font title_font)
      {
      super(parent, 0);
      // There are two columns, a label on the left and a bar on the right; the title spans both.
      GridLayout l = new GridLayout(2, false);
      setLayout(l);
      final Label title = new Label(this, SWT.CENTER);
      title.setText(TextFactory.getText("FileOpenStatus.title"));
      title.setFont(title_font);
      GridData layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
      layout.horizontalSpan = 2;
      title.setLayoutData(layout);
      
      // one_col_layout keeps the label at its natural width, and two_col_layout lets the bar take
      // the remaining horizontal space.
      GridData one_col_layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
      one_col_layout.grabExcessHorizontalSpace = false;
      one_col_layout.grabExcessVerticalSpace = false;
      GridData two_col_layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
      two_col_layout.grabExcessHorizontalSpace = true;
      two_col_layout.grabExcessVerticalSpace = false;
      
      _total_status_label = new Label(this, SWT.LEFT);
      // The label starts out formatted with 0 of 0 files, with two spaces appended to the text.
      _total_status_label.setText(TextFactory.getText(LABEL, new Object[] { 0, 0 }) + "  ");
      _total_status_label.setLayoutData(one_col_layout);
      // The unformatted pattern is kept so fileProgress can fill it with MessageFormat on every
      // callback.
      _total_status_label_raw = TextFactory.getText(LABEL);
      
      _total_progress = new ProgressBar(this, SWT.SMOOTH | SWT.HORIZONTAL);
      _total_progress.setMinimum(0);
      // A range of 0 to 1 with the selection at 0 shows an empty bar until the first progress
      // callback supplies real numbers.
      _total_progress.setMaximum(1);
      _total_progress.setSelection(0);
      _total_progress.setLayoutData(two_col_layout);

      Label file_status_label = new Label(this, SWT.LEFT);
      file_status_label.setText(NumberFormatter.formatAsBytesString(""));
      file_status_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
      
      _file_progress = new ProgressBar(this, SWT.SMOOTH | SWT.HORIZONTAL);
      _file_progress.setMinimum(0);
      _file_progress.setMaximum(1);
      _file_progress.setSelection(0);
      _file_progress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      
      RepositoryManager.getInstance().addOpenProgressListener(this);
      }
   
   public void fileError(Repository repo, IOException exception) {}

   public void fileProgress(int files_completed, int total_files)
      {
      Object[] arguments = { files_completed, total_files };
      // For example, 3 files completed out of 10 fills the pattern's arguments with 3 and 10, and
      // the next line sets the bar to 3 of 10.
      String progress_text = MessageFormat.format(_total_status_label_raw, arguments);
      _updater.updateLabel(_total_status_label, progress_text);
      _updater.updateProgress(_total_progress, files_completed, total_files);
      }
   
   public void openBytesProgress(int bytes_read, long total_bytes)
      {
      // Both values are scaled down by 1000, so 2,500,000 of 10,000,000 bytes becomes 2500 of
      // 10000. The int cast applies to total_bytes before the division.
      _updater.updateProgress(_file_progress, bytes_read / 1000, (int)total_bytes / 1000);
      // Yields the current thread after each byte callback so other threads can run.
      Thread.yield();
      }

   private AsyncUpdater _updater = AsyncUpdater.getInstance();
   private Label _total_status_label;
   private String _total_status_label_raw;
   private ProgressBar _total_progress;
   private ProgressBar _file_progress;
   /**
    * This one key supplies both the initial label text and the raw pattern.
    */
   private final static String LABEL = "FileOpenStatus.label.files";
   }
