/*
 * Comparison type whose sides are the message bodies of a transaction, each labelled after the
 * request URL.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/**
 * Compares the decoded content (body) of the request or the response of a transaction.
 */
public class ContentCompare extends TextualCompareInputFactory
{
    public ContentCompare(boolean userequest)
    {
        super(userequest, "ContentView.gif", "Content");
    }

    @Override
    public IMessageElement createInputElement(HttpRequest req, HttpResponse res, TransactionCompareInput input)
    {
        // The URL always comes from the request, so a response body is named after the request
        // that fetched it.
        return new MessageContentElement(req.getRequestLine().getUrl(), selectMessage(req, res));
    }
}
