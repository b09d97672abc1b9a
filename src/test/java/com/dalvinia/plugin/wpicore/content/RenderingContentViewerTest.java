/*
 * Renders a recorded page offline by rewriting resource URLs in its HTML. Resources the recording
 * holds become base64 data URLs with their recorded content type. Any other resource URL becomes
 * the empty "data:," so the viewer fetches nothing. Link targets are left unchanged.
 */
package com.dalvinia.plugin.wpicore.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Each test builds a single-page test case inside a repository and points the viewer's intercept
 * at that page. The test then compares the rewritten HTML exactly, attribute quotes included.
 */
class RenderingContentViewerTest
{
	private static HttpTransaction txn(String url, String type, byte[] body)
	{
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(HttpRequestFactory.createGET(url));
		HttpResponse response = HttpResponseFactory.createOkBody(body);
		response.getHeaders().addHeader(HeaderID.CONTENT_TYPE, type);
		txn.setResponse(response);
		return txn;
	}

	@Test
	void pageResourcesComeFromTheRecordingAndNothingElseIsFetched()
	{
		byte[] png = {(byte)0x89, 'P', 'N', 'G'};
		HttpTransaction page = txn("http://127.0.0.1/shop/index.html", "text/html", new byte[0]);
		WebPage wp = new WebPage(page);
		wp.add(new CompositeWrapper<HttpTransaction>(txn("http://127.0.0.1/shop/img/logo.png", "image/png", png)));
		HTTPTestCase tc = new HTTPTestCase("tc");
		tc.add(wp);
		WptRepository repo = new WptRepository();
		repo.addTestcase(tc);

		RenderingContentViewer viewer = new RenderingContentViewer();
		viewer._intercept.setSelection(new TransactionSelection(page, wp, tc, repo, "test"));
		String html = "<a href=\"img/logo.png\">x</a><IMG alt='l' src='img/logo.png'><script src=\"http://other.example/x.js\"></script>";

		// The relative "img/logo.png" resolves against the page URL to /shop/img/logo.png, which
		// is recorded, so the image gets the PNG content type and the recorded bytes in base64.
		// The anchor is left as it was. The script on another host is not recorded and becomes
		// "data:,".
		assertEquals("<a href=\"img/logo.png\">x</a><IMG alt='l' src='data:image/png;base64," + Base64.getEncoder().encodeToString(png)
			+ "'><script src=\"data:,\"></script>", viewer.inlineResources(html, "http://127.0.0.1/shop/index.html"));
	}

	@Test
	void unquotedResourceUrlsAreInlinedToo()
	{
		HttpTransaction page = txn("http://127.0.0.1/shop/index.html", "text/html", new byte[0]);
		WebPage wp = new WebPage(page);
		HTTPTestCase tc = new HTTPTestCase("tc");
		tc.add(wp);
		WptRepository repo = new WptRepository();
		repo.addTestcase(tc);

		RenderingContentViewer viewer = new RenderingContentViewer();
		viewer._intercept.setSelection(new TransactionSelection(page, wp, tc, repo, "test"));

		// An unquoted src is replaced in place and stays unquoted. The relative "x.js" resolves to
		// a URL the page never recorded, so it is also emptied.
		assertEquals("<img src=data:, alt=x><script src=\"data:,\"></script>",
			viewer.inlineResources("<img src=http://other.example/a.png alt=x><script src=\"x.js\"></script>", "http://127.0.0.1/shop/index.html"));
	}
}
