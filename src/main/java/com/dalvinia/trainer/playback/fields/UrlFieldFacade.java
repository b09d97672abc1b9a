/*
 * A component field whose display name is always "URL", over a byte range of the request;
 * HttpRequestFieldFacade.getUrl finds it under that name.
 */
package com.dalvinia.trainer.playback.fields;

/**
 * The URL of a request: components HOSTPORT and PATHQUERY (itself PATH, a list of segments, and
 * QUERY, a list of query fields).
 */
public class UrlFieldFacade extends ComponentFieldFacade
{
    UrlFieldFacade(HttpMessageFieldFacade root, FieldFacade parent, String identity, int offset, int length)
    {
        super(root, parent, "URL", identity, offset, length);
    }
}
