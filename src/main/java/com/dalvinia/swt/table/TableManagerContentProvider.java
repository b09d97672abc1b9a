/*
 * Keeps the table's rows in _input and serves them to a TableViewer, either one index at a time
 * through updateElement when the table is virtual or all at once through getElements. Each change
 * updates _input first, then either sets the viewer's item count in virtual mode or adds to or
 * refreshes the viewer. Cell text, images and item setup come from the manager's listener, and
 * text lengths go to the ColumnManager. The manager's viewer must be a TableViewer for the casts
 * here to succeed.
 */
package com.dalvinia.swt.table;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableItem;

public class TableManagerContentProvider
		implements ILazyContentProvider, IStructuredContentProvider
{

	private TableManager _manager;
	/**
	 * List order is row order; in virtual mode, index i is row i.
	 */
	private ArrayList _input;

	public TableManagerContentProvider(TableManager tm)
	{
		_manager = tm;
		_input = new ArrayList();
	}

	int indexOf(Object element)
	{
		return _input.indexOf(element);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement)
	{
		return _input.toArray();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose()
	{
		_manager = null;
		_input = null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		// Input that is not an array is ignored, and the current list is kept.
		if (newInput instanceof Object[])
		{
			Object[] input = (Object[]) newInput;
			_input = new ArrayList();
			for (int i = 0; i < input.length; i++)
				_input.add(input[i]);
		}
	}

	/**
	 * Redraw is turned off while the old rows are removed and the new list is installed, so the
	 * table repaints once at the end. The item count is reset only in virtual mode.
	 */
	public void newInput(Object[] input)
	{
		StructuredViewer viewer = _manager.getViewer();
		if (viewer instanceof TableViewer)
		{
			TableViewer tv = (TableViewer) viewer;
			tv.getTable().setRedraw(false);
			tv.remove(_input.toArray());
			tv.getTable().removeAll();
			_input = new ArrayList();
			for (int i = 0; i < input.length; i++)
				_input.add(input[i]);
			if (_manager.usingAsBaseStyle(SWT.VIRTUAL))
				tv.setItemCount(_input.size());
			tv.refresh(true);
			tv.getTable().setRedraw(true);
		}
	}

	/**
	 * viewer.setInput calls inputChanged, which rebuilds _input again from the same array.
	 */
	public void setInput(Object[] input)
	{
		_input.clear();
		for (int i = 0; i < input.length; i++)
			_input.add(input[i]);
		TableViewer _viewer = (TableViewer) _manager.getViewer();
		_viewer.setInput(input);
	}

	/**
	 * Called by the virtual viewer for each row it needs: replace binds the element to that row,
	 * then the listener initializes the element.
	 */
	public void updateElement(int index)
	{
		Object element = _input.get(index);
		((TableViewer) _manager.getViewer()).replace(element, index);
		_manager.getListener().initializeItem(element);
	}

	/**
	 * Fills every column's text and image from the listener and records each text length for
	 * column sizing.
	 */
	public void setData(TableItem item)
	{
		int numCols = _manager.getColumnManager().getNumberColumns();
		TableManagerListener listener = _manager.getListener();
		Object element = item.getData();
		String text;
		for (int i = 0; i < numCols; i++)
		{
			text = listener.getText(element, i);
			item.setText(i, text);
			item.setImage(i, listener.getImage(element, i));
			_manager.getColumnManager().addColSize(i, text.length());
		}
	}

	public void addItem(Object item)
	{
		_input.add(item);
		TableViewer viewer = (TableViewer) _manager.getViewer();
		if (_manager.usingAsBaseStyle(SWT.VIRTUAL))
			viewer.setItemCount(_input.size());
		else
			viewer.add(item);
	}

	public void removeItem(Object item)
	{
		removeItems(new Object[] { item });
	}

	/**
	 * removeAll drops every occurrence equal to one of the items; after the refresh, the table
	 * selection is cleared.
	 */
	public void removeItems(Object[] items)
	{
		_input.removeAll(Arrays.asList(items));
		if (_manager.usingAsBaseStyle(SWT.VIRTUAL))
			((TableViewer) _manager.getViewer()).setItemCount(_input.size());
		update();
		((TableViewer) _manager.getViewer()).getTable().setSelection(-1);
	}

	/**
	 * olditem must be in the list; otherwise indexOf gives -1 and set throws
	 * IndexOutOfBoundsException.
	 */
	public void replaceItem(Object olditem, Object curitem)
	{
		int index = _input.indexOf(olditem);
		_input.set(index, curitem);
		updateElement(index);
	}

	public void update()
	{
		_manager.getViewer().refresh(true);
	}

	public TableViewer getViewer()
	{
		return (TableViewer) _manager.getViewer();
	}
}
