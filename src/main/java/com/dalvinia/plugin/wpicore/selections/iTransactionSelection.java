/*
 * Interface for a single-testcase selection that exposes one HTTP transaction, its request and
 * response, and the web page holding it.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * A selection that designates one transaction and the page holding it.
 */
public interface iTransactionSelection extends ISingleTestcaseElementSelection
{
	public WebPage getWebPage();

	public HttpTransaction getTransaction();

	public HttpRequest getRequest();

	public HttpResponse getResponse();
}
