/*
 * Presents one testcase of a repository as a navigator entry. Identity is the testcase instance
 * itself, and the entry opens in either the testcase editor or the testcase report editor.
 * Deletion removes the testcase from the repository and restore adds it back, with no state
 * carried between them (Void). The getters for the other resource kinds always return null here.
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
import com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor2Input;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.text.NumberFormatter;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class TestcaseResource extends NavigatorResource<Void>
{
	public TestcaseResource(Repository repository, HTTPTestCase testcase)
	{
		_repository = repository;
		_testcase = testcase;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o == null)
			return false;
		// Classes must match exactly, so an instance of a subclass never equals this one.
		if(!o.getClass().equals(this.getClass()))
			return false;
		TestcaseResource other = (TestcaseResource)o;
		// Testcases are compared by reference, so two resources are equal whenever they wrap the
		// same instance, even if their repositories differ.
		return _testcase == other._testcase;
	}
	
	@Override
	public int hashCode()
	{
		// This agrees with equals: it combines the class hash with the testcase's identity hash.
		return getClass().hashCode() ^
			System.identityHashCode(_testcase);
	}
	
	@Override
	public OpenWith defaultEditor()
	{
		return OpenWith.TESTCASE_EDITOR;
	}
	
	@Override
	public boolean open(OpenWith open_with)
	{
		try
		{
			// Only the two editor kinds accepted by canOpen are handled; any other choice returns
			// false.
			switch(open_with)
			{
			case TESTCASE_EDITOR:
				EditorManager.getInstance().openTestcaseEditor(_repository, _testcase);
				break;
			
			case TESTCASE_REPORT:
				EditorManager.getInstance().openTestcaseReportEditor(_repository, _testcase, null);
				break;
				
			default:
				return false;
			}
		}
		catch(PartInitException e)
		{
			// An editor failure is logged and reported as false instead of being thrown.
			Debug.log.out("Couldn't start the editor - ", e);
			return false;
		}
		return true;
	}
	
	@Override
	public IEditorPart findEditor(IWorkbenchPage page)
	{
		// The testcase editor is searched first; if none is found, the report editor is looked up
		// by repository file path and testcase name.
		IEditorPart result = page.findEditor(new TestcaseEditor2Input(_repository, _testcase));
		if(result == null)
			result = page.findEditor(new TestcaseReportEditorInput(_repository.getFilePath(), _testcase.getName(), null));
		return result;
	}
	
	@Override
	public boolean canOpen(OpenWith open_with)
	{
		switch(open_with)
		{
		case TESTCASE_EDITOR:
		case TESTCASE_REPORT:
			return true;
			
		default:
			return false;
		}
	}
	
	public NavigatorTreeElementType getType()
	{
		return NavigatorTreeElementType.TESTCASE;
	}
	
	@Override
	public Object getObject()
	{
		return _testcase;
	}
	
	public Serializable getCopy()
	{
		try
		{
			// If cloning fails, the error is logged and null is returned, so callers must be ready
			// for no copy.
			return (HTTPTestCase)_testcase.deepClone();
		}
		catch(CloneNotSupportedException e)
		{
			Debug.log.out("Copying a testcase failed - ", e);
			return null;
		}
	}
	
	/**
	 * Nothing needs saving for restore, so the result is always null.
	 */
	public Void delete()
	{
		_repository.removeTestcase(_testcase);
		return null;
	}
	
	public void restore(Void v)
	{
		_repository.addTestcase(_testcase);
	}
	
	public String getName()
	{
		return _testcase.getName();
	}
	
	@Override
	public SortOrder getSortOrder()
	{
		// Testcases marked new sort as newly created; all others sort without a timestamp.
		return getMetadata().isNew()?SortOrder.NEWLY_CREATED:SortOrder.WITHOUT_TIMESTAMP;
	}
	
	@Override
	public ResourceMetadata getMetadata()
	{
		return _testcase.getMetadata();
	}
	
	public NavigatorSelection beneficiaries()
	{
		// This always returns an empty selection.
		return new NavigatorSelection(Collections.emptySet());
	}
	
	@Override
	public void setName(String new_name, boolean rename_references)
	{
		_testcase.setName(new_name);
		// Observers are notified right after the rename so they see the new name.
		_testcase.notifyObservers();
	}
	
	@Override
	public List<String> getRelatedNames()
	{
		// The list holds the name of every testcase in the repository, including this one.
		ArrayList<String> result = new ArrayList<String>();
		for(HTTPTestCase tc: _repository.getTestcaseList())
		{
			result.add(tc.getName());
		}
		return result;
	}
	
	@Override
	public TestcaseSelection getSelection()
	{
		return new TestcaseSelection(_testcase, _repository, "NavigatorView2");
	}
	
	@Override
	public HTTPTestCase getTestcase()
	{
		return _testcase;
	}
	
	@Override
	public SteppedTestcase getBrowserTestcase()
	{
		return null;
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
		StringBuilder result = new StringBuilder();
		result.append(getTestcase().getName());
		result.append("\n");
        result.append(TextFactory.getText("NavigatorView.pro_testcase"));
        result.append("\n");
        // The size is formatted as a byte string after the name and the type label.
        result.append(NumberFormatter.formatAsBytesString(Long.valueOf(_testcase.getSize())));
        // The replay line is added only when replays exist, after a blank line; for example, with
        // 3 replays the text is name, label, size, an empty line, then the count text.
        if(_testcase.getReplays() != null &&
        	_testcase.getReplays().size() > 0)
        {
        	result.append("\n");
	        result.append("\n");
	        result.append(TextFactory.getText("X_Replays", _testcase.getReplays().size()));
        }
        return result.toString();
    }
    
    private Repository _repository;
    private HTTPTestCase _testcase;
}
