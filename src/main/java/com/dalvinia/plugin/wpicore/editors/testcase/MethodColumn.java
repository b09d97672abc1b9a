/*
 * Left-aligned tree column showing the request method under the property key HTTP-Request:Method.
 * getProperty resolves the element to its visible transaction and reads the method from the
 * request line. For a URL match group, selectPropertyFromElements combines the values of its exact
 * matches.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;

/**
 * Column showing the HTTP method of a transaction's request (the page transaction's for a
 * collapsed page).
 */
class MethodColumn extends AbstractSummaryOnCollapseColumn<String>
{
	public static final String PROPERTY_METHOD = "HTTP-Request:Method";

	MethodColumn()
	{
		super(TextFactory.getText("Method"), String.class, PROPERTY_METHOD);
		_style = SWT.LEFT;
		_layout_data = new ColumnWeightData(1, 60);
	}

	@Override
	protected String getProperty(Object element) throws MultipleValuePropertyException
	{
		HttpTransaction txn = RecordedUrlColumn.elementToVisibleTransaction(false, element);
		// A transaction that has no request gives null, an empty cell.
		if (txn != null)
			return txn.getRequest() == null ? null : txn.getRequest().getRequestLine().getMethod().toString();
		if (element instanceof UrlMatchGroup)
			return selectPropertyFromElements(((UrlMatchGroup) element).getExactMatches());
		return null;
	}
}
