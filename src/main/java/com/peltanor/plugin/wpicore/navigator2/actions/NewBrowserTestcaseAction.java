/*
 * Creates an empty SteppedTestcase in the one selected repository, gives it a default name built
 * from the names of the existing browser test cases, adds it, and opens it in the browser test
 * case editor. The action is enabled only for a write-enabled selection with exactly one
 * repository. The navigator undo history is cleared before the repository is changed.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.BrowserTestcaseResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;

public class NewBrowserTestcaseAction extends NavigatorSelectionListenerAction {

    public NewBrowserTestcaseAction() {
        super(TextFactory.getText("Browser_Testcase"));
        this.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("testcase-empty.gif"));
    }

    @Override
    protected boolean updateSelection(IStructuredSelection selection) {
        if (!super.updateSelection(selection)) {
            return false;
        }
        return getNavigatorSelection().selectionIsWriteEnabled() && getNavigatorSelection().getSelectedRepositories().size() == 1;
    }

    @Override
    public void run() {
        // The history is cleared before the change because the test case is added directly to the
        // repository, not through an undoable operation.
        NavigatorUtils.clearUndoHistory();

        // The enablement check guarantees exactly one selected repository whenever this action
        // runs.
        Repository repository = getNavigatorSelection().getSelectedRepositories().iterator().next();

        SteppedTestcase testcase = new SteppedTestcase();
        // Only browser test case names are collected, so the synthesized name is checked only
        // against browser test cases, not HTTP test cases.
        Set<String> names = new HashSet<String>();
        for (ITestcase extant_testcase : repository.getBrowserTestcaseList()) {
            names.add(extant_testcase.getName());
        }

        String default_name = NameManager.synthesizeName(TextFactory.getText("New_Empty_Testcase"), names);
        testcase.setName(default_name);

        repository.addBrowserTestcase(testcase);

        // A resource wrapper is built around the new test case just to open it in its editor.
        new BrowserTestcaseResource(repository, testcase).open(NavigatorResource.OpenWith.BROWSER_TESTCASE_EDITOR);
    }
}
