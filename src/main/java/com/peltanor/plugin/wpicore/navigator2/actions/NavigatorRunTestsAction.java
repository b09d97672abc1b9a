/*
 * Replays the test cases reachable from the navigator selection. findTestcases expands folders and
 * collects both TESTCASE and BROWSER_TESTCASE resources into one set. That set enables the action
 * when it is non-empty, feeds the label text, and drives run. run puts each found test case, with
 * its repository, into a TestcaseGroup and hands the group to StartMultipleReplayCommand, using
 * the active workbench window's shell.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.BrowserTestcaseResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.plugin.wpicore.playback.StartMultipleReplayCommand;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.dalvinia.swt.WPImageCache;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class NavigatorRunTestsAction extends NavigatorSelectionListenerAction {

    public NavigatorRunTestsAction() {
        super(TextFactory.getText("Replay"));
        this.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("play.gif"));
    }

    /**
     * The label is recomputed on each call from the expanded test cases of the current selection.
     * Wrapping the set in a new NavigatorSelection lets summarizeCollection describe it.
     */
    public String getText() {
        return TextFactory.getText("Replay") + " " + NavigatorUtils.summarizeCollection(new NavigatorSelection(findTestcases(getNavigatorSelection()))
            .expandFolders(), true);
    }

    public boolean updateSelection(IStructuredSelection selection) {
        if (!super.updateSelection(selection)) {
            return false;
        }
        // This uses the selection passed in, not the stored navigator selection, so the enablement
        // reflects the incoming selection.
        return findTestcases(selection).size() >= 1;
    }

    private Set<NavigatorResource> findTestcases(IStructuredSelection selection) {
        // A set collapses repeats, according to NavigatorResource equality, such as a test case
        // selected directly and also reached through its folder.
        Set<NavigatorResource> testcase_resources = new HashSet<NavigatorResource>();
        // The cast requires the selection to be a NavigatorSelection; any other
        // IStructuredSelection throws ClassCastException.
        NavigatorSelection expanded_selection = ((NavigatorSelection) selection).expandFolders();
        testcase_resources.addAll(expanded_selection.getSubsetByType(NavigatorTreeElementType.TESTCASE).getResources());
        testcase_resources.addAll(expanded_selection.getSubsetByType(NavigatorTreeElementType.BROWSER_TESTCASE).getResources());
        return testcase_resources;
    }

    public void run() {
        TestcaseGroup group = new TestcaseGroup();
        for (NavigatorResource testcase_resource : findTestcases(getNavigatorSelection())) {
            // The concrete resource type decides whether the HTTP test case or the browser test
            // case is fetched. A resource of any other type would be skipped.
            if (testcase_resource instanceof TestcaseResource) {
                group.addTestcase(testcase_resource.getRepository(), testcase_resource.getTestcase());
            } else if (testcase_resource instanceof BrowserTestcaseResource) {
                group.addTestcase(testcase_resource.getRepository(), testcase_resource.getBrowserTestcase());
            }
        }
        new StartMultipleReplayCommand(group, false, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(false);
    }
}
