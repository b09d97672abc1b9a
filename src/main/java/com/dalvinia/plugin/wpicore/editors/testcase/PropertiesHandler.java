/*
 * Handles the properties command for the editor's URL viewer. The constructor registers a
 * post-selection listener so the enabled state follows the viewer's selection, and dispose removes
 * it again. The command is enabled only when exactly one HTTPTestCase is selected and the testcase
 * selection is not read-only. Executing it opens a modal properties dialog; when it closes with
 * OK, the operation history is cleared and a refresh is scheduled.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.dialogs.TestcasePropertiesDialog;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.util.Utils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Shell;

class PropertiesHandler extends AbstractHandler
{
	private final TestcaseEditorPane _editor;

	PropertiesHandler(TestcaseEditorPane editor)
	{
		_editor = editor;
		editor.getUrlViewer().getPostSelectionProvider().addPostSelectionChangedListener(_listener);
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		IStructuredSelection selection = (IStructuredSelection) _editor.getUrlViewer().getSelection();
		Object element = selection.getFirstElement();
		Shell shell = _editor.getControl().getShell();
		HTTPTestCase testcase = _editor.getTestcaseSelection().getDisplayedTestcase();
		if (element instanceof HTTPTestCase)
		{
			// The dialog edits the testcase the editor displays; the selected element is only
			// checked for its type.
			Dialog propertiesdialog = new TestcasePropertiesDialog(shell, _editor.getCoreData().repository, testcase);
			propertiesdialog.setBlockOnOpen(true);
			if (propertiesdialog.open() == Dialog.OK)
			{
				// changed something, so clear history
				postPropertiesChange(_editor);
			}
			return null;
		}

		// Reached when the first selected element is not an HTTPTestCase, including an empty
		// selection.
		throw new ExecutionException("Unsupported element type: " + Utils.lookupClass(element)); // shouldn't happen //$NON-NLS-1$
	}

	/**
	 * Static so other callers can run the same steps after changing testcase properties: clear the
	 * editor's operation history and request a refresh soon.
	 */
	public static void postPropertiesChange(TestcaseEditorPane editor)
	{
		editor.getOperationHelper().clearHistory();
		RefreshManager.getInstance().refreshSoon();
	}

	/**
	 * enables this handler if exactly one testcase is selected and the testcase selection isn't read-only
	 */
	public void setEnabled(Object evaluationContext)
	{
		// The evaluation context is ignored; the viewer's current selection decides.
		setBaseEnabled(checkEnabled());
	}

	private boolean checkEnabled()
	{
		return checkEnabled(_editor.getUrlViewer().getSelection());
	}

	private boolean checkEnabled(ISelection selection)
	{
		if (!(selection instanceof IStructuredSelection)) return false;
		IStructuredSelection ss = (IStructuredSelection) selection;
		// Two selected rows disable the handler even if both are testcases.
		if (ss.size() != 1) return false;
		if (_editor.getTestcaseSelection().isReadOnly()) return false;
		Object element = ss.getFirstElement();
		return element instanceof HTTPTestCase;
	}

	void updateEnabled(ISelection selection)
	{
		setBaseEnabled(checkEnabled(selection));
	}

	@Override
	public void dispose()
	{
		_editor.getUrlViewer().getPostSelectionProvider().removePostSelectionChangedListener(_listener);
		super.dispose();
	}

	/**
	 * Field initializers run before the constructor body, so the listener already exists when the
	 * constructor registers it.
	 */
	private final ISelectionChangedListener _listener = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event)
		{
			updateEnabled(event.getSelection());
		}
	};
}
