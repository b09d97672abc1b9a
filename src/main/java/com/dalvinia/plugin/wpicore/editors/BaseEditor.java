/*
 * Old-generation editor base: init ties it to its input, and dispose unties it again. It is also
 * the site's selection provider. setSelection stores the selection at once, and the listeners
 * registered through add/removeSelectionChangedListener hear of it later through the _listener
 * fan-out. Renames arrive as INavigatorRenameListener calls. resourceRenamed compares the
 * published selection with the renamed object and, on a match, rewrites the BaseTestcaseInput's
 * name and refreshes the tab through updateInput.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.plugin.wpicore.selections.ITestcaseSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;
import com.peltanor.plugin.wpicore.navigator2.INavigatorRenameListener;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Root of the old editor generation. Its input (a {@link BaseEditorInput}) keeps the editor's
 * state; the editor writes into it in {@link #saveState()}. Nothing is saved through the editor.
 * It is the selection provider of its site when a subclass installs it: what it shows is published
 * with {@link #setSelection(ISelection)}.
 */
public abstract class BaseEditor extends EditorPart implements ISelectionProvider, INavigatorRenameListener
{
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		// The site and input are stored before anything below reads them back through
		// getEditorInput or the site.
		setSite(site);
		setInput(input);
		// the views follow what the editor selects (an editor may put its own provider in later)
		site.setSelectionProvider(this);
		// The input keeps a back reference to this editor; dispose clears it only while it still
		// points here, so a newer editor on the same input keeps its link.
		if (input instanceof BaseEditorInput)
			((BaseEditorInput) input).setEditor(this);
		// The tab title is the input's name, e.g. the testcase name for a BaseTestcaseInput.
		setPartName(input.getName());
	}

	/** Hook to write the editor's state into the input's property map before it is persisted. */
	public void saveState()
	{
	}

	/** Shows the input's current name again, after the input changed (the tooltip is read from it). */
	public void updateInput()
	{
		setPartName(getEditorInput().getName());
		// PROP_INPUT makes the workbench read the input-derived title and tooltip again.
		firePropertyChange(PROP_INPUT);
	}

	/** An editor showing the renamed testcase (e.g. the testcase report) takes its new name. */
	public void resourceRenamed(NavigatorResource resource, String new_name)
	{
		// The shown testcase is found through the published selection, so an editor that never
		// published an ITestcaseSelection ignores every rename.
		ISelection selection = getSelection();
		// Identity comparison: a distinct but equal testcase object does not match, and the input
		// must also be a BaseTestcaseInput to be renamed.
		if (selection instanceof ITestcaseSelection && ((ITestcaseSelection) selection).getITestcase() == resource.getObject()
			&& getEditorInput() instanceof BaseTestcaseInput)
		{
			((BaseTestcaseInput) getEditorInput()).setTestcaseName(new_name);
			updateInput();
		}
	}

	/** Editors that follow their repository to a new path override this. */
	public void repositoryRenamed(Repository repository, String new_name)
	{
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener)
	{
		_listeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener)
	{
		_listeners.remove(listener);
	}

	public ISelection getSelection()
	{
		return _selection;
	}

	/**
	 * Keeps the selection and tells the listeners on the display thread (editors publish it from
	 * their lookup threads too); not after the editor is disposed.
	 */
	public void setSelection(final ISelection selection)
	{
		// The field is set on the calling thread, so getSelection returns the new value at once,
		// before any listener has been told.
		_selection = selection;
		AsyncUpdater.displayExec(() ->
		{
			// Checked when the queued task runs, not when it is queued, so a selection set just
			// before dispose reaches no listener.
			if (!_disposed)
				_listener.selectionChanged(new SelectionChangedEvent(this, selection));
		});
	}

	public boolean isDisposed()
	{
		return _disposed;
	}

	@Override
	public void dispose()
	{
		// Set first, so selection tasks still queued see the editor as disposed.
		_disposed = true;
		IEditorInput input = getEditorInput();
		// The back reference is cleared only when it still names this editor.
		if (input instanceof BaseEditorInput && ((BaseEditorInput) input)._editor == this)
			((BaseEditorInput) input).setEditor(null);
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

	/** Passes a selection change on to every listener. */
	protected final ISelectionChangedListener _listener = new ISelectionChangedListener()
	{
		public void selectionChanged(SelectionChangedEvent event)
		{
			// Every listener receives the same event, whose source is this editor.
			for (ISelectionChangedListener listener : _listeners)
				listener.selectionChanged(event);
		}
	};

	/**
	 * The same listener instance added twice is kept once.
	 */
	private final ListenerList<ISelectionChangedListener> _listeners = new ListenerList<ISelectionChangedListener>();
	/**
	 * Null until the first setSelection call.
	 */
	private ISelection _selection;
	/**
	 * Set by dispose and never reset.
	 */
	private boolean _disposed;
}
