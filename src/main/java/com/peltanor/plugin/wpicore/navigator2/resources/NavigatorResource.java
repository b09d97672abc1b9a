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
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * This object needs to wrap all the possible things that we might display in the navigator.
 * The wrapping encapsulates the implementation so that the navigator code can work with a
 * single polymorphic view of things.
 *
 * @param <UndeleteContext> any context needed to undelete a particular item. This is returned
 *                          from a delete operation and passed to an undelete operation.
 */
public abstract class NavigatorResource<UndeleteContext> {

	/**
	 * The editor kinds a resource may be opened with; each subclass's canOpen decides which apply
	 * to it.
	 */
	public enum OpenWith {BROWSER_TESTCASE_EDITOR,
						  TESTCASE_EDITOR,
						  DATASET_EDITOR,
						  LOAD_PROFILE_EDITOR,
						  LOADTEST_EDITOR,
						  TESTCASE_REPORT,
						  BASELINE_REPORT,
						  LOADTEST_RESULTS,
						  REPORT_CONVENIENCE};
	
	// ===================================================================================
	//  Abstract Methods
	// ===================================================================================

	/**
	 * The editor this resource opens in by default, or null if there is none.
	 */
	abstract public OpenWith defaultEditor();
	/**
	 * Return whether a resource can be opened in the supplied windows manager.
	 * @param open_with the manager to open in.
	 * @return a boolean indicating if a resource can be opened there.
	 */
	abstract public boolean canOpen(OpenWith open_with);
	abstract public boolean open(OpenWith open_with);
	abstract public IEditorPart findEditor(IWorkbenchPage page);
	abstract public NavigatorTreeElementType getType();
	abstract public Object getObject();
	abstract public Serializable getCopy();
	/**
	 * Returns the token that restore needs to undo this deletion. deleteWithUndo passes it through
	 * unchanged.
	 */
	abstract public UndeleteContext delete();
	abstract public void restore(UndeleteContext undo_context);
	abstract public boolean offerEditOptions();


	/**
	 * The short, nice looking name string for the object. This appears in the display of the navigator.
	 * @return the nice looking name.
	 */
	abstract public String getName();
	
	/**
	 * A sort order specification for ordering in the navigator. Note that only items of the same type
	 * will compete for the same ordering. Items of different type will be organized into sub-trees and
	 * rank relative to their rank within their sub-tree.
	 */
	public enum SortOrder {NEWLY_CREATED, WITH_TIMESTAMP, WITHOUT_TIMESTAMP};

    /**
     * Returns meta data for this resource, or null if no meta data is available.
     * @return the resource metadata, or null if not available.
     */
	abstract public ResourceMetadata getMetadata();
	
	abstract public SortOrder getSortOrder();

	abstract public NavigatorSelection beneficiaries();
	abstract public void setName(String new_name, boolean rename_references);
	abstract public List<String> getRelatedNames();
	abstract public ISelection getSelection();
	abstract public HTTPTestCase getTestcase();
	abstract public SteppedTestcase getBrowserTestcase();
	abstract public DataSet getDataset();
	abstract public LoadProfile getLoadProfile();
	abstract public LoadtestResult getLoadtestResult();
	abstract public Repository getRepository();
	abstract public String getToolTipText();
	
	// ===================================================================================
    //  Intrinsic Methods
    // ===================================================================================

	@Override
	public boolean equals(Object o) {
	    // Accepts any subclass here; the subclasses shown override this with exact-class checks of
	    // their own.
	    if (! (o instanceof NavigatorResource<?> )) return false;
	    @SuppressWarnings("unchecked")
		NavigatorResource<UndeleteContext> other = (NavigatorResource<UndeleteContext>) o;
	    // Resources of different element types never compare equal.
	    if (this.getType() != other.getType()) return false;
	    // When this resource wraps no object, any resource of the same type counts as equal.
	    if (this.getObject() == null) return true;
        // Otherwise both the repository and the wrapped object must be the same instances,
        // compared by reference.
        return this.getRepository() == other.getRepository() &&
               this.getObject()     == other.getObject();
	}
	
	@Override
	public int hashCode() {
		// Identity hashes mirror the reference comparison in equals.
		return System.identityHashCode(getObject()) ^
		       System.identityHashCode(getRepository()) ^
		       this.getClass().hashCode();
	}
    
	/**
	 * Deletion happens now, during this call; the returned Runnable only undoes it. Running it
	 * twice calls restore twice with the same token.
	 */
	public Runnable deleteWithUndo() {
		final UndeleteContext token = this.delete();
	    return new Runnable() {
	        public void run() {
	            NavigatorResource.this.restore(token);
	        }
	    };
	}
	
	
}
