/*
 * Pastes navigator items from the clipboard into every selected repository and makes the paste
 * undoable. execute turns each recognised clipboard object (HTTP testcase, browser testcase, data
 * set, load profile) into a pastable and runs each pastable once per selected repository, naming
 * every copy so it does not clash with names of its kind in that repository. The created resources
 * then become the operation's selection: undo deletes each one through deleteWithUndo and keeps
 * the returned runnable, and redo runs those runnables to restore the same objects. Redo therefore
 * relies on an undo having run first for each resource.
 */
package com.peltanor.plugin.wpicore.navigator2.operations;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorCopyAction;
import com.peltanor.plugin.wpicore.navigator2.resources.BrowserTestcaseResource;
import com.peltanor.plugin.wpicore.navigator2.resources.DataSetResource;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadProfileResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.NameManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.ui.PlatformUI;

public class NavigatorPasteOperation
		extends AbstractNavigatorOperation
{
	public NavigatorPasteOperation(NavigatorSelection selection)
	{
		// The label is the "Paste_into_X" text filled with the selection's summary.
		super(TextFactory.getTranslatableText("Paste_into_X"),
				selection);
	}


	/**
	 * One clipboard object bound to its kind-specific copy routine; paste adds a fresh copy to the
	 * given repository and returns the resource that wraps it.
	 */
	private interface NavigatorPastable
	{
		public NavigatorResource paste(Repository repository);
	}


	@Override
	public boolean canExecute()
	{
		// Only checks that the clipboard offers the navigator transfer type; whether it holds any
		// recognised objects is found out in execute.
		return hasPasteable();
	}


	@Override
	public IStatus execute(
			IProgressMonitor monitor,
			IAdaptable info)
	{
		// With nothing recognised, the user hears a beep, the operation is cancelled and the
		// selection is left as it was.
		if (getPastables().size() == 0)
		{
			PlatformUI.getWorkbench().getDisplay().beep();
			return Status.CANCEL_STATUS;
		}

		// A HashSet, so resources equal under their equals() are kept once.
		HashSet<NavigatorResource> resources = new HashSet<NavigatorResource>();

		for (Repository repository : getNavigatorSelection()
				.getSelectedRepositories())
		{
			// getPastables rereads the clipboard on each pass, once per repository.
			for (NavigatorPastable pastable : getPastables())
			{
				if (pastable != null)
					resources.add(pastable.paste(repository));
			}
		}

		// The copies replace the repositories as the selection, so undo and redo act on what was
		// pasted.
		setNavigatorSelection(new NavigatorSelection(resources));
		RefreshManager.getInstance().refreshSoon();
		return Status.OK_STATUS;
	}


	@Override
	protected void doToResource(NavigatorResource resource)
	{
		// Runs the runnable saved by the most recent undo of this resource; undo must have run for
		// it first, otherwise the lookup finds no runnable.
		_undelete_operations.get(resource).run();
	}

	/**
	 * Pasted resource to the runnable returned by its deleteWithUndo; filled by undo, read by
	 * redo, and overwritten on each new undo.
	 */
	private Map<NavigatorResource<?>, Runnable>	_undelete_operations	= new HashMap<NavigatorResource<?>, Runnable>();


	@Override
	protected void undoToResource(NavigatorResource resource)
	{
		// Deletes the copy and keeps the runnable that will bring it back on redo.
		_undelete_operations.put(resource, resource.deleteWithUndo());
	}


	/**
	 * The anonymous pastables capture o, so each repository gets its own copy of the same
	 * clipboard object; any other type yields null, which getPastables drops.
	 */
	private static NavigatorPastable getPastable(final Object o)
	{
		if (o instanceof HTTPTestCase)
		{
			return new NavigatorPastable()
			{
				public NavigatorResource paste(Repository repository)
				{
					HTTPTestCase pasted = pasteHTTPTestCase((HTTPTestCase) o,
							repository);
					return new TestcaseResource(repository, pasted);
				}
			};
		}
		else if (o instanceof SteppedTestcase)
		{
			return new NavigatorPastable()
			{
				public NavigatorResource paste(Repository repository)
				{
					SteppedTestcase pasted = pasteBrowserTestcase(
							(SteppedTestcase) o, repository);
					return new BrowserTestcaseResource(repository, pasted);
				}
			};
		}
		else if (o instanceof DataSet)
		{
			return new NavigatorPastable()
			{
				public NavigatorResource paste(Repository repository)
				{
					DataSet pasted = pasteDataSet((DataSet) o, repository);
					return new DataSetResource(repository, pasted);
				}
			};
		}
		else if (o instanceof LoadProfile)
		{
			return new NavigatorPastable()
			{
				public NavigatorResource paste(Repository repository)
				{
					LoadProfile pasted = pasteLoadProfile((LoadProfile) o,
							repository);
					return new LoadProfileResource(repository, pasted);
				}
			};
		}
		else
		{
			return null;
		}
	}


	private static List<NavigatorPastable> getPastables()
	{
		// A new Clipboard is opened per call and disposed once its contents have been read.
		final Clipboard clipboard = new Clipboard(PlatformUI.getWorkbench()
				.getDisplay());
		// The copy action's transfer yields an Object array, or null when the clipboard holds none
		// of that type, in which case the list comes back empty.
		Object[] os = (Object[]) clipboard
				.getContents(NavigatorCopyAction.NAVIGATOR_TRANSFER);
		clipboard.dispose();

		List<NavigatorPastable> result = new ArrayList<NavigatorPastable>();
		if (os == null)
			return result;
		for (Object o : os)
		{
			NavigatorPastable pastable = getPastable(o);
			if (pastable != null)
				result.add(pastable);
		}
		return result;
	}


	public static boolean hasPasteable()
	{
		final Clipboard clipboard = new Clipboard(PlatformUI.getWorkbench()
				.getDisplay());
		try
		{
			// Looks only at the offered types without reading contents; the finally block disposes
			// the clipboard on both return paths.
			for (TransferData td : clipboard.getAvailableTypes())
			{
				if (NavigatorCopyAction.NAVIGATOR_TRANSFER
						.isSupportedType(td))
				{
					return true;
				}
			}
			return false;
		}
		finally
		{
			clipboard.dispose();
		}
	}


	/**
	 * Clones first, so the clipboard object is never added to a repository, then renames against
	 * the testcases already in the target repository and adds the copy. If cloning fails, it logs
	 * the error and returns null.
	 */
	private static HTTPTestCase pasteHTTPTestCase(
			HTTPTestCase pasted,
			Repository repository)
	{
		try
		{
			pasted = (HTTPTestCase) pasted.deepClone();

			Collection<String> extant_names = new HashSet<String>();
			for (HTTPTestCase tc : repository.getTestcaseList())
				extant_names.add(tc.getName());

			// Pasting the same testcase twice into one repository counts the first copy's name as
			// taken on the second run, so the two names differ.
			String new_name = NameManager.synthesizeName(pasted.getName(),
					extant_names);
			pasted.setName(new_name);

			repository.addTestcase(pasted);

			return pasted;
		}
		catch (CloneNotSupportedException e)
		{
			Debug.log.out("pasteHTTPTestCase - ", e);
			return null;
		}
	}


	/**
	 * Same clone, rename and add order as pasteHTTPTestCase, checked against the repository's
	 * browser testcase list.
	 */
	private static SteppedTestcase pasteBrowserTestcase(
			SteppedTestcase pasted,
			Repository repository)
	{
		try
		{
			pasted = pasted.deepClone();

			Collection<String> extant_names = new HashSet<String>();
			for (SteppedTestcase tc : repository.getBrowserTestcaseList())
				extant_names.add(tc.getName());

			String new_name = NameManager.synthesizeName(pasted.getName(),
					extant_names);
			pasted.setName(new_name);

			repository.addBrowserTestcase(pasted);

			return pasted;
		}
		catch (CloneNotSupportedException e)
		{
			Debug.log.out("pasteBrowserTestcase - ", e);
			return null;
		}
	}


	/**
	 * There is no clone step and no failure path: the name is chosen first and DataSet.copy builds
	 * the new instance carrying it.
	 */
	private static DataSet pasteDataSet(
			DataSet pasted,
			Repository repository)
	{
		Collection<String> extant_names = new HashSet<String>();
		for (DataSet ds : repository.getDatasetList())
			extant_names.add(ds.getName());
		String new_name = NameManager.synthesizeName(pasted.getName(),
				extant_names);

		pasted = DataSet.copy(pasted, new_name);
		repository.addDataset(pasted);
		return pasted;
	}


	/**
	 * The name is chosen before cloning; only the target repository's profile names are consulted,
	 * so the order does not change the result.
	 */
	private static LoadProfile pasteLoadProfile(
			LoadProfile pasted,
			Repository repository)
	{
		try
		{
			Collection<String> extant_names = new HashSet<String>();
			for (LoadProfile ds : repository.getProfileList())
				extant_names.add(ds.getName());
			String new_name = NameManager.synthesizeName(pasted.getName(),
					extant_names);

			pasted = (LoadProfile) pasted.deepClone();
			pasted.setName(new_name);

			repository.addProfile(pasted);

			return pasted;
		}
		catch (CloneNotSupportedException e)
		{
			Debug.log.out("pasteLoadProfile - ", e);
			return null;
		}
	}
}
