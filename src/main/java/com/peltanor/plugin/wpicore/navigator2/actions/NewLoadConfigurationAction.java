/*
 * Creates a load profile in the single selected, write-enabled repository, seeded with the HTTP
 * and browser test cases that are also in the selection. The undo history is cleared first, since
 * the profile is added through RepositoryTools rather than an undoable operation. The new profile
 * is then opened twice: through a LoadProfileResource in the load profile editor, and through
 * EditorManager in the load test configuration editor. A failure to open the second editor is only
 * logged.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadProfileResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.swt.WPImageCache;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PartInitException;

public class NewLoadConfigurationAction extends NavigatorSelectionListenerAction {

    public NewLoadConfigurationAction() {
        super(TextFactory.getText("Load_Configuration"));
        this.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("loadtest-config.gif"));
    }

    @Override
    protected boolean updateSelection(IStructuredSelection selection) {
        if (!super.updateSelection(selection)) {
            return false;
        }
        return getNavigatorSelection().getSelectedRepositories().size() == 1 && getNavigatorSelection().selectionIsWriteEnabled();
    }

    @Override
    public void run() {
        NavigatorUtils.clearUndoHistory();

        Repository repository = getNavigatorSelection().getSelectedRepositories().iterator().next();

        // One set collects both kinds of test case, typed as ITestcase, so the two lists can be
        // merged. The selection may contain only the repository, in which case the set stays empty
        // and is passed on as is.
        Collection<ITestcase> selected_testcases = new HashSet<ITestcase>();
        selected_testcases.addAll(getNavigatorSelection().getSelectedHttpTestcases());
        for (ITestcase testcase : getNavigatorSelection().getSelectedBrowserTestcases()) {
            selected_testcases.add(testcase);
        }

        // RepositoryTools creates the profile from the repository and the collected test cases and
        // returns it.
        LoadProfile lp = RepositoryTools.createNewLoadProfile(repository, selected_testcases);

        new LoadProfileResource(repository, lp).open(NavigatorResource.OpenWith.LOAD_PROFILE_EDITOR);

        try {
            // The final true argument is passed through unchanged. A PartInitException leaves the
            // profile created and the first editor open.
            EditorManager.getInstance().openLoadtestConfigEditor(repository, lp, true);
        } catch (PartInitException pie) {
            Debug.log.out("NewLoadConfigurationAction.run - unable to open load configuration editor", pie);
        }
    }
}
