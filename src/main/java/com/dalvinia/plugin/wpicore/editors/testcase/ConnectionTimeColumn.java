/*
 * Right-aligned tree column that reads each transaction's connection time from its metrics, under
 * the property key Connection-Time. getProperty first resolves the element to its visible
 * transaction. A URL match group instead yields a value that selectPropertyFromElements combines
 * from the group's exact matches.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;

/**
 * Column showing the time a transaction spent opening its connection, in ms.
 */
class ConnectionTimeColumn extends AbstractSummaryOnCollapseColumn<Long>
{
	public static final String PROPERTY_CONNECTION_TIME = "Connection-Time";

	ConnectionTimeColumn()
	{
		super(TextFactory.getText("Connection_Time"), Long.class, PROPERTY_CONNECTION_TIME);
		_style = SWT.RIGHT;
		_layout_data = new ColumnWeightData(1, 60);
	}

	@Override
	protected Long getProperty(Object element) throws MultipleValuePropertyException
	{
		HttpTransaction txn = RecordedUrlColumn.elementToVisibleTransaction(false, element);
		// A transaction without metrics gives null, an empty cell, rather than 0.
		if (txn != null)
			return txn.getMetrics() == null ? null : Long.valueOf(txn.getMetrics().getConnectionTime());
		// selectPropertyFromElements may throw MultipleValuePropertyException, which passes
		// straight out of getProperty to the caller.
		if (element instanceof UrlMatchGroup)
			return selectPropertyFromElements(((UrlMatchGroup) element).getExactMatches());
		return null;
	}
}
