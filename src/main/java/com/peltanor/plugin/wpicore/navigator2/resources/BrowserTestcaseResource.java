/*
 * Navigator entry for a stepped browser testcase held in a repository: it opens the testcase in
 * the browser testcase editor, copies it for the clipboard, removes it from and re-adds it to the
 * repository, and renames it. Identity follows the wrapped testcase instance, so two resources are
 * equal only when they wrap the very same object. Deletion keeps no state (Void), since restore
 * adds the same testcase object back. Getters for other resource kinds return null, while
 * getObject and getBrowserTestcase both return the testcase.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

public class BrowserTestcaseResource
		extends NavigatorResource<Void>
{
	private Repository		_repository;

	private SteppedTestcase	_testcase;

	public BrowserTestcaseResource(
			Repository repository,
			SteppedTestcase testcase)
	{
		_repository = repository;
		_testcase = testcase;
	}


	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		// An exact class match rather than instanceof, so an instance of a subclass never equals
		// one of this class.
		if (!(o.getClass().equals(this.getClass())))
			return false;
		BrowserTestcaseResource other = (BrowserTestcaseResource) o;
		// Reference comparison: a clone of the testcase, even if equal in content, gives an
		// unequal resource.
		return this._testcase == other._testcase;
	}


	@Override
	public int hashCode()
	{
		// Consistent with equals: the class hash combined with the testcase's identity hash.
		return getClass().hashCode() ^ System.identityHashCode(_testcase);
	}


	@Override
	public OpenWith defaultEditor()
	{
		return OpenWith.BROWSER_TESTCASE_EDITOR;
	}


	@Override
	public boolean open(OpenWith open_with)
	{
		try
		{
			switch (open_with)
			{
			case BROWSER_TESTCASE_EDITOR:
				EditorManager
						.getInstance()
						.openTestcaseEditor(
								PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow(),
								_repository, _testcase);
				return true;
			case TESTCASE_REPORT:
				MessageDialog.openInformation(Workbench.getInstance()
						.getActiveWorkbenchWindow().getShell(), "Attention",
						"Not yet implemented");
				break;
			default:
				return false;
			}
			return true;
		}
		catch (PartInitException e)
		{
			// Editor start failures are logged and reported as not opened.
			Debug.log.out("Couldn't start the editor - ", e);
			return false;
		}
	}


	// We don't have an associated editor, we create the new one when asked
	@Override
	public IEditorPart findEditor(IWorkbenchPage page)
	{
		return null;
	}


	@Override
	public boolean canOpen(OpenWith open_with)
	{
		switch (open_with)
		{
		case BROWSER_TESTCASE_EDITOR:
		case TESTCASE_REPORT:
			return true;
		default:
			return false;
		}
	}


	@Override
	public NavigatorTreeElementType getType()
	{
		return NavigatorTreeElementType.BROWSER_TESTCASE;
	}


	@Override
	public Object getObject()
	{
		return _testcase;
	}


	@Override
	public Serializable getCopy()
	{
		// The last replay is detached during cloning so the copy carries none, and is put back in
		// finally even when cloning fails; result stays null on failure.
		BrowserTestcaseReplay last = _testcase.getLastReplay();
		Serializable result = null;

		try
		{
			try
			{
				_testcase.setLastReplay(null);
				result = _testcase.deepClone();
			}
			catch (CloneNotSupportedException e)
			{
				Debug.log.out("BrowserTestcaseResource.getCopy()", e);
				MessageDialog.openInformation(Workbench.getInstance()
						.getActiveWorkbenchWindow().getShell(), "Attention",
						"Unable to clone the testcase");
			}
		}
		finally
		{
			_testcase.setLastReplay(last);
		}
		return result;
	}


	@Override
	public Void delete()
	{
		_repository.removeBrowserTestcase(_testcase);
		return null;
	}


	@Override
	public void restore(Void v)
	{
		// Re-adds the very instance that delete removed, so the resource still equals any other
		// resource wrapping it.
		_repository.addBrowserTestcase(_testcase);
	}


	@Override
	public String getName()
	{
		return _testcase.getName();
	}


	@Override
	public SortOrder getSortOrder()
	{
		// Testcases whose metadata is new sort as newly created; all others sort with no
		// timestamp.
		return getMetadata().isNew() ? SortOrder.NEWLY_CREATED
				: SortOrder.WITHOUT_TIMESTAMP;
	}


	@Override
	public ResourceMetadata getMetadata()
	{
		return _testcase.getMetadata();
	}


	@Override
	public NavigatorSelection beneficiaries()
	{
		// Deleting a browser testcase affects no other resources, so the selection is empty.
		return new NavigatorSelection(Collections
				.<NavigatorResource> emptySet());
	}


	@Override
	public void setName(
			String new_name,
			boolean rename_references)
	{
		if (_testcase != null)
		{
			_testcase.setName(new_name);
		}
		else
		{
			MessageDialog.openInformation(Workbench.getInstance()
					.getActiveWorkbenchWindow().getShell(), "Attention",
					"CodedTestcase cannot be renamed");
		}
	}


	// Names of all browser testcases in the repository
	@Override
	public List<String> getRelatedNames()
	{
		ArrayList<String> result = new ArrayList<String>();
		for (BrowserTestcase tc : _repository.getBrowserTestcaseList())
		{
			result.add(tc.getName());
		}
		return result;
	}


	@Override
	public BrowserTestcaseSelection getSelection()
	{
		return BrowserTestcaseSelection.createSteppedTestcaseSelection(
				Collections.emptyList(), null,
				_testcase, _repository);
	}


	@Override
	public HTTPTestCase getTestcase()
	{
		return null;
	}


	@Override
	public SteppedTestcase getBrowserTestcase()
	{
		return _testcase;
	}


	@Override
	public DataSet getDataset()
	{
		return null;
	}


	@Override
	public LoadProfile getLoadProfile()
	{
		return null;
	}


	@Override
	public LoadtestResult getLoadtestResult()
	{
		return null;
	}


	@Override
	public Repository getRepository()
	{
		return _repository;
	}


	@Override
	public boolean offerEditOptions()
	{
		return true;
	}


	@Override
	public String getToolTipText()
	{
		String text = getName();
		// The failure line is added only when a last replay exists and it recorded at least one
		// error; a testcase whose last replay had two errors shows its name, a newline, then the
		// translated failure note.
		if (_testcase.getLastReplay() != null)
		{
			if (_testcase.getLastReplay().getErrors().size() > 0)
				text += "\n"
						+ TextFactory
								.getText("BrowserTestcaseResource.last_replay_failed");
		}
		return text;
	}
}
