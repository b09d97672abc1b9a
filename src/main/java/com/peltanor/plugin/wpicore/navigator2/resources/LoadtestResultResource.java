/*
 * Presents one LoadtestResult from a Repository as a navigator item, and passes opening, editor
 * lookup, deletion, renaming and tooltips on to the wrapped result and its repository. Whether the
 * result is complete decides both the default editor and which already-open editor findEditor
 * prefers. Deletion removes the result from the repository, and restore adds the same instance
 * back, so the Void undo context carries nothing. Static helpers wrap every result of a repository
 * and keep only those whose parent load profile is not among the repository's load profiles.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditorInput;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Wraps a LoadtestResult to make it available as a resource
 * in the navigator.
 */
public class LoadtestResultResource extends NavigatorResource<Void> {
    
    /**
     * Supplies the file path, the sibling results and the load profiles, and is the target of
     * removal and re-adding.
     */
    private Repository _repository;
    /**
     * The wrapped result; its identity alone decides equality and hashing.
     */
    private LoadtestResult _loadtest_result;
    
    // ===================================================================================
    //  Construction
    // ===================================================================================
    
    public LoadtestResultResource(Repository repository, LoadtestResult result) {
        _repository = repository;
        _loadtest_result = result;
    }
    
    // ===================================================================================
    //  Intrinsic Methods
    // ===================================================================================
    
    public boolean equals(Object o) {
        // Requires the exact same class, so a subclass instance never compares equal. Two wrappers
        // match only when they hold the very same result instance, and the repository is not
        // compared.
        if (o == null) return false;
        if (! o.getClass().equals(this.getClass())) return false;
        LoadtestResultResource other = (LoadtestResultResource)o;
        return _loadtest_result == other._loadtest_result;
    }
    
    /**
     * Combines the class hash with the identity hash of the result, so two wrappers that are equal
     * under equals always hash alike.
     */
    public int hashCode() {
        return this.getClass().hashCode() ^
            System.identityHashCode(_loadtest_result);
    }
    
    // ===================================================================================
    //  Methods Implementing NavigatorResource
    // ===================================================================================
    
    public OpenWith defaultEditor() {
        // A complete result opens in the report editor by default and an incomplete one in the
        // results editor.
        if (_loadtest_result.isComplete()) return OpenWith.LOADTEST_RESULTS;
        else return OpenWith.LOADTEST_EDITOR;
    }
    
