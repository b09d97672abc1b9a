/*
 * Builds workbench undo and redo handlers on the OperationHelper's undo context. init must run
 * before fillActionBars, because fillActionBars installs the handlers that init creates.
 * BaseRepositoryElementEditor.setEditorActionSupport keeps that order and fills the bars again
 * once the element control exists. dispose releases both handlers.
 */
package com.dalvinia.plugin.wpicore.editors.actions;

import com.dalvinia.plugin.wpicore.editors.OperationHelper;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;

/**
 * Editor action support binding the workbench Undo and Redo commands to the operations run through
 * an editor's {@link OperationHelper}.
 */
public class EditorUndoSupport implements IEditorActionSupport
{
	public EditorUndoSupport(OperationHelper helper)
	{
		_helper = helper;
	}

	public void init(IWorkbenchPartSite site)
	{
		// Both handlers use the helper's undo context, so Undo and Redo cover exactly the
		// operations run through that helper.
		_undo = new UndoActionHandler(site, _helper.getUndoContext());
		_redo = new RedoActionHandler(site, _helper.getUndoContext());
	}

	public void fillActionBars(IActionBars bars)
	{
		// Installed under the global UNDO and REDO ids, so the workbench's Undo and Redo entries
		// and their keys run these handlers while the editor is active.
		bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), _undo);
		bars.setGlobalActionHandler(ActionFactory.REDO.getId(), _redo);
	}

	public void dispose()
	{
		// The null checks let dispose run even when init never did.
		if (_undo != null) _undo.dispose();
		if (_redo != null) _redo.dispose();
	}

	/** Null until {@link #init(IWorkbenchPartSite)} ran. */
	public IAction getUndoAction()
	{
		return _undo;
	}

	/** Null until {@link #init(IWorkbenchPartSite)} ran. */
	public IAction getRedoAction()
	{
		return _redo;
	}

	private final OperationHelper _helper;
	private UndoActionHandler _undo;
	private RedoActionHandler _redo;
}
