/*
 * Metric set of one HTTP transaction of a page, named after the transaction and keeping it.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.net.http.HttpTransaction;

/** The metric set of one HTTP transaction (URL) of a page. */
public class TransactionMetricSetDefinition extends MetricSetDefinition
{
	public TransactionMetricSetDefinition(int set_id, HttpTransaction transaction)
	{
		// A transaction with a request is named by its host, path and query; one without a request
		// uses its title.
		super(set_id, transaction.getRequest() == null ? transaction.getTitle() : transaction.getRequest().getHostPathQuery(),
				PredefinedMetricDefinition.TXN_METRICS);
		_transaction = transaction;
	}

	public HttpTransaction getTransaction()
	{
		return _transaction;
	}

	private static final long serialVersionUID = 1L;

	private final HttpTransaction _transaction;
}
