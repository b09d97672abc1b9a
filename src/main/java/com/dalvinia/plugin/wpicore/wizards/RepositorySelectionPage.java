package com.dalvinia.plugin.wpicore.wizards;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;
import com.dalvinia.plugin.wpicore.repository.SingleRepositoryLoader;
import com.dalvinia.plugin.wpicore.repository.SingleRepositorySaver;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.StringUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 *  Reusable page for selecting a repository.
 *  Allows you to create a new repository or choose an existing one.
 *
 *
 *@see        FileSelectionPage 
 *@see        Repository 
 */
public class RepositorySelectionPage extends FileSelectionPage {
    
    
    public RepositorySelectionPage(String page_name, FormToolkitCreator ftc) {
        super(page_name, ftc);
        setFileNameLabel(TextFactory.getText("Repository:"));
        setDefaultFileExtension(".wpt");
    }
    
    
    /**
     * The Combo also fires Selection when an item is picked from its drop-down, so the listener is
     * registered for that too.
     */
    protected void addFileNameChangeListener(@SuppressWarnings("hiding") Listener listener) {
        super.addFileNameChangeListener(listener);
        _file_name.addListener(SWT.Selection, listener);
    }
    
    
    protected void removeFileNameChangeListener(@SuppressWarnings("hiding") Listener listener) {
        _file_name.removeListener(SWT.Selection, listener);
        super.removeFileNameChangeListener(listener);
    }
    
    
    public void createControl(Composite parent) {
        super.createControl(parent);
        
        IWizardContainer container = getContainer();
        if (container instanceof WizardDialog) {
            // if we're part of a dialog, then we attach a listener to 
            // the dialog in order to handle loading the selected repository
            // before moving on to the next page.  If we don't load the repository
            // at this point, then the next page won't know what its contents 
            // should be.
            WizardDialog dialog = (WizardDialog) container;
            dialog.addPageChangingListener(new IPageChangingListener() {
                public void handlePageChanging(PageChangingEvent event) {
                    // Only a move forward to the next page loads the repository. Back and other
                    // jumps pass through.
                    if (event.getCurrentPage() == RepositorySelectionPage.this 
                        && event.getTargetPage() == getNextPage()) {
                        // Setting doit to false keeps the wizard on this page when loading or
                        // validation fails.
                        event.doit = loadSelectedRepository();
                    }
                }
            });
        }
    }
    
    
    private void initializeFileNameControlElements() {
        populateRepositoryList();
        showSelectedRepository();
    }

    
    protected void createFileNameControl(Composite parent) {
        // There is no READ_ONLY style, so the user may type a new path as well as pick one.
        _file_name = new Combo(parent, SWT.SINGLE | SWT.BORDER);
        initializeFileNameControlElements();
    }
    
    
    protected void createFileNameControl(Composite parent, FormToolkit toolkit) {
        createFileNameControl(parent);
        // The control is adapted to the toolkit with focus tracking on and keyboard tracking off.
        toolkit.adapt(_file_name, true, false);
    }
    
    
    protected void setSelectedFileName(String filename) {
        if (_file_name instanceof Combo) {
            ((Combo) _file_name).setText(filename);
        } else {
            super.setSelectedFileName(filename);
        }
    }
    
    
    public String getFileName() {
        if (_file_name instanceof Combo) {
            return ((Combo) _file_name).getText();
        } else {
            return super.getFileName();
        }
    }
    
    
    private void populateRepositoryList() {
        if (_file_name instanceof Combo) {
            // The LinkedHashSet keeps the manager's order, then the recently used paths, and drops
            // duplicates.
            Set<String> reponames = new LinkedHashSet<String>();
            RepositoryManager repoman = RepositoryManager.getInstance();
            
            // TODO: consider sorting these in some way 
            for (Repository repo : repoman.getRepositoryList()) {
                if (_need_writable_repo && !repo.isWriteEnabled()) {
                    continue;
                }
                reponames.add(repo.getFilePath());
            }
            
            // Recently used paths are added without the writability filter.
            Collections.addAll(reponames, RecentlyUsedSupport.getRecentlyUsedInstance().getList().toArray(new String[0]));
            
            // The list is never left empty: the manager's default name is the fallback.
            if (reponames.isEmpty()) {
                reponames.add(repoman.getDefaultRepositoryName());
            }

            ((Combo) _file_name).setItems(reponames.toArray(StringUtils.EMPTY_STRING_ARRAY));
        }
    }
    
    
    private void showSelectedRepository() {
        if (_repository == null) {
            return;
        }
        
        String reponame = _repository.getFilePath();
        
        if (_file_name instanceof Combo) {
            Combo file_name_ctrl = (Combo) _file_name;
            int idx = file_name_ctrl.indexOf(reponame);
            
            // A selected repository that is missing from the list is inserted at the top, then
            // selected.
            if (idx < 0) {
                file_name_ctrl.add(reponame, 0);
                idx = 0;
            }
            
            file_name_ctrl.select(idx);
        } else {
            setSelectedFileName(_repository.getFilePath());
        }
    }
    
    
    public void setSelectedRepository(Repository repo) {
        // This compares identity, so two objects for the same path still go through the full
        // update.
        if (repo == _repository) {
            return; // optimization
        }
        removeUnusedRepository();
        _repository = repo;
        // Before the combo exists, the name is handed to the superclass instead.
        if (_file_name != null) {
            showSelectedRepository();
        } else {
            String name = "";
            if (repo != null) {
                name = repo.getFilePath();
            }
            setFileName(name);
        }
    }
    
    
    void repositorySelectionChanged() {
        String selectionname = getFileName();
        if (_repository != null && selectionname.equals(_repository.getFilePath())) {
            return; // optimization
        }
        
        removeUnusedRepository();
        
        // This is null when the manager does not know the path. The page can still be complete
        // then.
        _repository = RepositoryManager.getInstance().getRepository(selectionname);
        
        // Do this to clear out any page complete message.  Without this call,
        // the page can remain in the not-complete state and the NEXT button can
        // remain disabled even after validateRepository returns true.
        setErrorMessage(null);
        updatePageComplete();
    }
    
    
    /**
     *  Gets the user-selected repository.  Returns null if there is none.
     */
    public Repository getRepository() {
        return _repository;
    }
    
    
    /**
     * This deletes only a repository that this page created itself. It clears the flag and
     * _repository so the deletion happens at most once.
     */
    private void removeUnusedRepository() {
        if (_remove_repo_on_change) {
            ((WptRepository) _repository).getSource().delete();
            _remove_repo_on_change = false; // just making sure we don't do this again
            _repository = null;
        }
    }
    
    
    public void dispose() {
        super.dispose();
        removeUnusedRepository();
    }
    
    
    /**
     *  Ensures that any newly-created repository gets registered with the 
     *  repository manager.
     */
    public void checkRepositoryRegistered() {
        if (_repository == null) {
            return;
        }
        @SuppressWarnings("deprecation")
        List<Repository> registered_repos = RepositoryManager.getInstance().getRepositoryList();
        if (!registered_repos.contains(_repository)) {
            // repository has not been added to repository manager
            registered_repos.add(_repository);
            
            // need to avoid removing the current repository
            // just in case this function gets called 
            // while the page is active
            _remove_repo_on_change = false;
        }
    }
    
    
    /**
     *  Subclasses may override this method to implement any custom validation 
     *  routines they might have for a repository.  By default only the
     *  writability requirement is checked.  This method will not be called if a
     *  repository does not exist.  If this method returns false then
     *  loadSelectedRepository returns false indicating that the loading failed.
     */
    protected boolean validateRepository(Repository repo) {
        if (_need_writable_repo && !repo.isWriteEnabled()) {
            setErrorMessage(TextFactory.getText("RepositorySelectionPage.needWritableRepo")); //$NON-NLS-1$
            return false;
        }
        return true;
    }
    
    
    /**
     *  Returns whether or not this page is in a valid state.
     *  This method can be called at any time by our dialog.
     */
    protected boolean inspectPageComplete() {
        // A null repository passes here. An unregistered or new path is checked only when the user
        // leaves the page, in loadSelectedRepository.
        return super.inspectPageComplete() && (_repository == null || validateRepository(_repository));
    }
    
    
    protected void initFileNameListener() {
        super.initFileNameListener();
        addFileNameChangeListener(new Listener() {
            public void handleEvent(Event event) {
                repositorySelectionChanged();
            }
        });
    }
    
    
    /**
     *  Allows setting whether or not a writable repository is needed.
     *  Default is false.
     */
    public void setNeedWritableRepository(boolean needwrite) {
        _need_writable_repo = needwrite;
        updatePageComplete();
    }
    
    
    /**
     *  Performs loading work - called when this page is a part of a wizard
     *  dialog and the user moves on to the next page.
     */
    boolean loadSelectedRepository() {
        String selectionname = getFileName();
        
        // When the typed path still names the held repository (after Back and a return to this
        // page), it is kept as is and not loaded again.
        if (_repository != null && selectionname.equals(_repository.getFilePath())) {
            // User may have pressed the back button and then return to this page.
            // We should not attempt to re-load the repository if it is already loaded.
            return validateRepository(_repository);
        }
        
        // This must run before _repository is replaced, because it deletes the files of the
        // current _repository when that one was newly created here.
        removeUnusedRepository();
        
        // See if we can get the repository from the repository manager.  If not,
        // then it's either a new repo, or it's a repo that hasn't been added to
        // the manager yet.
        _repository = RepositoryManager.getInstance().getRepository(selectionname);
        
        if (_repository != null) {
            return validateRepository(_repository);
        }
            
        // Not in the manager - create new one or get one from disk
            
        try {
            File file = new File(selectionname);
            WptRepository repo = WptRepository.openExistingRepository(file);

            IWizardContainer container = getContainer();
            if (file.exists()) {
                // A read-only file is rejected before the time is spent loading it.
                if (_need_writable_repo && !file.canWrite()) {
                    setErrorMessage(TextFactory.getText("RepositorySelectionPage.needWritableRepo")); //$NON-NLS-1$
                    return false;
                }
                // Loading an existing file runs forked and can be cancelled. Cancelling raises
                // InterruptedException, which returns false with no message.
                container.run(true, true, new SingleRepositoryLoader(repo));
            } else {
                // A read-only file setting forbids creating a repository, so a path that doesn't
                // exist is rejected.
                if (isFileReadOnly()) {
                    setErrorMessage(TextFactory.getText("RepositorySelectionPage.repoDoesNotExist")); //$NON-NLS-1$
                    return false;
                }
                @SuppressWarnings("deprecation")
                IShellProvider sheller = ((container instanceof IShellProvider)
                                          ? (IShellProvider) container : new SameShellProvider(container.getShell()));
                // Creating a new repository runs forked but cannot be cancelled.
                container.run(true, false, new SingleRepositorySaver(repo, sheller));
                // From here on the new repository's files are deleted if the user picks another
                // path, validation fails, or the page is disposed. This stops only when
                // checkRepositoryRegistered clears the flag.
                _remove_repo_on_change = true; // new repository - make sure we delete it if the user ends up choosing another path
            }

            _repository = repo;
            boolean result = validateRepository(_repository);
            if (!result) {
                removeUnusedRepository();
                _repository = null;
            }
            return result;
        } catch (@SuppressWarnings("unused") InterruptedException e) {
            // user is cancelling the operation - not really an error
        } catch (InvocationTargetException ite) {
            setErrorMessage(ExceptionUtils.getMessageForUser(ite));
        }
        return false;
    }
    
    
    /**
     *  Whether or not a writable repository is required.
     *  Default is false.
     */
    private boolean _need_writable_repo = false;
    
    
    /**
     *  The repository selected by the user.
     */
    private Repository _repository = null;
    
    
    /**
     *  Whether or not the new repository should be removed if the user selects a different one instead.
     */
    private boolean _remove_repo_on_change = false;
    
    
}
