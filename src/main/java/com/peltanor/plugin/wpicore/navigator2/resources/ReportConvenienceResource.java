/*
 * Stands for one report category in the navigator, chosen by an integer code: 0 is testcase
 * reports, 1 is baseline reports and 2 is load test reports. Opening it shows an OpenReportDialog
 * for that category over the active workbench window instead of an editor. getType maps the code
 * to a tree element type, and getName and getToolTipText switch on that type. A category has no
 * model object, so delete, restore, copying, selection and the model getters do nothing or return
 * null, while renaming and related names throw.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.navigator.view.OpenReportDialog;
import com.dalvinia.plugin.wpicore.navigator.view.ReportElement;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class ReportConvenienceResource extends NavigatorResource<Void> {
    
    /**
     * Handed to the report dialog so that it can work on this repository.
     */
    private Repository _repository;
    /**
     * Category code that also indexes ReportElement.DIALOG_TITLES; only 0, 1 and 2 map to a tree
     * element type.
     */
    private int _report_type;
    
    // ===================================================================================
    //  Construction
    // ===================================================================================
    
    public ReportConvenienceResource(Repository repository, int report_type) {
    	_repository = repository;
    	_report_type = report_type;
    }
    
    // ===================================================================================
    //  Intrinsic Methods
    // ===================================================================================
    
    public boolean equals(Object o) {
        // Requires the same class and compares only the category code, so entries with the same
        // code from different repositories compare equal.
        if (o == null) return false;
        if (! o.getClass().equals(this.getClass())) return false;
        ReportConvenienceResource other = (ReportConvenienceResource)o;
        return _report_type == other._report_type;
    }
    
    /**
     * XORs the class hash with the code; code 0, for example, leaves the class hash unchanged.
     */
    public int hashCode() {
        return this.getClass().hashCode() ^
            _report_type;
    }
    
    // ===================================================================================
    //  Methods Implementing NavigatorResource
    // ===================================================================================
    
    public OpenWith defaultEditor() {
    	return OpenWith.REPORT_CONVENIENCE;
    }
    
    /**
     * Only REPORT_CONVENIENCE is accepted, which is also the default editor.
     */
    public boolean canOpen(OpenWith open_with) {
        switch (open_with) {
        case REPORT_CONVENIENCE:
            return true;
        default:
            return false;
        }
    }
    
    public boolean open(OpenWith open_with) {
        // The title comes from TextFactory using the key DIALOG_TITLES[_report_type]; a code
        // outside that array throws ArrayIndexOutOfBoundsException before any dialog exists.
        // open_with is not consulted.
        OpenReportDialog dialog = new OpenReportDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                													TextFactory.getText(ReportElement.DIALOG_TITLES[_report_type]), _report_type, getRepository());
        dialog.open();
        // Returns true no matter how the dialog was closed.
        return true;
    }
	
    /**
     * Categories open a dialog rather than an editor, so there is never an editor to find.
     */
    public IEditorPart findEditor(IWorkbenchPage page) {
    	return null;
    }
    
    public NavigatorTreeElementType getType() {
    	// Any code other than 0, 1 or 2 throws UnsupportedOperationException; getName and
    	// getToolTipText call this first, so they throw too.
    	switch (_report_type) {
    	case 0:
            return NavigatorTreeElementType.TESTCASE_REPORTS;
    	case 1:
    		return NavigatorTreeElementType.BASELINE_REPORTS;
    	case 2:
    		return NavigatorTreeElementType.LOAD_TEST_REPORTS;
    	default:
    		throw new UnsupportedOperationException();
    	}
    }

    /**
     * Returns a newly boxed category code on every call as the item's object.
     */
    public Object getObject() {
        return new Integer(_report_type);
    }
    
    public Serializable getCopy() {
        return null;
    }
    
    /**
     * Nothing is removed; the null context and the empty restore mean the base deleteWithUndo
     * gives a runnable that does nothing.
     */
    public Void delete() {
        return null;
    }
    
    public void restore(Void undo_context) {}
    
    /**
     * The display name is localized from a fixed key per category: "Testcase", "Baseline" or
     * "Load_Test".
     */
    public String getName() {
    	switch (getType()) {
    	case TESTCASE_REPORTS:
    		return TextFactory.getText("Testcase");
    	case BASELINE_REPORTS:
    		return TextFactory.getText("Baseline");
    	case LOAD_TEST_REPORTS:
    		return TextFactory.getText("Load_Test");
    	default:
    		return "(null)";
    	}
    }
 
    public ResourceMetadata getMetadata() {
    	return null;
    }
    
    public SortOrder getSortOrder() {
    	return SortOrder.WITHOUT_TIMESTAMP;
    }
    
    public NavigatorSelection beneficiaries() {
        return new NavigatorSelection(Collections.EMPTY_SET);
    }
    
    /**
     * Categories can't be renamed, so any call throws regardless of its arguments.
     */
    public void setName(String new_name, boolean rename_references) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Categories have no related names; any call throws.
     */
    public List<String> getRelatedNames() {
        throw new UnsupportedOperationException();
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
	 * Each category looks up its own localized tooltip key under the ReportConvenienceResource
	 * prefix.
	 */
	public String getToolTipText() {
		switch (getType()) {
		case TESTCASE_REPORTS:
			return TextFactory.getText("ReportConvenienceResource.testcase_reports");
		case BASELINE_REPORTS:
			return TextFactory.getText("ReportConvenienceResource.baseline_reports");
		case LOAD_TEST_REPORTS:
			return TextFactory.getText("ReportConvenienceResource.load_test_reports");
		default:
			return null;
		}
	}

}
