/*
 * Gathers a group's HTTP testcases together with their repositories, in matching order, and hands
 * them to a MultipleReplayController. The controller runs on a daemon thread while the monitor
 * dialog shows its progress. _exhaust_datasets decides whether the Replayer singleton's parameter
 * provider is reset first.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.MultipleReplayController;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroupItem;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Replays the HTTP testcases of a group one after another, shown in a
 * {@link MultipleReplayMonitorDialog}. Unless the datasets are to be exhausted, their rows start
 * from the beginning; otherwise each replay goes on from the rows the earlier ones left.
 */
public class StartMultipleReplayCommand implements SchedulableCommand
{
    public StartMultipleReplayCommand(TestcaseGroup group, boolean exhaust_datasets, Shell shell)
    {
        _group = group;
        _exhaust_datasets = exhaust_datasets;
        _shell = shell;
    }

    @Override
    public void run(boolean unattended)
    {
        List<Repository> repositories = new ArrayList<Repository>();
        List<HTTPTestCase> testcases = new ArrayList<HTTPTestCase>();
        for (TestcaseGroupItem item : _group.getItems())
            if (item.getTestcase() instanceof HTTPTestCase)
            {
                repositories.add(item.getRepository());
                testcases.add((HTTPTestCase) item.getTestcase());
            }
        // A group without HTTP testcases does nothing and shows no dialog.
        if (testcases.isEmpty())
            return;
        // The reset comes before the controller is built, so it is in place before any replay
        // starts.
        if (!_exhaust_datasets)
            Replayer.getInstance().resetParameterProvider();
        final MultipleReplayController controller = new MultipleReplayController(repositories, testcases);
        MultipleReplayMonitorDialog monitor = new MultipleReplayMonitorDialog(_shell, controller);
        // The dialog's labels and buttons must exist before the replays start: a short replay
        // could otherwise finish before them and leave the dialog at "0 of n" with OK disabled.
        monitor.create();
        // Runs the controller off the UI thread so the monitor dialog stays responsive; as a
        // daemon it does not hold the JVM open.
        Thread thread = new Thread(controller::run, "Multiple replay");
        thread.setDaemon(true);
        thread.start();
        // A JFace window blocks in open by default, so this returns only once the monitor closes.
        monitor.open();
    }

    @Override
    public String getName()
    {
        // Counts every item in the group, including the non-HTTP ones that run skips.
        return TextFactory.getText("StartMultipleReplayCommand.name", new Object[] { _group.getItems().size() });
    }

    private final TestcaseGroup _group;
    private final boolean _exhaust_datasets;
    private final Shell _shell;
}
