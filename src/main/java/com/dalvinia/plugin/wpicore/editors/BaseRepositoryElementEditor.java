/*
 * Shows one repository element in a control built by the subclass. While the repository is being
 * opened, a label stands in for the element; repositoryOpened or repositoryOpenFailed later swaps
 * it through AsyncUpdater. initElementAssociation ties the undo context and a removal listener to
 * the element, so deleting the element closes the editor. dispose unhooks that listener and
 * releases the action support and operation helper. A rename of the element updates the input name
 * and the tab.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.plugin.wpicore.editors.actions.IEditorActionSupport;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncUpdater;
import com.peltanor.plugin.wpicore.navigator2.INavigatorRenameListener;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.webperfcenter.util.TextFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.EditorPart;

/**
 * Editor of one element of a repository. The repository named by the input is opened (or taken
 * when already open), then the subclass builds its control for it in
 * {@link #createControl(Composite, Repository)}. Edits run as operations through the editor's
 * {@link OperationHelper}; nothing is saved by the editor itself.
 */
public abstract class BaseRepositoryElementEditor extends EditorPart implements OpenRepositoryListener, INavigatorRenameListener
{
	/**
	 * Builds the editor's control once the repository is open; returns
	 * {@link #setNoDataMessage(String)} when the element can't be shown.
	 */
	protected abstract Control createControl(Composite parent, Repository repo);

	/** The help context of the editor's control, or null for none. */
	protected String getHelpContextId()
	{
		// With null, createPartControl registers no help.
		return null;
	}

	@Override
	public void createPartControl(Composite parent)
	{
		_parent = parent;
		// FillLayout lets the single child, whether opening label, error label or element control,
		// take the whole editor.
		_parent.setLayout(new FillLayout());
		// The input must implement IRepositoryElementEditorInput, or this cast throws.
		String name = ((IRepositoryElementEditorInput) getEditorInput()).getRepositoryName();
		// A repository that is already open is shown synchronously; null means it still has to be
		// opened.
		Repository repo = RepositoryManager.getInstance().getRepository(name);
		if (repo != null)
			showElement(repo);
		else
		{
			// The answer comes later through repositoryOpened or repositoryOpenFailed.
			_opening = setNoDataMessage(TextFactory.getText("BaseRepositoryEditor.message.opening", new Object[] { name }));
			RepositoryManager.getInstance().openWptRepository(name, this);
		}

		String help_id = getHelpContextId();
		// Help is set on the parent, so it covers whichever child ends up shown.
		if (help_id != null)
			getSite().getWorkbenchWindow().getWorkbench().getHelpSystem().setHelp(_parent, help_id);
	}

	public void repositoryOpened(final Repository repository)
	{
		// showElement creates SWT controls, so it is handed to AsyncUpdater with _parent instead
		// of running on the thread that delivers the callback.
		AsyncUpdater.asyncIfNotDisposed(_parent, () -> showElement(repository));
	}

	public void repositoryOpenFailed(final String name, int reason)
	{
		AsyncUpdater.asyncIfNotDisposed(_parent, () ->
		{
			// The opening label goes first, so only the error label remains.
			clearOpeningMessage();
			setNoDataMessage(TextFactory.getText("BaseRepositoryEditor.message.repo_error", new Object[] { name }));
			// A child added after the first layout is not placed until the parent lays out again.
			_parent.layout();
		});
	}

	private void clearOpeningMessage()
	{
		// Disposing and then nulling makes a second call do nothing.
		if (_opening != null)
			_opening.dispose();
		_opening = null;
	}

	private void showElement(Repository repo)
	{
		clearOpeningMessage();
		// _control is what setFocus targets; it is the no-data label when the subclass could not
		// show the element.
		_control = createControl(_parent, repo);
		_parent.layout();
		// The control may have made actions the support hands out; bind them now.
		if (_action_support != null)
		{
			// Filling the bars again binds handlers that createControl may have created;
			// updateActionBars makes them take effect.
			IActionBars bars = getEditorSite().getActionBars();
			_action_support.fillActionBars(bars);
			bars.updateActionBars();
		}
	}

