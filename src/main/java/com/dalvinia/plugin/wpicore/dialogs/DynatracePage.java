/*
 * Lets the user switch Dynatrace header injection on or off for an HTTPTestCase and choose the
 * data source used as the virtual-user identifier. The constructor seeds the checkbox and the
 * editor from the test case. Both widgets set a shared change flag, and okPressed, which the
 * owning dialog must call, runs commit only when that flag is set. commit walks every transaction
 * under the progress service. For each one it strips Dynatrace-authored data sources from the
 * request, re-adds a Dynatrace header when enabled, and counts failures. It then stores the chosen
 * data source on the test case as its hint.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.InlineDatasourceEditor;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.special.DynatraceDatasource;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;

public class DynatracePage extends Composite {
  public DynatracePage(Composite parent, Repository repository, HTTPTestCase testcase) {
    super(parent, SWT.NONE);
    _testcase = testcase;

    setLayout(new GridLayout(1, false));

    // listen for changes  
    _enabled = new Button (this, SWT.CHECK);
    _enabled.setText(TextFactory.getText("DynatracePage.enable_dynatrace"));
    _enabled.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
    // The box starts checked when the test case already has a Dynatrace-authored data source.
    _enabled.setSelection(testcase.hasDataSourceAuthor(AutomatedDataSourceAuthor.DynaTrace));
    _enabled.addListener(SWT.Selection, createDynatraceChangeListener());

    // specifies the VU identifier to use for this item
    _data_source = new InlineDatasourceEditor( 
        this,
        new DatasourceEditorInitializationContext(
            repository,
            _testcase,
            DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS),
        false));

    // The initial source is chosen in order: the hint saved by an earlier commit, then the
    // username source of the test case identity, then a fixed placeholder text.
    if(_testcase.getDynaTraceVUPropertyHint() != null)
    {
      // we are editing existing content
      _data_source.setDataSource(_testcase.getDynaTraceVUPropertyHint()); 
    } else if(getUserIdentityFromOtherPartsOfTestcaseConfiguration() != null) {
      // if this is not set we default to the user session data source (if available)
      _data_source.setDataSource(getUserIdentityFromOtherPartsOfTestcaseConfiguration()); 
    } else {
      // we use a fixed string 
      _data_source.setDataSource(new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), TextFactory.getText("DynatracePage.vu_parameter_hint")));
    }
    _data_source.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    _data_source.addEditListener(createDynatraceChangeListener());
  }

  /**
   * Returns null when the test case has no identity or the identity has no username source.
   */
  private DataSource getUserIdentityFromOtherPartsOfTestcaseConfiguration() {
    if(_testcase.getIdentity(null) != null && _testcase.getIdentity(null).getUsernameSource() != null)
      return _testcase.getIdentity(null).getUsernameSource();
    else
      return null;
  }

  /**
   * Both counters are reset on each commit. The remaining count starts at the transaction total
   * and drops once per successful transaction, so after a full pass it equals the number of
   * failures.
   */
  private void commit() {  
    _failures_in_recent_commit = 0;
    _remaining_unconfigured_in_recent_commit = _testcase.getNumberTransactions();

    try {
      // With fork false and cancelable false the runnable runs on the UI thread without a cancel
      // button. This is what allows it to read the checkbox and editor widgets, which SWT only
      // permits from that thread.
      PlatformUI.getWorkbench().getProgressService().run(
          false, 
          false,
          new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException,
                InterruptedException {
              // Read once so every transaction gets the same decision.
              boolean use_dynatrace = _enabled.getSelection();
              RuntimeException failed = null;

              monitor.beginTask(TextFactory.getText("DynatracePage.working"), _testcase.getNumberTransactions());

              for(TransactionIterator i = new TransactionIterator(_testcase); i.next();) {  
                HttpTransaction txn = i.getTransaction();

                // removes any existing Dynatrace data sources
                DataSourceReplacementContext replacements = new DataSourceReplacementContext(
                    new DataSourceReplacementContext.ReplacementFilter() {
                      // Dynatrace-authored sources map to null and so are removed; every other
                      // source is returned unchanged.
                      public DataSource map(DataSource orig, DataSourceReplacementContext context) {
                        if(DataSourceAnalyzer.getAuthor(orig) == AutomatedDataSourceAuthor.DynaTrace) {
                          return null;
                        } else {
                          return orig;
                        }
                      }
                    },
                    DataSourceReplacementConflictHandler.REPLACE_ALL,
                    new DataSourceRemovalContext(txn.getRequest())
                    );

                // Removal runs for every transaction even when Dynatrace is disabled, which is how
                // unchecking the box clears earlier headers. When enabled, the new header is
                // appended after the existing ones by inserting at the current child count.
                try {
                  // get clean copies of field references
                  txn.setRequestDataSource((RequestDataSource)txn.getRequestDataSource().replaceReferences(replacements));    

                  // add new entry to dt configuration  
                  if(use_dynatrace) {
                    HeaderSetFacade headers = new HttpRequestFieldFacade(txn, new ParserRegistryConfiguration().getParserRegistry()).getHeaderSet();
                    headers.insertChild(headers.getChildren().size(), DynatraceDatasource.createDynatraceHeaderFor(_data_source.getDataSource()));
                  }
                  _remaining_unconfigured_in_recent_commit--;
                } catch(RuntimeException e) {
                  // A failing transaction does not stop the loop. Only the first exception is kept
                  // for rethrow, and the running failure count is shown in the task name.
                  if(failed == null) // record the first exception for later
                    failed = e;
                  _failures_in_recent_commit++;
                  monitor.setTaskName(TextFactory.getText("DynatracePage.failures" , new Object[]{_failures_in_recent_commit})); 
                }
                monitor.worked(1);
              }
              monitor.done();

              // The progress service wraps this rethrown exception in an
              // InvocationTargetException, which is handled below.
              if(failed != null)
                throw failed;
            }
          });
    } catch (InterruptedException e) {
      Debug.log.out("Exception while applying DynaTrace: ", e);
      // The error dialog reports the remaining unconfigured count through the same "failures" text
      // key used during the run.
      new InternalSoftwareErrorDialog(
          PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
          TextFactory.getText("DynatracePage.failures", new Object[]{_remaining_unconfigured_in_recent_commit}),
          _testcase).open();
    } catch (InvocationTargetException e) {
      Debug.log.out("Exception while applying DynaTrace: ", e);
      new InternalSoftwareErrorDialog(
          PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
          TextFactory.getText("DynatracePage.failures", new Object[]{_remaining_unconfigured_in_recent_commit}),
          _testcase).open();
    }

    // remember the data source chosen in the UI on the testcase
    _testcase.setDynaTraceVUPropertyHint(_data_source.getDataSource());
  }

  /**
   * When nothing changed this does nothing, so the test case hint is not rewritten either. After a
   * failed commit, the hint is still saved.
   */
  public void okPressed() {
    if(_has_changed) {
      commit();
    }
  }

  /**
   * Each call returns a new listener; the flag it sets is never cleared.
   */
  private Listener createDynatraceChangeListener() {
    return new Listener() {
      public void handleEvent(Event event) {
        _has_changed = true;
      }
    };
  }

  private final Button _enabled;
  private boolean _has_changed = false;
  private final HTTPTestCase _testcase;
  private final InlineDatasourceEditor _data_source;
  private long _failures_in_recent_commit = 0;
  /**
   * Transactions not yet configured successfully in the latest commit, used in the failure
   * dialog's message.
   */
  private long _remaining_unconfigured_in_recent_commit = 0;
}
