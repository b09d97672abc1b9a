/*
 * Hosts a datasource selection editor inside an Eclipse editor part to edit the request datasource
 * of the HttpTransaction carried by a TransactionEditor2Input. createPartControl builds the
 * selection editor, loads the transaction's current request datasource into it and registers this
 * part as its listener. Each non-null change then fires a dirty-property notice, and doSave writes
 * the editor's source back to the transaction. A reset button clears the transaction's request
 * datasource and reloads the editor from it.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * An editor for the request datasource of an HttpTransaction.
 */
public class TransactionEditor2 extends EditorPart implements
		DatasourceEditListener
{
	private DatasourceSelectionEditor _editor;

	public static final String ID = "com.dalvinia.testplugins.editors.txneditor2"; //$NON-NLS-1$

	@Override
	public void doSave(IProgressMonitor monitor)
	{
		// A null source passes through this cast unchanged; a source of any other type throws
		// ClassCastException.
		getTransaction().setRequestDataSource(
				(RequestDataSource) _editor.getSource());
	}

	private HttpTransaction getTransaction()
	{
		return ((TransactionEditor2Input) getEditorInput()).getTransaction();
	}

	@Override
	public void doSaveAs()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void init(IEditorSite site, IEditorInput editorInput)
			throws PartInitException
	{
		try
		{
			setInput(editorInput);
		}
		catch (ClassCastException cce)
		{
			throw new PartInitException(null, cce);
		}

		setSite(site);
	}

	private static boolean isPartDirty(DatasourceSelectionEditor viewer)
	{
		// The viewer stays null until createPartControl has run, so a part whose control was never
		// built reports itself clean.
		return viewer != null && viewer.isDirty();
	}

	@Override
	public boolean isDirty()
	{
		return isPartDirty(_editor);
	}

	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	@Override
	public void createPartControl(Composite parent)
	{
		TransactionEditor2Input input = (TransactionEditor2Input) getEditorInput();
		final HttpTransaction txn = input.getTransaction();

		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new BorderLayout());

		// Only datasource types carrying at least one of these attributes are offered for
		// selection.
		_editor = new DatasourceSelectionEditor(
				new DatasourceEditorInitializationContext(input.getRepository(),
						input.getTestcase(), DataSourceEditorEntries.byAttributes(
								DataSourceEditorEntry.Attribute.CONTEXTLESS,
								DataSourceEditorEntry.Attribute.HTTP_REQUEST_FIELD,
								DataSourceEditorEntry.Attribute.HTTP,
								DataSourceEditorEntry.Attribute.SIMPLE,
								DataSourceEditorEntry.Attribute.USER_STATE), false),
				parent);
		// This load happens before this part registers as a listener, so any event it raises does
		// not reach datasourceChanged.
		_editor.setSource(new DatasourceSelectionContext(
				(DataSource) txn.getRequestDataSource()));

		_editor.getControl().setLayoutData(BorderLayout.CENTER);
		_editor.addDatasourceEditListener(this);

		Composite buttons = new Composite(parent, SWT.NONE);
		buttons.setLayoutData(BorderLayout.SOUTH);
		buttons.setLayout(new GridLayout());
		Button reset = new Button(buttons, SWT.PUSH);
		reset.setText("Reset datasource");

		reset.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				txn.clearRequestDataSource();
				// Reloads from the transaction after clearing, so the editor shows what
				// getRequestDataSource now returns instead of the edited value.
				_editor.setSource(new DatasourceSelectionContext(
						(DataSource) txn.getRequestDataSource()));
			}
		});

	}

	@Override
	public void setFocus()
	{
		_editor.getControl().setFocus();
	}

	@Override
	public void datasourceChanged(DataSource new_source)
	{
		// A null source leaves the dirty state unannounced; isDirty is read from the selection
		// editor, so this event only tells the workbench to query it again.
		if (new_source != null)
		{
			firePropertyChange(IEditorPart.PROP_DIRTY);
		}
	}
}
