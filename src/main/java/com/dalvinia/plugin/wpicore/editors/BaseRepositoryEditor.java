/*
 * Shows a repository in an editor part. One StackLayout holds three panels: a placeholder message,
 * a content panel and an error panel. createPartControl builds all three and shows the message
 * panel. It then calls setRepository, which either reuses a repository that RepositoryManager
 * already has open or asks the manager to open it with this editor as the callback. Once the
 * repository is available, the editor listens to it, fills the content panel and records whether
 * writing is allowed. The editor also observes the manager's repository list so that removing its
 * repository closes the editor, and dispose detaches both listeners.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.CenterLayout;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class BaseRepositoryEditor
    extends BaseEditor
    implements
    OpenRepositoryListener,
    ListObserver,
    RepositoryListener
{
	public static final String ID="com.dalvinia.plugin.wpicore.editors.BaseRepositoryEditor";

	//
	// UI
	//
	private StackLayout		_panel_stack_layout;
	/**
	 * Root composite whose StackLayout shows one of the message, user and error panels at a time;
	 * it is also the widget used for focus, layout requests and display lookups when closing.
	 */
	private Composite		_body;
	private Composite		_user_panel;
	private Composite		_error_panel;
	/**
	 * Assigned only by the default fillUserPanel; when a subclass overrides that method this stays
	 * null, and repositoryAvailable then skips both the listing and the panel switch.
	 */
	private Text  			_default_ui_output;
	/**
	 * Assigned in init; once the repository is available its repository name is replaced by the
	 * repository's file path.
	 */
	private BaseRepositoryInput _input;
	private Label			_error;
	private Repository		_repository;
	/**
	 * Recomputed by updateModifiable each time a repository becomes available, and returned by
	 * isModifiable.
	 */
	public boolean			_isModifiable;

	/**
	 * Constructor.
	 */
	public BaseRepositoryEditor()
	{
		super();

		// Registered from construction on so list removals reach elementRemoved; dispose
		// unregisters it.
		RepositoryManager.getInstance().getRepositoryList().addObserver(this);
	}
	
    @Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		super.init(site, input);

		// The input must be a BaseRepositoryInput or a subclass, otherwise this cast throws
		// ClassCastException.
		_input = (BaseRepositoryInput)input;
	}

	public void createPartControl(Composite parent)
	{
		_body = new Composite(parent,SWT.NONE);

		_panel_stack_layout = new StackLayout();
		_body.setLayout(_panel_stack_layout);

		Composite message_panel=new Composite(_body,SWT.NONE);
		message_panel.setLayout(new CenterLayout());
		Label message=new Label(message_panel,SWT.CENTER);
		// Reads _input, so init must have run before createPartControl, which is the workbench's
		// order for editor parts.
		message.setText(TextFactory.getText("BaseRepositoryEditor.message.opening",new Object[] { _input.getRepositoryName() }));
		
		_user_panel = new Composite(_body,SWT.NONE);
		fillUserPanel(_user_panel);
		
		_error_panel = new Composite(_body,SWT.NONE);
		buildErrorPanel(_error_panel);
		
		// The user and error panels exist but stay hidden until showContentPanel, showErrorMessage
		// or repositoryOpenFailed moves one of them to the top.
		_panel_stack_layout.topControl = message_panel;
		_body.layout();

		// Called only after every panel exists, because an already open repository leads straight
		// into code that fills and switches panels.
		setRepository(_input.getRepositoryName());

		//
		// Context help
		//
		String help_id = getHelpContextId();
		// Subclasses opt in to context help by overriding getHelpContextId; the default null skips
		// registration.
		if ( help_id != null )
			getSite().getWorkbenchWindow().getWorkbench().getHelpSystem().setHelp(_body,help_id);
	}

	/**
	 * Default help context id for repositories.
	 */
	public String getHelpContextId()
	{
		return null;
	}
		
    @Override
	public void dispose()
	{
		super.dispose();

		// Both registrations are undone, the list observer and the repository listener, so neither
		// source calls back into a disposed editor.
		RepositoryManager.getInstance().getRepositoryList().removeObserver(this);
		if ( _repository != null )
			_repository.removeRepositoryListener(this);
		_repository = null;
	}

    @Override
	public void saveState()
	{
		// NOOP
	}

	public BaseRepositoryInput getInput()
	{
		return _input;
	}

	/**
	 * Subclasses override this to build their own content; the default puts a single multi-line
	 * Text into the panel.
	 */
	protected void fillUserPanel(Composite user_panel)
	{
		user_panel.setLayout(new FillLayout());
		
		_default_ui_output=new Text(user_panel,SWT.MULTI);
	}

	/**
	 * When the manager has no open repository under this name, it opens one with this editor as
	 * OpenRepositoryListener, so repositoryOpened or repositoryOpenFailed gets the outcome;
	 * otherwise the open repository is passed on as if just opened.
	 */
	public void setRepository(String name)
	{
		RepositoryManager manager = RepositoryManager.getInstance();
		Repository repo = manager.getRepository(name);
		if ( repo == null ) {
			manager.openWptRepository(name,this);
		} else {
			repositoryOpened(repo);
		}
	}

	public void repositoryAvailable(Repository repository)
	{
		// Detach from any earlier repository first so only the current one keeps notifying this
		// editor.
		if ( _repository != null )
			_repository.removeRepositoryListener(this);

		_repository = repository;
		_repository.addRepositoryListener(this);

		if ( _default_ui_output != null ) {
			// Produces the localized message followed by one line per testcase, each indented by
			// two spaces.
			StringBuffer buffer = new StringBuffer(TextFactory.getText("BaseRepositoryEditor.message.repo_available",new Object[] { _input.getRepositoryName() } ));
			for ( HTTPTestCase testcase : repository.getTestcaseList() ) {
				buffer.append("\n  ");
				buffer.append(testcase.getName());
			}
			_default_ui_output.setText(buffer.toString());
			_user_panel.layout();
			
			showContentPanel();
		}
		// From here on the input's repository name equals the file path, which elementRemoved
		// compares against.
		_input.setRepositoryName(repository.getFilePath());
		
		updateModifiable();
	}
	
	protected void close()
	{
		getSite().getPage().closeEditor(this,false);
	}
	
	public Repository getRepository()
	{
		return _repository;
	}

	public void setFocus()
	{
		_body.setFocus();
	}

	protected void buildErrorPanel(Composite error_panel)
	{
		error_panel.setLayout(new CenterLayout());
		_error=new Label(error_panel,SWT.CENTER);
		_error.setText(TextFactory.getText("BaseRepositoryEditor.message.repo_error",new Object[] { _input.getRepositoryName() } ));
	}
	
	protected void showErrorMessage(String message)
	{
		// Skips the update when the label has already been disposed.
		if ( _error.isDisposed() == false ) {
			_error.setText(message);
			_panel_stack_layout.topControl = _error_panel;
			AsyncUpdater.getInstance().layout(_body);
			AsyncUpdater.getInstance().layout(_error_panel);
		}
	}
	
	protected void showContentPanel()
	{
		_panel_stack_layout.topControl = _user_panel;
		AsyncUpdater.getInstance().layout(_body);		
	}

	public Composite getUserPanel()
	{
		return _user_panel;
	}

	private void updateModifiable()
	{
		_isModifiable = true;
		
		// A missing or read-only repository leaves the editor not modifiable.
		if ( _repository == null || !_repository.isWriteEnabled() ) {
			_isModifiable = false;
		}
		
		updateModifyItems();
	}

	/**
	 * Subclasses override this to enable or disable their editing controls; the default only logs.
	 */
	public void updateModifyItems() {
		Debug.log.out("BaseRepositoryEditor.updateModifyItems() - unhandled method call");
	}
	
	public boolean isModifiable()
	{
		return _isModifiable;
	}

	/**
	 * Closes the current editor on the UI thread.
	 */
	public void asyncClose()
	{
    	// asyncExec queues the close on the display thread that owns _body.
    	_body.getDisplay().asyncExec(new CloseEditorRunner(this));		
	}

	//
	// OpenRepositoryListener
	//
	public void repositoryOpened(Repository repository)
	{
        // Both the open callback and the already-open path in setRepository go through this one
        // runner, tied to _body.
        AsyncUpdater.asyncIfNotDisposed(_body,new RepoAvailableRunner(this,repository));
	}

	public void repositoryOpenFailed(String name, int reason)
	{
		// The error panel keeps the text set in buildErrorPanel; the reason code is not shown.
		_panel_stack_layout.topControl = _error_panel;
		AsyncUpdater.getInstance().layout(_body);
	}

	//
	// RepositoryListener
	//
	public void itemAdded(Repository repo,Object item)
	{
		// NOOP
	}

	public void itemRemoved(Repository repo,Object item)
	{
		// NOOP
	}
	
	public void elementsRetained(List list, Collection c)
	{
		// Not used
	}

	public void elementReplaced(List list, int index)
	{
		// Not used
	}

	public void error(List list, String s, int type)
	{
		// Not used
	}

	public void elementsAdded(List list, int start_index, int num_added)
	{
		// Not used
	}

	public void elementRemoved(List list, Object element, int index)
	{
		// Only the removal of this input's own repository closes the editor; other removals are
		// ignored.
		if ( element instanceof Repository ) {
			Repository repository = (Repository)element;
			if ( repository.getFilePath().equals(_input.getRepositoryName()) ) {
				try {
					_body.getDisplay().asyncExec(new CloseEditorRunner(this));
				} catch ( Exception ex ) {
					// Presumably, the UI was already disposed.
				}
			}
		}
	}

	public void elementsRemoved(List list)
	{
		Debug.log.out("BaseRepositoryEditor.elementsRemoved()");
	}

	public void elementsRemoved(List list, Collection c)
	{
		Debug.log.out("BaseRepositoryEditor.elementsRemoved()");
	}
	
	/**
	 * A list observer that closes the enclosing editor when its repository is removed by itself or
	 * within a removed batch, and on any removal reported without a collection.
	 */
	class RepositoryObserver
		implements
		ListObserver
    {
		public void elementsRetained(List list, Collection c)
		{
			// Not used
		}

		public void elementReplaced(List list, int index)
		{
			// Not used
		}

		public void error(List list, String s, int type)
		{
			// Not used
		}

		public void elementsAdded(List list, int start_index, int num_added)
		{
			// Not used
		}
		
		public void elementRemoved(List list, Object element, int index)
		{
			if ( element instanceof Repository ) {
				Repository repository = (Repository)element;
				if ( repository.getFilePath().equals(_input.getRepositoryName()) ) {
					asyncClose();
				}
			}
		}
	
		public void elementsRemoved(List list)
		{
	    	// No collection is given here, so the close is queued without checking which
	    	// repository went.
	    	_body.getDisplay().asyncExec(new CloseEditorRunner(BaseRepositoryEditor.this));		
		}
	
		public void elementsRemoved(List list, Collection c)
		{
			for ( Object element : c ) {
				if ( element instanceof Repository ) {
					Repository repository = (Repository)element;
					if ( repository.getFilePath().equals(_input.getRepositoryName()) ) {
				    	_body.getDisplay().asyncExec(new CloseEditorRunner(BaseRepositoryEditor.this));		
				    	// Returning after the first match queues one close even if the batch holds
				    	// several matching entries.
				    	return;
					}
				}
			}
		}
    }
}
