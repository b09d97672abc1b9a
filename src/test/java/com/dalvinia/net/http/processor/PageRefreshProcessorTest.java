/*
 * Builds 200 responses that carry an optional Refresh header. It checks how PageRefreshProcessor
 * reads the delay and that process sleeps no longer than the processor's maximum.
 */
package com.dalvinia.net.http.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.UserState;

import org.junit.jupiter.api.Test;

/** The page-refresh processor waits what the page asks for, up to its maximum. */
class PageRefreshProcessorTest
{
    private static HttpTransaction page(String refresh) throws Exception
    {
        HeaderSet headers = new HeaderSet();
        // A null argument leaves the Refresh header out entirely, for the no-refresh case.
        if (refresh != null)
            headers.addHeader("Refresh", refresh);
        HttpTransaction txn = new HttpTransaction();
        txn.setResponse(new HttpResponse(StatusLine.parse("HTTP/1.1 200 OK"), headers, new MessageBody(new byte[0])));
        return txn;
    }

    @Test
    void waitsTheRefreshDelayCappedByTheMaximum() throws Exception
    {
        // The leading number before ";" is the delay. A missing header, or a value that is not a
        // number such as "soon", gives -1.
        assertEquals(5, PageRefreshProcessor.getRefreshDelay(page("5; url=/next").getResponse()));
        assertEquals(-1, PageRefreshProcessor.getRefreshDelay(page(null).getResponse()));
        assertEquals(-1, PageRefreshProcessor.getRefreshDelay(page("soon").getResponse()));

        long start = System.nanoTime();
        // The page asks for 30 s but the maximum is 1. The window of 900 to 5000 ms allows for
        // timer slack while still proving the wait was capped well below 30 s.
        new PageRefreshProcessor(1).process(page("30"), new UserState());
        long waited_ms = (System.nanoTime() - start) / 1000000;
        assertTrue(waited_ms >= 900 && waited_ms < 5000, "waited " + waited_ms + " ms");
    }
}
