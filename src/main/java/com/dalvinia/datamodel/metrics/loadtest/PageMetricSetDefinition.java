/*
 * Metric set of one web page, keeping the page it describes; the page's transaction sets hang
 * below it.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import java.util.List;

import com.webperfcenter.net.WebPage;

/** The metric set of a web page; its subsets are the page's transactions. */
public class PageMetricSetDefinition extends PageStepMetricSetDefinition
{
	public PageMetricSetDefinition(int set_id, WebPage page)
	{
		// named as the page is shown: its title, else (a recorded page) its URL
		super(set_id, page.getName());
		_page = page;
	}

	public WebPage getPage()
	{
		return _page;
	}

	public List<TransactionMetricSetDefinition> getTransactionDefinitions()
	{
		// addTestcase in LoadtestResultDefinition adds only transaction sets below a page set.
		return typedSubsets();
	}

	private static final long serialVersionUID = 1L;

	private final WebPage _page;
}
