package com.dalvinia.plugin.wpicore.prefs.asm;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.InternalSoftwareErrorDialog;
import com.dalvinia.plugin.wpicore.wizards.asm.Asm2Runner;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.Repository;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Records and verifies pending changes on ASM-related prefernce pages.
 */
public class ASMPreferencePageFamily {

   /**
    * Records an Asm2 preference page as having a pending change.
    * Changes entered into the preference pages in this family will be recorded,
    * but not executed until such time as ASM is run once for all the rules.
    * @param b The page that was changed.
    */
   public void setDirty(IWorkbenchPreferencePage b) {
      // A set, so marking the same page twice records it once.
      _is_dirty.add(b);
   }

   /**
    * Checks if changes have been recorded to Asm2 preference pages.
    * Pages whose controls are gone are forgotten.
    */
   public boolean isDirty() {
      // Pages with no control or a disposed one are dropped first, so a closed page never keeps
      // the family dirty.
      for(Iterator<IWorkbenchPreferencePage> i = _is_dirty.iterator(); i.hasNext();) {
         IWorkbenchPreferencePage page = i.next();
         if(null == page.getControl() || page.getControl().isDisposed()) {
            i.remove();
         }
      }
      return !_is_dirty.isEmpty();
   }

   /**
    * Returns an instance shared by all preference pages for setting and testing.
    */
   public static ASMPreferencePageFamily getInstance() {
      return INSTANCE;
   }

   /**
    * Once the last page with pending changes is committed, asks the user
    * whether ASM should be run on the test cases of all repositories and
    * runs it, blocking until the ASM completes.
    * @param for_whom The preference page whose changes are being committed.
    * @return <code>true</code> if no changes remain pending.
    */
   public boolean runASM(IWorkbenchPreferencePage for_whom) {
      // Pages without pending changes do not prompt.
      if(!_is_dirty.contains(for_whom)) { // Only prompt for pages with pending changes
         return true;
      }
      
      // Removing this page before calling isDirty means only the last committed page prompts the
      // user.
      _is_dirty.remove(for_whom);
      if(isDirty()) { // Wait until the last dirty page in the family is committed
         return true; 
      }
      
      final MessageBox message_box = new MessageBox(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
      message_box.setText(TextFactory.getText("ASMPreferencePageFamily.global_rules_changed_alert_title"));
      message_box.setMessage(TextFactory.getText("ASMPreferencePageFamily.global_rules_changed_alert_text"));
      int result = message_box.open();
      // If the user answers No, the list stays empty and the dialog below runs with no work, so
      // the changes count as applied.
      final List<IRunnableWithProgress> tasks = new ArrayList<IRunnableWithProgress>();
      if(result == SWT.YES) {
         for(Repository repo: RepositoryManager.getInstance().getRepositoryList()) {
            for(HTTPTestCase test_case: repo.getTestcaseList()) {
               tasks.add(new Asm2Runner(test_case));
            }
         }
      }
      try {
         // Runs forked and cancelable; the call returns only after all tasks finish or fail.
         new ProgressMonitorDialog(null).run(true, true, new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
               // Each test case takes one unit of progress.
               final SubMonitor progress = SubMonitor.convert(monitor, tasks.size());
               try {
                  for(IRunnableWithProgress task: tasks) {
                     task.run(progress.newChild(1));
                  }
               } catch (InterruptedException e) {
                  // Cancelled: keep the changes pending
                  setDirty(for_whom);
               } finally {
                  progress.done();
               }
            }
         });
      } catch (Exception e) {
         // On failure the page is marked dirty again, so the changes stay pending.
         Debug.log.out("Running ASM failed", e);
         new InternalSoftwareErrorDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
               TextFactory.getText("ASMPreferencePageFamily.error"), null).open();
         setDirty(for_whom);
      }
      // Returns false only when a cancel or a failure put this page back into the dirty set.
      return !isDirty();
   }

   /**
    * Keyed by page instance; it is shared by all pages through INSTANCE.
    */
   private Set<IWorkbenchPreferencePage> _is_dirty = new HashSet<IWorkbenchPreferencePage>();
   private static final ASMPreferencePageFamily INSTANCE = new ASMPreferencePageFamily();
}
