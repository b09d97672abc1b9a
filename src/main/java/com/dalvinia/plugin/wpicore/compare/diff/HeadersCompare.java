/*
 * Supplies the headers view of a transaction compare: it picks the request or the response
 * according to the constructor flag and wraps it in a header element named from the request URL.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;

public class HeadersCompare extends TextualCompareInputFactory
{

    public HeadersCompare( boolean userequest )
    {
        super( userequest, "HeadersView.png", "Headers" );
    }

    @Override
    public IMessageElement createInputElement( HttpRequest req, HttpResponse res, TransactionCompareInput input )
    {
        return new MessageHeaderElement( HttpMessageStorage.suggestName( req.getRequestLine().getUrl(), false, req ), selectMessage( req, res ) );
    }

}
