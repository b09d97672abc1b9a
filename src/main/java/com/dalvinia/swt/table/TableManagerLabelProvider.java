/*
 * Supplies per-cell text, images and colors to the viewer by asking the manager's listener, and
 * turns RGB values into Colors from a SharedColorCache created on first use for the viewer
 * control's display. Each non-null text length is reported to the ColumnManager so column widths
 * can follow content. Label provider listeners are not kept.
 */
package com.dalvinia.swt.table;

import com.dalvinia.jface.SharedColorCache;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class TableManagerLabelProvider implements ITableLabelProvider, ITableColorProvider
{

	private TableManager _manager;
	/**
	 * Created on the first color request; disposed by dispose() or when the viewer control is
	 * disposed.
	 */
	SharedColorCache _color_cache;

	public TableManagerLabelProvider(TableManager tm)
	{
		super();
		_manager = tm;
	}

	public Image getColumnImage(Object element, int columnIndex)
	{
		return _manager.getListener().getImage(element, columnIndex);
	}

	public String getColumnText(Object element, int columnIndex)
	{
		String text = _manager.getListener().getText(element, columnIndex);
		// A null text shows as an empty string and is not counted toward column size.
		if (text == null)
			return "";
		_manager.getColumnManager().addColSize(columnIndex, text.length());
		return text;
	}

	public void addListener(ILabelProviderListener listener)
	{
	}

	public void dispose()
	{
		_manager = null;
		if (_color_cache != null)
			_color_cache.dispose();
	}

	/**
	 * Always true, so any property update relabels the element.
	 */
	public boolean isLabelProperty(Object element, String property)
	{
		return true;
	}

	public void removeListener(ILabelProviderListener listener)
	{
	}

	/**
	 * A null RGB gives null, the default color. With no viewer or a disposed control it also
	 * returns null without creating the cache, so a later call tries again.
	 */
	private Color getColor(RGB rgb)
	{
		if (rgb == null)
			return null;
		if (_color_cache == null)
		{
			StructuredViewer viewer = _manager.getViewer();
			if (viewer == null)
				return null;
			Control ctrl = viewer.getControl();
			if (ctrl == null || ctrl.isDisposed())
				return null;
			Display display = ctrl.getDisplay();
			_color_cache = new SharedColorCache(display);
			// Ties the cache's lifetime to the control, so its colors are freed even if dispose()
			// is never called.
			ctrl.addDisposeListener(new DisposeListener()
			{

				public void widgetDisposed(DisposeEvent e)
				{
					_color_cache.dispose();
				}
			});
		}
		return _color_cache.getColor(rgb);
	}

	public Color getForeground(Object element, int column)
	{
		return getColor(_manager.getListener().getForeground(element, column));
	}

	public Color getBackground(Object element, int column)
	{
		return getColor(_manager.getListener().getBackground(element, column));
	}

}
