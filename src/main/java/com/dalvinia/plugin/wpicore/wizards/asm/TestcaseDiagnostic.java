/*
 * Builds an Eclipse background job that replays a test case through a ReplaySimulator, renames the
 * replay's test case with a localized label holding its start time, and then asks the UI thread to
 * refresh views. The job is returned without being scheduled, so the caller must schedule it.
 */
package com.dalvinia.plugin.wpicore.wizards.asm;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.repository.WptRepository;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class TestcaseDiagnostic {
    public static Job runDiagnostic(final WptRepository repo, final HTTPTestCase testcase) {
        return new Job(TextFactory.getText("TestcaseDiagnostic.job_name", new Object[] {testcase.getName()})) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Total work is not known in advance, so the monitor shows indeterminate progress
                // until done() is called.
                monitor.beginTask(testcase.getName(), IProgressMonitor.UNKNOWN);
                ReplaySimulator sim = new ReplaySimulator(repo, testcase);

                HTTPTestCaseReplay replay = sim.runReplay();
                replay.getTestcase().setName(TextFactory.getText("TestcaseDiagnostic.diagnostic_replay",
                        new Object[] {Long.valueOf(replay.getTestcase().getStartTime())}));

                monitor.done();
                // The refresh is posted with asyncExec because the job runs off the UI thread; the
                // job returns without waiting for the refresh.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        RefreshManager.getInstance().refreshSoon();
                    }
                });
                return Status.OK_STATUS;
            }
        };
    }
}
