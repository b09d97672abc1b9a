/*
 * Workbench editor for one load profile. It builds a LoadProfileEditPanel in its user panel, acts
 * as its own selection provider publishing a LoadProfileSelection, and forwards validation, focus,
 * read-only and dialog requests to that panel. The profile may arrive through loadtestAvailable
 * before or after the panel exists; the panel constructor or setProfile hands it over, whichever
 * runs later. It also follows navigator renames by refreshing its input or repository name and
 * title, and closes itself when its profile is removed.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.LoadProfile;
import com.peltanor.plugin.wpicore.navigator2.INavigatorRenameListener;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.editors.BaseLoadtestEditor;
import com.dalvinia.plugin.wpicore.editors.IRepositoryElementEditorInput;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.PartInitException;

public class LoadtestConfigEditor extends BaseLoadtestEditor implements INavigatorRenameListener {
    
	/**
	 * Also passed as the third argument of each LoadProfileSelection this editor creates.
	 */
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor";

    private LoadProfileSelection _selection;
    private LoadProfileEditPanel _editPanel;
    
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);
        // Makes this editor the site's selection provider, so getSelection and changed feed
        // workbench selection listeners.
        site.setSelectionProvider(this);
    }
    
    @Override
    protected void fillUserPanel(Composite user_panel) {
        user_panel.setLayout(new FillLayout());
        // Receives whatever profile is set by now; a profile arriving later reaches the panel
        // through setProfile in loadtestAvailable.
        _editPanel = new LoadProfileEditPanel(user_panel, SWT.NONE, getLoadtest(), getRepository(), this);
    }
    
    public ToolItem getRunButton() {
        if (_editPanel == null) {
            // Null until fillUserPanel has built the panel.
            return null;
        }
        return _editPanel.getRunButton();
    }
    
    public void refreshValidation() {
    	if (_editPanel != null) {
    		_editPanel.revalidate();
    	}
    }
    
    @Override
    public String getHelpContextId() {
        return "com.dalvinia.analyzer.help.profile_editor";
    }

    @Override
    public void loadtestAvailable(LoadProfile loadtest, Repository repo) {
        setLoadtest(loadtest);
        // Each new profile gets a new selection object, published at once.
        _selection = new LoadProfileSelection(getLoadtest(), getRepository(), ID);
        setSelection(_selection);
        // The user panel will eventually arrive
        if (_editPanel != null && !_editPanel.isDisposed()) {
            _editPanel.setProfile(loadtest, repo);
        }
        showContentPanel();
    }

    @Override
    public Repository getRepository() {
        // Looks the repository up by name on every call, so a name updated by repositoryRenamed
        // takes effect immediately.
        LoadtestConfigEditorInput input = (LoadtestConfigEditorInput) getEditorInput();
        return RepositoryManager.getInstance().getRepository(input.getRepositoryName());
    }
    
    public boolean validToTest() {
    	// Assumes fillUserPanel has run. Passes false, whereas setFocus passes true to mark fields
    	// with errors.
    	return _editPanel.okToRunTest(false);    	
    }
            
    public void changed() {
        // _listener comes from the base class; the event carries the current selection, which is
        // null before loadtestAvailable.
        _listener.selectionChanged(new SelectionChangedEvent(this, _selection));
    }

    /**
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
     */
    public ISelection getSelection() {
        return _selection;
    }

    @Override
    public void setFocus() {
        super.setFocus();
        // This method, updateModifyItems and activateTestPlanEditorDialog all dereference the
        // panel without a null check, so they need fillUserPanel to have run.
        _editPanel.okToRunTest(true); // mark fields with errors, if any
        _editPanel.rebuildTestcases(); // in case testcases have been added/removed
    }

    /**
     * Updates the specific icon and enablements for read-only items.
     */
    @Override
    public void updateModifyItems() {
        // _isModifiable is inherited. The title icon switches between the normal and read-only
        // variants, and the panel is told the same flag.
        if (_isModifiable) {
            setTitleImage(WPImageCache.getInstance().getImage("loadtest-config.gif"));
        } else {
            setTitleImage(WPImageCache.getInstance().getImage("loadtest-config-readonly.gif"));
        }
        _editPanel.updateModifyItems(_isModifiable);

    }
    
    @Override
    public void itemRemoved(Repository repo, Object item) {
        // Compared by identity, so only this exact profile instance closes the editor, and the
        // close happens asynchronously.
        if(item == getLoadtest())
            asyncClose();
    }
    
    public void activateTestPlanEditorDialog() {
        _editPanel.activateTestPlanEditorDialog();
    }

    public void resourceRenamed(NavigatorResource resource, String newname) {
        // We don't need to try and figure out if this is our profile, it's cheaper to just
        // get it from the repository
        updateInput();
    }

    public void repositoryRenamed(Repository repo, String new_name) {
        IRepositoryElementEditorInput input = (IRepositoryElementEditorInput) getEditorInput();
        // The input holds the repository's file path as its name, as the Repository-based input
        // constructor sets it, so a match is switched to the new name. The title is refreshed
        // either way.
        if (input.getRepositoryName().equals(repo.getFilePath()))
            input.setRepositoryName(new_name);
        super.firePropertyChange(IWorkbenchPartConstants.PROP_TITLE);

    }
}
