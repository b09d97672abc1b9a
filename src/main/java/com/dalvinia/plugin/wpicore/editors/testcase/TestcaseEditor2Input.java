/*
 * Identifies a test case for the editor by repository file path and test case name, holding no
 * model objects. It can be built from a live repository and test case, from a memento, or from
 * another TestcaseEditorInput. exists() resolves both names through RepositoryManager on each
 * call, so the result follows the repository's current contents. saveState writes the two names
 * under fixed keys that the memento constructor reads back, and getFactoryId names the factory for
 * that restore. equals and hashCode use both names, so two inputs naming the same test case count
 * as one.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public class TestcaseEditor2Input 
	implements TestcaseEditorInput, IPersistableElement
{
	public TestcaseEditor2Input (
		Repository pRepo,
		HTTPTestCase pTestcase
	) {
		_repository_name = pRepo.getFilePath();
		_testcase_name = pTestcase.getName();
	}
	
	public TestcaseEditor2Input (
		IMemento pState
	) {
		// Reads back the keys that saveState writes.
		_repository_name = pState.getString (MEMENTO_ID_REPO);
		_testcase_name = pState.getString (MEMENTO_ID_TESTCASE);
	}
	
	public TestcaseEditor2Input (
		TestcaseEditorInput pLegacyInput
	) {
		_repository_name = pLegacyInput.getRepositoryName();
		_testcase_name = pLegacyInput.getTestcaseName();
	}
	
	// ## Properties ##
	
	/*
	 * @see com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorInput#getRepositoryName()
	 */
	@Override
	public String getRepositoryName() {
		return _repository_name;
	}
	
	/*
	 * @see com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorInput#setRepositoryName(java.lang.String)
	 */
	@Override
	public void setRepositoryName(String pNewName) {
		// Rejecting null keeps a renamed input usable by equals and hashCode, which dereference
		// both names.
		Assert.isNotNull(pNewName);
		_repository_name = pNewName;
	}
	
	/*
	 * @see com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorInput#getTestcaseName()
	 */
	@Override
	public String getTestcaseName() {
		return _testcase_name;
	}
	
	/*
	 * @see com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorInput#setTestcaseName(java.lang.String)
	 */
	@Override
	public void setTestcaseName(String pNewName) {
		Assert.isNotNull(pNewName);
		_testcase_name = pNewName;
	}
	
	/*
	 * @see com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorInput#setName(java.lang.String)
	 */
	@Override
	public void setName(String pName) {
		// The editor's display name and the test case name are one field, so this renames the test
		// case the input points to.
		setTestcaseName (pName);
	}
	
	/*
	 * @see org.eclipse.ui.IEditorInput#getName()
	 */
	@Override
	public String getName() {
		return _testcase_name;
	}
	/*
	 * @see org.eclipse.ui.IEditorInput#getImageDescriptor()
	 */
	@Override
	public ImageDescriptor getImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("testcase.gif");
	}
	/*
	 * @see org.eclipse.ui.IEditorInput#getPersistable()
	 */
	@Override
	public IPersistableElement getPersistable() {
		return this;
	}
	
	/*
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class pClass) {
		// Returns this for any type it implements, such as IPersistableElement or
		// TestcaseEditorInput. Any other type yields null.
		if (pClass.isInstance(this)) {
			return this;
		}
		return null;
	}

	/*
	 * @see org.eclipse.ui.IEditorInput#exists()
	 */
	@Override
	public boolean exists() {
		Repository repo = RepositoryManager.getInstance().getRepository(_repository_name);
		// False when no repository is registered under the stored path, or when it has no test
		// case with the stored name.
		if (repo == null) {
			return false;
		}
		return repo.getTestCase(_testcase_name) != null;
	}
	/*
	 * @see org.eclipse.ui.IEditorInput#getToolTipText()
	 */
	@Override
	public String getToolTipText() {
		// The tooltip shows the test case name and the repository's short name instead of its full
		// path.
		return TextFactory.getText(
			"TestcaseEditor2Input.tooltip",
			new Object[] {
				_testcase_name, 
				RepositoryManager.getShortName(_repository_name)
			}
		);
	}
	
	// ## Persistence ##
	
	/*
	 * @see org.eclipse.ui.IPersistableElement#saveState(org.eclipse.ui.IMemento)
	 */
	@Override
	public void saveState (IMemento pMemento) {
		pMemento.putString (MEMENTO_ID_REPO, _repository_name);
		pMemento.putString (MEMENTO_ID_TESTCASE, _testcase_name);
	}
	/*
	 * @see org.eclipse.ui.IPersistableElement#getFactoryId()
	 */
	@Override
	public String getFactoryId() {
		return "com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor2InputFactory"; // NON-NLS
	}
	
	// ## Hash ##
	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object pOther) {
		// Other TestcaseEditorInput implementations never compare equal, even when they name the
		// same test case.
		if (!(pOther instanceof TestcaseEditor2Input)) {
			return false;
		}
		TestcaseEditor2Input that = (TestcaseEditor2Input)pOther;
		return _repository_name.equals(that._repository_name)
			&& _testcase_name.equals (that._testcase_name);
	}
	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Since + binds tighter than ^, this is (class hash + repository hash rotated left 8) XOR
		// (test case hash rotated right 8). For example, a repository hash of 1 rotated left 8
		// gives 256.
		return TestcaseEditor2Input.class.hashCode() 
			+ Integer.rotateLeft (_repository_name.hashCode(), 8)
			^ Integer.rotateRight (_testcase_name.hashCode(), 8);
	}
	
	//#### FIELDS ####
	private String _repository_name, _testcase_name;
	
	/**
	 * These keys are shared by saveState and the memento constructor. Changing one would stop
	 * previously saved editor state from restoring.
	 */
	private static final String 
		MEMENTO_ID_REPO = "Repository", // NON-NLS
		MEMENTO_ID_TESTCASE = "Testcase"; // NON-NLS
}