	/** Shows a message in place of the element, and returns the control showing it. */
	protected Control setNoDataMessage(String message)
	{
		// Each call adds a new child to _parent; an earlier message stays unless it is disposed,
		// as clearOpeningMessage does for the opening label.
		Label label = new Label(_parent, SWT.CENTER | SWT.WRAP);
		label.setText(message);
		return label;
	}

	/**
	 * Ties the editor's operations (and so its undo history) to the element; the editor closes when
	 * the element is removed from the repository.
	 */
	protected void initElementAssociation(Repository repo, Object element)
	{
		// _element is what resourceRenamed and itemRemoved compare against, by identity.
		_element = element;
		// Creates the operation helper here if needed, so the site must already be set.
		getOperationHelper().setRepositoryElementContext(repo, element);
		_repository = repo;
		// Call once per editor: the field keeps only the latest listener, and dispose removes only
		// that one.
		_removal_listener = new RepositoryListener()
		{
			public void itemAdded(Repository repository, Object item)
			{
			}

			public void itemRemoved(Repository repository, Object item)
			{
				// Identity match; closeEditor with false closes without asking to save, on the UI
				// thread through AsyncUpdater.
				if (item == element)
					AsyncUpdater.asyncIfNotDisposed(_parent, () -> getSite().getPage().closeEditor(BaseRepositoryElementEditor.this, false));
			}
		};
		// Removed again in dispose through _repository.
		repo.addRepositoryListener(_removal_listener);
	}

	/** When the editor's element was renamed, its input and tab take the new name. */
	public void resourceRenamed(NavigatorResource resource, String new_name)
	{
		// Nothing happens before initElementAssociation has run, or for renames of other objects.
		if (_element == null || resource.getObject() != _element)
			return;
		((INamedRepositoryElementEditorInput) getEditorInput()).setName(new_name);
		setPartName(new_name);
		firePropertyChange(PROP_INPUT);
	}

	/** The editor shows an element of the repository object, so it closes with it (Save As) instead. */
	public void repositoryRenamed(Repository repository, String new_name)
	{
	}

	/** Made on first use; the site must be set by then. */
	public OperationHelper getOperationHelper()
	{
		// Lazy creation needs getSite to be non-null, so not before init.
		if (_operation_helper == null)
			_operation_helper = new OperationHelper(getSite().getWorkbenchWindow().getWorkbench());
		return _operation_helper;
	}

	/** Installs the support and lets it fill the editor's action bars; the site must be set. */
	protected void setEditorActionSupport(IEditorActionSupport support)
	{
		_action_support = support;
		// init first: EditorUndoSupport, for example, creates the handlers there that
		// fillActionBars installs.
		support.init(getSite());
		support.fillActionBars(getEditorSite().getActionBars());
	}

	public IEditorActionSupport getEditorActionSupport()
	{
		return _action_support;
	}

	@Override
	public void setFocus()
	{
		// Falls back to the parent while no element control exists, or after it was disposed.
		if (_control != null && !_control.isDisposed())
			_control.setFocus();
		else if (_parent != null && !_parent.isDisposed())
			_parent.setFocus();
	}

	@Override
	public void dispose()
	{
		// Each resource is released only if it was created; the removal listener exists only after
		// initElementAssociation.
		if (_action_support != null) _action_support.dispose();
		if (_operation_helper != null) _operation_helper.dispose();
		if (_removal_listener != null) _repository.removeRepositoryListener(_removal_listener);
		super.dispose();
	}

	@Override
	public boolean isDirty()
	{
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor)
	{
	}

	@Override
	public void doSaveAs()
	{
	}

	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	private Composite _parent;
	private Object _element;
	private Control _control;
	private Control _opening;
	private OperationHelper _operation_helper;
	private IEditorActionSupport _action_support;
	private Repository _repository;
	private RepositoryListener _removal_listener;
}
