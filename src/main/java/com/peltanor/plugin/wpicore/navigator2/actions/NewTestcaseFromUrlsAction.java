/*
 * Navigator action that builds a new HTTP testcase from URLs typed into a multi-line text dialog
 * and opens it in the testcase editor. It is enabled only when the selection is write-enabled and
 * holds exactly one repository. run collects that repository's existing testcase names, derives a
 * default name from them, and hands the typed text to UrlListTestcaseBuilder.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.DialogEditor;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.PlainTextEditorFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

class NewTestcaseFromUrlsAction extends NavigatorSelectionListenerAction {

	public NewTestcaseFromUrlsAction() {
		super(TextFactory.getText("Testcase_from_Urls"));
	    setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("testcase-empty.gif"));
	}

	@Override
	protected boolean updateSelection(final IStructuredSelection selection) {
		// The base class check runs first; if it rejects the selection, neither writability nor
		// the repository count is examined.
		if (!super.updateSelection(selection)) {
			return false;
		}
		return	getNavigatorSelection().selectionIsWriteEnabled() &&
				getNavigatorSelection().getSelectedRepositories().size() == 1;
	}

	@Override
	public void run() {
		NavigatorUtils.clearUndoHistory();
		// updateSelection allows only exactly one selected repository, so the first element is the
		// only one.
		Repository repository = getNavigatorSelection().getSelectedRepositories().iterator().next();
		// Existing names go into NameManager.synthesizeName along with the base name.
		Set<String> names = new HashSet<String>();
		for (HTTPTestCase testcase : repository.getTestcaseList()) {
			names.add(testcase.getName());
		}

		// The editor starts empty, and whatever text the user enters is passed unchanged to the
		// builder.
		String result = DialogEditor.edit(
				PlatformUI.getWorkbench().getModalDialogShellProvider(),
				EditorFactories.embiggen(PlainTextEditorFactory.createMultiLineTextEditor()),
				"");
		HTTPTestCase tc;
		try{
			String default_name = NameManager.synthesizeName(TextFactory.getText("New_Testcase_from_URLs"), names);
			tc = new UrlListTestcaseBuilder(repository, default_name, result).build();
		}catch(MalformedURLException e){
			// A malformed URL becomes an unchecked exception, so run ends before any testcase is
			// opened.
			throw new RuntimeException("bad url - ", e);
		}
		new TestcaseResource(repository, tc).open(NavigatorResource.OpenWith.TESTCASE_EDITOR);
	}
}
