/*
 * A workbench editor for one dataset in a repository, opened from a DatasetEditorInput that
 * carries the repository and dataset names. init accepts only that input type and installs undo
 * support. createControl looks the dataset up and shows a not-found message if it is missing.
 * Otherwise it builds a DatasetEditorPane, installs its edit handlers and registers the editor as
 * the site's selection provider. The editor sends a DatasetSelection of the pane's dataset and its
 * repository to the listeners it holds.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryElementEditor;
import com.dalvinia.plugin.wpicore.editors.actions.EditorUndoSupport;
import com.dalvinia.plugin.wpicore.selections.DatasetSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.util.Utils;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class DatasetEditor extends BaseRepositoryElementEditor
		implements ISelectionProvider
{
	public final static String ID = "com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor";

	public DatasetEditor()
	{
	}

	@Override
	public void init(IEditorSite site, IEditorInput editor_input)
			throws PartInitException
	{
		// Other input types are rejected before the site and input are set, and setInput and
		// createControl rely on this when they cast.
		if (!(editor_input instanceof DatasetEditorInput))
		{
			throw new PartInitException("Non dataset input: "
					+ Utils.lookupClass(editor_input));
		}
		setSite(site);
		setInput(editor_input);
		// Undo support is built on getOperationHelper(), which createControl also passes to the
		// pane.
		setEditorActionSupport(new EditorUndoSupport(getOperationHelper()));
	}

	@Override
	protected void setInput(IEditorInput input)
	{
		DatasetEditorInput dsinput = (DatasetEditorInput) input;
		super.setInput(input);
		setPartName(dsinput.getDatasetName());
		setTitleToolTip(dsinput.getToolTipText());
	}

	@Override
	protected Control createControl(Composite parent, Repository repo)
	{
		DatasetEditorInput input = (DatasetEditorInput) getEditorInput();
		DataSet dataset = repo.getDataset(input.getDatasetName());
		if (dataset == null)
		{
			// When the dataset is missing, a message control is returned and _pane stays null,
			// which refresh and setFocus check for.
			return setNoDataMessage(TextFactory.getText("BaseDatasetEditor.message.not_found", new Object[]{input.getDatasetName(), repo.getFilePath()}));
		}
		initElementAssociation(repo, dataset);

		parent.setLayout(new FillLayout());
		_pane = new DatasetEditorPane(getOperationHelper(), parent, repo,
				dataset);
		IEditorSite site = getEditorSite();
		_pane.installEditHandlers(site);
		site.setSelectionProvider(this);
		// This notifies the listeners registered so far with the first selection; it has to follow
		// the pane's creation because getSelection reads _pane.
		setSelection(getSelection());
		return _pane.getControl();
	}

	public void refresh()
	{
		if (_pane != null)
		{
			_pane._table.refreshDataset();
		}
	}

	@Override
	public void setFocus()
	{
		super.setFocus();
		if (_pane != null)
		{
			_pane.onSetFocus();
		}
	}

	@Override
	protected String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.dataset_editor";
	}




	//ISelectionProvider

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener)
	{
		_selection_changed_listeners.add(listener);
	}

	@Override
	public ISelection getSelection()
	{
		// The repository is looked up by name on every call, and if the manager has none by that
		// name the selection is null.
		Repository repo = RepositoryManager.getInstance().getRepository((((DatasetEditorInput) getEditorInput()).getRepositoryName()));
		if (repo == null)
		{
			return null;
		}
		return new DatasetSelection(_pane._dataset, repo);
	}

	@Override
	public void removeSelectionChangedListener(
			ISelectionChangedListener listener)
	{
		_selection_changed_listeners.remove(listener);
	}

	@Override
	public void setSelection(ISelection selection)
	{
		// Each listener receives its own event, and HashSet order means the listeners are not
		// notified in any fixed order.
		for (ISelectionChangedListener listener : _selection_changed_listeners)
		{
			SelectionChangedEvent e =
					new SelectionChangedEvent(this, selection);
			listener.selectionChanged(e);
		}
	}





	/**
	 * Because this is a HashSet, a listener added twice is notified once, and one remove call
	 * drops it.
	 */
	private Set<ISelectionChangedListener> _selection_changed_listeners =
			new HashSet<ISelectionChangedListener>();
	private DatasetEditorPane _pane;

}