    /**
     * Accepts only the two load test editor kinds; every other OpenWith value is refused.
     */
    public boolean canOpen(OpenWith open_with) {
        switch (open_with) {
        case LOADTEST_EDITOR:
        case LOADTEST_RESULTS:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * LOADTEST_EDITOR goes to openLoadtestResultsEditor and LOADTEST_RESULTS to
     * openLoadTestReportEditor, and any other value does nothing. A PartInitException is logged
     * rather than rethrown, and the method returns true in every case.
     */
    public boolean open(OpenWith open_with) {
        try {
            switch (open_with) {
            case LOADTEST_EDITOR:
                EditorManager.getInstance().openLoadtestResultsEditor(
                    _repository, _loadtest_result);
                break;
            case LOADTEST_RESULTS:
                EditorManager.getInstance().openLoadTestReportEditor(
                    _repository, _loadtest_result);
                break;
            default:
                break;
            }
        } catch (PartInitException e) {
            Debug.log.out("Couldn't open dataset editor - ",e);
        }
        return true;
    }
    
    /**
     * Builds one input per editor kind from the repository file path and the result's name and
     * metadata, asks the page for each, and then picks one based on completeness and which lookups
     * succeeded.
     */
    public IEditorPart findEditor(IWorkbenchPage page) {
        IEditorPart report_result = page.findEditor(new LoadTestReportEditorInput(
            _repository.getFilePath(),
            _loadtest_result.getName(),
            _loadtest_result.getMetadata()));
        // Unlike the report input, this input also carries the negated completion flag.
        IEditorPart loadtest_result = page.findEditor(new LoadtestResultEditorInput(
            _repository.getFilePath(),
            _loadtest_result.getName(),
            !_loadtest_result.isComplete(),
            _loadtest_result.getMetadata()));
        // Complete results prefer the report editor, incomplete ones the results editor
        if (_loadtest_result.isComplete() && report_result!= null) return report_result;
        else if (!_loadtest_result.isComplete() && report_result!= null) return loadtest_result;
        else if (loadtest_result != null) return loadtest_result;
        else return  report_result;
    }
    
    public NavigatorTreeElementType getType() {
        return NavigatorTreeElementType.LOAD_TEST_RESULT;
    }

    public Object getObject() {
        return _loadtest_result;
    }
    
    /**
     * No copy is offered for load test results, so this always returns null.
     */
    public Serializable getCopy() {
        return null;
    }
    
    /**
     * Returns null as the Void undo context, because restore needs only the result kept in the
     * field.
     */
    public Void delete() {
        // Delete the load test result from the repository
        _repository.removeLoadtestResult(_loadtest_result);
        return null;
    }
    
    /**
     * Meant to follow delete: re-adds the same instance held in _loadtest_result.
     */
    public void restore(Void undo_context) {
        // Undo the deletion
        _repository.addLoadtestResult(_loadtest_result);
    }
    
    public String getName() {
        return _loadtest_result.getName();
    }
    
    public ResourceMetadata getMetadata() {
        return _loadtest_result.getMetadata();
    }
    
    /**
     * Orders results among timestamped items in their sub-tree.
     */
    public SortOrder getSortOrder() {
        return SortOrder.WITH_TIMESTAMP;
    }
    
    public NavigatorSelection beneficiaries() {
        // Load test results currently have no beneficiaries to report
        return new NavigatorSelection(Collections.EMPTY_SET);
    }
    
    public void setName(String new_name, boolean rename_references) {
        // rename_references is ignored; only the result itself is renamed
        _loadtest_result.setName(new_name);            
    }
    
    /**
     * Collects the names of all load test results in the repository, this one included; an empty
     * result list gives an empty list.
     */
    public List<String> getRelatedNames() {
        ArrayList<String> result = new ArrayList<String>();
        for (LoadtestResult ltr : _repository.getTestResultList()) {
            result.add(ltr.getName());
        }
        return result;
    }
    
    /**
     * Each call builds a new selection that names "NavigatorView2" as its source.
     */
    public ISelection getSelection() {
        return new ResultsSelection(_loadtest_result, _repository, "NavigatorView2");
    }

    /**
     * This and the next three getters return null because the item wraps only a load test result.
     */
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
        return _loadtest_result;
    }
    
    public Repository getRepository() {
        return _repository;
    }

	/**
	 * Returning true marks load test results as items for which edit options are offered.
	 */
	public boolean offerEditOptions() {
		return true;
	}
	
    @SuppressWarnings("boxing")
    public String getToolTipText() {
        // Tooltip is the name, a line break, then the localized "Duration:" label and the duration
        // formatted by DateUtil.toDurationString with 1 as its second argument.
        StringBuilder result = new StringBuilder();
        result.append(_loadtest_result.getName());
        result.append("\n");
        result.append(TextFactory.getText("Duration:")).append(" ").append(DateUtil.toDurationString(_loadtest_result.getDuration(), 1));
        return result.toString();
    }

    // ===================================================================================
    //  Public Methods
    // ===================================================================================
	
    public LoadProfileResource getAssociatedLoadProfile() {
    	// Builds a new wrapper around the result's parent profile on each call; isOrphaned
    	// compares it against the repository's profile wrappers.
    	return new LoadProfileResource(_repository, _loadtest_result.getParentProfile());
    }
	
    /**
     * Creates one new wrapper per entry of the repository's test result list, keeping that list's
     * order.
     */
    public static List<LoadtestResultResource> getAllLoadtestResults(Repository repository) {
        List<LoadtestResultResource> results = new ArrayList<LoadtestResultResource>();
        for (LoadtestResult result : repository.getTestResultList()) {
            results.add(new LoadtestResultResource(repository, result));
        }
        return results;
    }
    
    /**
     * Filters getAllLoadtestResults through isOrphaned. Each check rebuilds the full load profile
     * list, so the work grows with results times profiles.
     */
    public static List<LoadtestResultResource> getOrphanLoadtestResults(Repository repository) {
        List<LoadtestResultResource> results = new ArrayList<LoadtestResultResource>();
        for (LoadtestResultResource result : getAllLoadtestResults(repository)) {
            if (result.isOrphaned()) {
                results.add(result);
            }
        }
        return results;
    }
    
    /**
     * A result counts as orphaned when no wrapper in the repository's load profile list equals the
     * wrapper of its parent profile, so the outcome depends on how LoadProfileResource defines
     * equals.
     */
    public boolean isOrphaned() {
    	Collection all_load_profiles = LoadProfileResource.getAllLoadProfiles(_repository);
		return ! all_load_profiles.contains(this.getAssociatedLoadProfile());
	}

}
