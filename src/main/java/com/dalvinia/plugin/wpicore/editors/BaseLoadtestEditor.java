/*
 * Load-test editor that, once its repository becomes available, finds the load test named in its
 * input and lists its name and entry names in a read-only text area. A second text area edits a
 * "comments" string held in the input's property map: each change is written there and it is shown
 * again when the load test is loaded. updateInput copies the current load test's name into the
 * input before the superclass update runs.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

/**
 * Base editor for load tests. Plug-in classes should extend this.
 * 
 */
public class BaseLoadtestEditor extends BaseRepositoryEditor implements ModifyListener
{
    public BaseLoadtestEditor() 
    {
    }
    
    public static final String 	ID =
        "com.dalvinia.plugin.wpicore.editors.BaseLoadtestEditor";
    
    /**
     * This is only the default implementation; overload it!!!
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException 
    {
    	super.init(site, input);
        // The input must be a BaseLoadtestInput or this cast throws; repositoryAvailable and
        // modifyText both read _input, so init has to run before either.
        _input = (BaseLoadtestInput) input;
    }
    
    /**
     * The default implementation. User any empty panel and place GUI elements at will...
     */
    protected void fillUserPanel(Composite user_panel) 
    {
        user_panel.setLayout(new FillLayout());
        // Children are stacked in creation order: the load test listing on top, the comments field
        // below.
        SashForm sash = new SashForm( user_panel, SWT.VERTICAL );
        _default_ui_output = new Text(sash, SWT.MULTI); 
        _default_ui_output.setEditable(false);
        
        // comments text field
        _comment_field = new Text(sash, SWT.MULTI); 
        // Each edit goes straight into the input's property map through modifyText.
        _comment_field.addModifyListener(this);
    }
    
    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.editors.BaseRepositoryEditor#repositoryAvailable(com.dalvinia.repository.Repository)
     */
    public void repositoryAvailable(Repository repository)
    {
    	super.repositoryAvailable(repository);
        // The name comes from the input; when the repository has no such load test an error naming
        // it and the repository path is shown instead.
        LoadProfile loadtest = repository.getLoadtest(_input.getLoadtestName());
    	if (loadtest != null)
            loadtestAvailable(loadtest, repository);
        else
            showErrorMessage(TextFactory.getText("BaseLoadTestEditor.message.not_found", new Object[] { _input.getLoadtestName(), repository.getFilePath() }));
    }
    
    public void loadtestAvailable(LoadProfile loadtest, Repository repository)
    {
        _loadtest = loadtest;
        // show selected loadtest
        if (_default_ui_output != null)
        {
            StringBuffer buffer = new StringBuffer();
            
            buffer.append("Load test: ");
            buffer.append(_loadtest.getName());
            buffer.append( "\nTestcases:");
            for (LoadProfileEntry entry: loadtest.getEntries() )
            {
                buffer.append("\n  ").append(entry.getName());
            }
            _default_ui_output.setText( buffer.toString() );
            
            // get comments, if any
            String comments = _input.getProperties().getString("comments");
            // Missing comments leave the field as it is; setting the text fires modifyText, which
            // writes the same value back into the map.
            if (comments != null)
                _comment_field.setText(comments);
            // show results
            showContentPanel();
        }
    }
    
    /**
     * Returns the load test
     */
    public LoadProfile getLoadtest()
    {
        return _loadtest;
    }

    public void setLoadtest( LoadProfile loadtest ) 
    {
    	// Only replaces the stored load test; the display is not refreshed and the input name
    	// changes on the next updateInput.
    	_loadtest = loadtest;
    }
    
    /**
     * We need to overwrite this one to reflect the load test change in
     * the editor input.
     */
    public void updateInput()
    {
        // With no load test loaded, the input keeps its existing name.
        if (_loadtest != null)
            ((BaseLoadtestInput) getEditorInput()).setLoadtestName(_loadtest.getName());
        super.updateInput();
    }
    
    public void modifyText(ModifyEvent e)
    {
        // keep comments in the property map
        _input.getProperties().setString("comments", _comment_field.getText());
    }

    private LoadProfile  	_loadtest;
    private Text       		_default_ui_output;
    private Text       		_comment_field;
    private BaseLoadtestInput   _input;
}
