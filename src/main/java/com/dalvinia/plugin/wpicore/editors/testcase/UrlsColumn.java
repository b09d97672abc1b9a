/*
 * Right-aligned count column that delegates to TestcaseElementFacade.getUrlCount, passing the
 * parent tree path when the viewer supplies one.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.TreePathPropertyColumn;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;

/**
 * Column showing how many URLs (transactions) an element holds.
 */
class UrlsColumn extends TreePathPropertyColumn<Integer>
{
	public static final String PROPERTY_URLS = "URLS";

	UrlsColumn(TestcaseElementFacade facade)
	{
		super(TextFactory.getText("URLs"), Integer.class, PROPERTY_URLS);
		_facade = facade;
		_style = SWT.RIGHT;
		_layout_data = new ColumnWeightData(1, 50);
	}

	@Override
	protected Integer getProperty(Object element)
	{
		// Without a path, the count is requested with a null parent path.
		return getProperty(null, element);
	}

	@Override
	protected Integer getProperty(TreePath parentPath, Object element)
	{
		int count = _facade.getUrlCount(parentPath, element);
		// The facade signals "no count" with a negative number, which is shown as an empty cell
		// instead of a negative count.
		return count < 0 ? null : Integer.valueOf(count);
	}

	private final TestcaseElementFacade _facade;
}
