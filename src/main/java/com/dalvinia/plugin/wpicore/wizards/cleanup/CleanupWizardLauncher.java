/*
 * Workbench action delegate that opens the repository cleanup wizard. run() looks for the
 * repository to clean, in order: a single repository selected in the navigator view, then a
 * repository as the first element of the action's last selection, then the only open repository.
 * Without one it only shows a message. launchWizard() is also callable directly, with a test case
 * to preselect for pruning.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.Navigator2;
import com.dalvinia.jface.WpiWizardDialog;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Opens the repository cleanup wizard, for the selected repository or else the only open one.
 */
public class CleanupWizardLauncher implements IWorkbenchWindowActionDelegate
{
	/**
	 * @param testcase the test case to preselect, or null
	 */
	public static void launchWizard(WptRepository repo, HTTPTestCase testcase, IShellProvider shell_provider)
	{
		// The wizard gets the test case to prune, which may be null.
		new WpiWizardDialog(shell_provider.getShell(), new RepositoryCleanupWizard(repo, testcase, null)).open();
	}

	@Override
	public void run(IAction action)
	{
		WptRepository repo = findRepository();
		if (repo == null)
		{
			// Shown when no single repository could be chosen, including when none is open.
			MessageDialog.openInformation(_window.getShell(), TextFactory.getText("Cleanup_Repo"),
				TextFactory.getText("CleanupWizardLauncher.no_repository"));
			return;
		}
		launchWizard(repo, null, _window);
	}

	/**
	 * Returns null when nothing identifies exactly one repository.
	 */
	private WptRepository findRepository()
	{
		// The repository of the items selected in the navigator, as its own Cleanup Repository takes
		// it. The window's selection is no guide: it is an editor's while an editor is active.
		IViewPart navigator = _window.getActivePage().findView(Navigator2.ID);
		if (navigator != null)
		{
			Set<WptRepository> selected = ((Navigator2)navigator).getNavigatorSelection().getSelectedRepositories();
			// Zero or several selected repositories fall through to the next source.
			if (selected.size() == 1)
				return selected.iterator().next();
		}
		if (_selection instanceof IStructuredSelection)
		{
			Object element = ((IStructuredSelection)_selection).getFirstElement();
			if (element instanceof WptRepository)
				return (WptRepository)element;
		}
		// Without a selected repository, the only open one is taken.
		WptRepository found = null;
		// Returns null as soon as a second repository appears or a repository is not a
		// WptRepository; for two open WptRepositories, the first sets found and the second returns
		// null. With none open the loop is skipped and null is returned.
		for (Repository repo : RepositoryManager.getInstance().getRepositoryList())
		{
			if (!(repo instanceof WptRepository) || found != null)
				return null;
			found = (WptRepository)repo;
		}
		return found;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
		// Kept as given; findRepository checks the type when it reads it.
		_selection = selection;
	}

	@Override
	public void init(IWorkbenchWindow window)
	{
		_window = window;
	}

	@Override
	public void dispose()
	{
		// Dropped with the window; run() is not expected after dispose.
		_window = null;
	}

	private IWorkbenchWindow _window;
	private ISelection _selection;
}
