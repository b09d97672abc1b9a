/*
 * Command handler that opens the inline title editor in the recorded-order tree. execute and
 * isEnabled share two checks. getActiveTree confirms that the ordered tree is the viewer currently
 * chosen. canRename requires exactly one selected element, a writable testcase selection, and a
 * type the title column can edit.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTree;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;

/**
 * Rename (F2): starts editing the title of the selected testcase, page or transaction in the
 * recorded-order tree; the title column makes the undoable rename.
 */
class RenameHandler extends AbstractHandler
{
	RenameHandler(TestcaseEditorPane editor)
	{
		_editor = editor;
	}

	public Object execute(ExecutionEvent event)
	{
		OrderedUrlTree tree = getActiveTree();
		ISelection selection = _editor.getUrlViewer().getSelection();
		// execute repeats the enablement checks, so an enabled state computed for an earlier
		// selection cannot start an edit on the current one.
		if (tree == null || !canRename(selection))
			return null;
		Object target = ((IStructuredSelection) selection).getFirstElement();
		// When the tree selection has exactly one path, the whole TreePath is passed to
		// editElement, which identifies the exact tree item even if the element appears under
		// several parents. Otherwise the plain first element is used.
		if (selection instanceof ITreeSelection && ((ITreeSelection) selection).getPaths().length == 1)
			target = ((ITreeSelection) selection).getPaths()[0];
		tree.getViewer().editElement(target, 0);
		return null;
	}

	@Override
	public boolean isEnabled()
	{
		return getActiveTree() != null && canRename(_editor.getUrlViewer().getSelection());
	}

	private boolean canRename(ISelection selection)
	{
		// Empty and multiple selections are both rejected by the size check.
		if (!(selection instanceof IStructuredSelection) || ((IStructuredSelection) selection).size() != 1)
			return false;
		if (_editor.getTestcaseSelection().isReadOnly())
			return false;
		return CustomTestcaseElementTitleColumn.isEditableType(((IStructuredSelection) selection).getFirstElement());
	}

	/** The recorded-order tree when it is the viewer shown, else null. */
	private OrderedUrlTree getActiveTree()
	{
		// Null when the selectable viewer currently shows a viewer from another factory.
		if (!_editor.getSelectableViewer().getSelectedViewer().contains(_editor.getOrderedViewerFactory()))
			return null;
		UrlViewer viewer = _editor.getOrderedViewerFactory().getCreatedViewer();
		// Also null when the factory has not created a viewer yet, or created a UrlViewer that is
		// not an OrderedUrlTree.
		return viewer instanceof OrderedUrlTree ? (OrderedUrlTree) viewer : null;
	}

	private final TestcaseEditorPane _editor;
}
