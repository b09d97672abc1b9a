/*
 * Base for undoable navigator operations that apply one step to each resource of a selection.
 * execute just runs redo, which calls doToResource on each resource; undo calls undoToResource on
 * the same resources, and subclasses supply both steps. Every read of the selection goes through
 * getNavigatorSelection, which strips closed repositories at that moment, so redo and undo skip
 * resources whose repository has since closed. Each operation joins the navigator view's undo
 * context.
 */
package com.peltanor.plugin.wpicore.navigator2.operations;

import com.webperfcenter.util.TranslatableText;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

abstract class AbstractNavigatorOperation
	extends AbstractOperation
{
	private NavigatorSelection		_selection;

	/**
	 * Set only by the public constructor from the template used to build the label.
	 */
	private TranslatableText		_text;
	
	private AbstractNavigatorOperation(
			String label,
			NavigatorSelection selection)
	{
		super(label);
		_selection = selection;
		if (_selection == null)
			throw new NullPointerException("selection");
		addContext(NavigatorUtils.getNavigatorViewUndoContext());
	}

	AbstractNavigatorOperation(
			TranslatableText text,
			NavigatorSelection selection)
	{
		// The label is filled in from the selection's summary once, here, so a later
		// setNavigatorSelection leaves the label unchanged.
		this(text.params(selection.summarize(true)).toString(),
				selection);
		_text = text;
	}
	

	@Override
	public IStatus execute(
			IProgressMonitor monitor,
			IAdaptable info)
			throws ExecutionException
	{
		// First execution is treated as a redo; redo's status is discarded and OK is reported.
		redo(monitor, info);
		return Status.OK_STATUS;
	}


	@Override
	public IStatus redo(
			IProgressMonitor monitor,
			IAdaptable info)
			throws ExecutionException
	{
		for (NavigatorResource resource : getNavigatorSelection()
				.getResources())
		{
			doToResource(resource);
		}
		return Status.OK_STATUS;
	}


	@Override
	public IStatus undo(
			IProgressMonitor monitor,
			IAdaptable info)
			throws ExecutionException
	{
		for (NavigatorResource resource : getNavigatorSelection()
				.getResources())
		{
			undoToResource(resource);
		}
		return Status.OK_STATUS;
	}


	protected abstract void doToResource(NavigatorResource resource);


	protected abstract void undoToResource(NavigatorResource resource);


	@Override
	public boolean canUndo()
	{
		return getNavigatorSelection() != null;
	}


	@Override
	public boolean canRedo()
	{
		return getNavigatorSelection() != null;
	}
	

	/**
	 * Lets a subclass retarget undo and redo; paste swaps in the resources it created.
	 */
	protected final void setNavigatorSelection(NavigatorSelection selection)
	{
		_selection = selection;
	}


	protected final NavigatorSelection getNavigatorSelection()
	{
		// Stripping runs on every read and the stripped result is not stored back, so each caller
		// sees the repositories as they are at call time.
		return _selection.stripClosedRepositories();
	}
}
