/*
 * Table label and colour provider for a field viewer. It turns a column index into the column id
 * of the current customization and asks the FieldElement for that column's text. Colours also come
 * from the element, but only in the request view; otherwise the defaults are used. No column has
 * an image.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import java.util.List;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Labels the columns of a {@link FieldViewer} from its {@link FieldElement}s. On the request side
 * the text colour tells how each field's value is configured.
 */
class FieldLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider
{
	FieldLabelProvider(FieldViewer viewer, boolean show_request)
	{
		_viewer = viewer;
		_show_request = show_request;
	}

	public String getColumnText(Object element, int column_index)
	{
		String id = columnId(column_index);
		// An index outside the current columns, or a row that isn't a FieldElement, shows empty
		// text.
		if (id == null || !(element instanceof FieldElement))
			return "";
		return ((FieldElement)element).getColumnText(id);
	}

	public Image getColumnImage(Object element, int column_index)
	{
		return null;
	}

	public Color getForeground(Object element, int column_index)
	{
		if (!_show_request || !(element instanceof FieldElement))
			return null;
		return ((FieldElement)element).getForeground();
	}

	public Color getBackground(Object element, int column_index)
	{
		if (!_show_request || !(element instanceof FieldElement))
			return null;
		return ((FieldElement)element).getBackground();
	}

	private String columnId(int column_index)
	{
		List<XViewerColumn> columns = _viewer.getCustomizeMgr().getCurrentTableColumns();
		// Looks the id up in the current customization's columns on every call, so a reordered or
		// hidden column maps to the right id.
		return (column_index >= 0 && column_index < columns.size()) ? columns.get(column_index).getId() : null;
	}

	private final FieldViewer _viewer;
	private final boolean _show_request;
}
