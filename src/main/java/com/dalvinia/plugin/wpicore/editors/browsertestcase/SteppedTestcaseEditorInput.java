/*
 * Identifies a stepped testcase for the editor by two strings: the repository file path and the
 * testcase name. These serve as its identity in equals and hashCode, and they are written to and
 * read back from a memento under the keys "Repository" and "Testcase". The testcase itself is
 * fetched through the repository manager on every call to getTestcase, so exists turns false once
 * the repository is closed or the testcase is gone.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorInput;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/** Editor input for a stepped testcase.  Only the repository path and
 *  the testcase name are kept; the testcase itself is looked up on
 *  demand and is null if the repository is no longer open.
 */
public class SteppedTestcaseEditorInput implements TestcaseEditorInput, IPersistableElement
{
	//////////////////////// CONSTRUCTION //////////////////////
    public SteppedTestcaseEditorInput(Repository repo, SteppedTestcase testcase)
    {
    	// Only the path and the name are taken from the arguments; the repository and testcase
    	// objects themselves are not kept.
    	_repository_name = repo.getFilePath();
    	_testcase_name = testcase.getName();
    }
    
    //////////////////////// MEMENTO -- RESTORATION FACTORY //////////////////////
    
    public SteppedTestcaseEditorInput(IMemento memento)
    {
    	// Reads the same two keys that saveState writes, so an input saved and restored this way
    	// compares equal to the one that was saved.
    	_repository_name = memento.getString(MEMENTO_ID_REPO);
    	_testcase_name = memento.getString(MEMENTO_ID_TESTCASE);
    }
    
    //////////////////////// ATTRIBUTES //////////////////////
    
	private String _repository_name;
	private String _testcase_name;
    
    /**
     * setName and getName are aliases for the testcase-name accessors.
     */
    public void setName(String name) { setTestcaseName(name); }
    public String getName() { return _testcase_name; }
    public String getRepositoryName() { return _repository_name; }
    public void setRepositoryName(String new_name)
    {
    	Assert.isNotNull(new_name);
    	_repository_name = new_name;
    }
    
    public String getTestcaseName() { return _testcase_name; }
    public void setTestcaseName(String tcname)
    {
    	Assert.isNotNull(tcname);
    	_testcase_name = tcname;
    }

	//////////////////////// VISUAL REPRESENTATION //////////////////////
	
    public ImageDescriptor getImageDescriptor()
    {
    	return WPImageCache.getInstance().getImageDescriptor("testcase.gif");
    }
    public IPersistableElement getPersistable() { return this; }
   
    /**
     * Returns this input for any adapter type it is an instance of, such as its own class or
     * IPersistableElement, and null for anything else.
     */
    public Object getAdapter(Class adapter)
    {
    	if (adapter.isInstance(this)) { 
            return this; 
        }   
        return null;
    }
    
    /////////////////////// UTILITY ///////////////////////////////////
    
    public boolean exists()
    {
    	return getTestcase() != null;
    }
    
    public String getToolTipText()
    {
    	return TextFactory.getText("TestcaseEditor2Input.tooltip",
  	    		new Object[] { _testcase_name, RepositoryManager.getShortName(_repository_name) });
    }
    
    /////////////////////////////// SAVE
    
    private static final String MEMENTO_ID_REPO = "Repository";
    private static final String MEMENTO_ID_TESTCASE = "Testcase";
    
    public void saveState(IMemento memento)
    {
    	memento.putString(MEMENTO_ID_REPO, _repository_name);
    	memento.putString(MEMENTO_ID_TESTCASE, _testcase_name);
    }
    
    /////////////////////////////////////////////////////////////////////
    // LOOKUP AND IDENTITY                                             //
    /////////////////////////////////////////////////////////////////////    
    
	public BrowserTestcase getTestcase()
	{
		// Looked up afresh on every call rather than cached, so a repository closed since the
		// input was created yields null here.
		Repository repo = RepositoryManager.getInstance().getRepository(_repository_name);
		if (repo == null) { return null; }
		// A memento without the testcase key leaves the name null, and in that case no lookup is
		// made.
		if (_testcase_name != null)
			return repo.getBrowserTestcase(_testcase_name);
		return null;
	}

	public String getFactoryId()
	{
		return SteppedTestcaseEditorInputFactory.ID;
	}
	
	public boolean equals(Object obj)
	{
		if (!(obj instanceof SteppedTestcaseEditorInput)) { return false; }
		
		SteppedTestcaseEditorInput that = (SteppedTestcaseEditorInput) obj;
		return _repository_name.equals(that._repository_name) &&
		       _testcase_name.equals(that._testcase_name);
	}
	
	public int hashCode()
	{
		// Since + binds tighter than ^, this is (class hash + repository hash rotated left 8) XOR
		// (testcase hash rotated right 8), built from the same two strings that equals compares.
		return SteppedTestcaseEditorInput.class.hashCode() +
		       Integer.rotateLeft(_repository_name.hashCode(), 8) ^
		       Integer.rotateRight(_testcase_name.hashCode(), 8);
	}
}
