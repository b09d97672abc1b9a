/*
 * Presents a whole repository as a navigator node, shown by its short name with its file path as
 * the tooltip. The node can't be opened, copied, renamed or deleted: open and canOpen refuse,
 * getCopy and setName throw, and delete and restore do nothing. Equality and hashing rest on the
 * identity of the wrapped Repository, and the model getters return null because a repository node
 * holds no single test artifact.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Wraps a Repository to make it available as a resource
 * in the navigator.
 */
public class RepositoryResource extends NavigatorResource<Void> {
    
    /**
     * Never null once the constructor has returned.
     */
    private Repository _repository;
    
    // ===================================================================================
    //  Construction
    // ===================================================================================
    
    public RepositoryResource(Repository repository) {
    	// The argument is stored and then checked; a null argument throws NullPointerException
    	// with the message "repository", so the other methods can dereference the field without
    	// checks.
    	_repository = repository;
        if (_repository == null) {
        	throw new NullPointerException("repository");
        }
    }
    
    // ===================================================================================
    //  Intrinsic Methods
    // ===================================================================================
    
    public boolean equals(Object o) {
        // Requires the same class and the identical repository instance.
        if (o == null) return false;
        if (! o.getClass().equals(this.getClass())) return false;
        RepositoryResource other = (RepositoryResource)o;
        return _repository == other._repository;
    }
    
    /**
     * Mixes the class hash with the repository's identity hash, so two equal nodes always hash
     * alike.
     */
    public int hashCode() {
        return this.getClass().hashCode() ^
            System.identityHashCode(_repository);
    }
    
    // ===================================================================================
    //  Methods Implementing NavigatorResource
    // ===================================================================================
    
    public OpenWith defaultEditor() {
        // Null means there is no default editor, which matches canOpen refusing every value.
        return null;
    }
    
    public boolean open(OpenWith open_with) {
		return false;
    }
    
    public IEditorPart findEditor(IWorkbenchPage page) {
    	return null;
    }
    
    public boolean canOpen(OpenWith open_with) {
		return false;
    }
    
    public NavigatorTreeElementType getType() {
        return NavigatorTreeElementType.REPOSITORY;
    }

    public Object getObject() {
        return _repository;
    }
    
    /**
     * Copying is refused outright with an UnsupportedOperationException.
     */
    public Serializable getCopy() {
        throw new UnsupportedOperationException("Can't copy repositories.");
    }
    
    /**
     * Nothing is removed from anywhere; the null context pairs with a restore that does nothing.
     */
    public Void delete() {
        return null;
    }
    
    public void restore(Void undo_context) {}
    
    public String getName() {
        return _repository.getShortName();
    }
    
    public ResourceMetadata getMetadata() {
    	return null;
    }
    
    /**
     * Repositories are ordered without timestamps.
     */
    public SortOrder getSortOrder() {
    	return SortOrder.WITHOUT_TIMESTAMP;
    }
    
    public NavigatorSelection beneficiaries() {
        return new NavigatorSelection(Collections.EMPTY_SET);
    }
    
    public void setName(String new_name, boolean rename_references) {
        throw new UnsupportedOperationException("Can't rename repositories.");
    }
    
    /**
     * The list holds exactly one element, the short name, and Collections.singletonList makes it
     * immutable.
     */
    public List<String> getRelatedNames() {
        return Collections.singletonList(_repository.getShortName());
    }
    
    public ISelection getSelection() {
        return null;
    }

    public HTTPTestCase getTestcase() {
        return null;
    }
    
    public SteppedTestcase getBrowserTestcase() {
        return null;
    }
    
    public DataSet getDataset() {
        return null;
    }
    
    public LoadProfile getLoadProfile() {
        return null;
    }
    
    public LoadtestResult getLoadtestResult() {
        return null;
    }
    
    public Repository getRepository() {
        return _repository;
    }

	public boolean offerEditOptions() {
		return false;
	}

	/**
	 * The tooltip shows the repository's file path, while the displayed name is its short name.
	 */
	public String getToolTipText() {
		return _repository.getFilePath();
	}

}
