/*
 * Creates an empty HTTPTestCase in the single selected, write-enabled repository and opens it in
 * the test case editor. The undo history is cleared first because the test case is added directly,
 * not through an undoable operation. The default name comes from a localized base text and the
 * names of the repository's existing HTTP test cases.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;

class NewEmptyTestcaseAction extends NavigatorSelectionListenerAction {

    public NewEmptyTestcaseAction() {
        super(TextFactory.getText("Empty_Testcase"));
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
        NavigatorUtils.clearUndoHistory();

        // The enablement check guarantees exactly one selected repository, so next() has an
        // element.
        Repository repository = getNavigatorSelection().getSelectedRepositories().iterator().next();

        // Only HTTP test case names are collected, so browser test case names are not considered
        // when the name is synthesized.
        Set<String> names = new HashSet<String>();
        for (HTTPTestCase testcase : repository.getTestcaseList()) {
            names.add(testcase.getName());
        }

        String default_name = NameManager.synthesizeName(TextFactory.getText("New_Empty_Testcase"), names);
        HTTPTestCase tc = new HTTPTestCase(default_name);

        repository.addTestcase(tc);

        // The wrapper resource exists only to open the new test case in the test case editor.
        new TestcaseResource(repository, tc).open(NavigatorResource.OpenWith.TESTCASE_EDITOR);
    }
}
