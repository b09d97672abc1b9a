/*
 * Builds a test case holding one page whose image resource is marked as filtered by hostname. The
 * test selects that page and asks the intercept to resolve the image URL. The hidden resource is
 * returned only while "show hidden resources" is on.
 */
package com.dalvinia.plugin.wpicore.content;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

/** "Show links to hidden content" finds a page's resources filtered out by hostname only when on. */
class InstanceContentRequestInterceptTest
{
    private static HttpTransaction txn(String url) throws Exception
    {
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(HttpRequestFactory.createGET(url));
        // Every transaction gets a 200 response with a one-byte body, so the same check works for
        // the page and for its resource.
        txn.setResponse(new HttpResponse(StatusLine.parse("HTTP/1.1 200 OK"), new HeaderSet(), new MessageBody("x".getBytes())));
        return txn;
    }

    @Test
    void hiddenResourceIsShownOnlyWithShowHidden() throws Exception
    {
        HttpTransaction page_txn = txn("http://127.0.0.1/page.html");
        HttpTransaction image = txn("http://127.0.0.2/hidden.png");
        // Marks the image as hidden by the hostname filter. The image is on a different host from
        // the page.
        image.setFilteredByHostname(true);
        WebPage page = new WebPage(page_txn);
        page.add(new CompositeWrapper<HttpTransaction>(image));
        HTTPTestCase testcase = new HTTPTestCase("tc");
        testcase.add(page);
        InstanceContentRequestIntercept intercept = new InstanceContentRequestIntercept();
        // The selection supplies the page and test case the lookup searches. No repository is
        // given.
        intercept.setSelection(new TransactionSelection(page_txn, page, testcase, null, "test"));
        UrlParser url = new UrlParser("http://127.0.0.2/hidden.png");

        intercept.setShowHiddenResources(true);
        // assertSame checks that the recorded response object itself comes back, not a copy with
        // equal content.
        assertSame(image.getResponse(), intercept.findTransaction(url, null).getResponse());
        intercept.setShowHiddenResources(false);
        // With the setting off, the same filtered transaction is treated as absent.
        assertNull(intercept.findTransaction(url, null));
    }
}
