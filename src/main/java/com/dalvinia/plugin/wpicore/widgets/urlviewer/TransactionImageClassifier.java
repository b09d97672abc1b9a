package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.net.WebPageGrouper;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MimeTypeMap;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.graphics.Image;

// ---------------------------------------------------------------------------
/**
 *  Class containing methods to classify a transaction and get matching images
 */
public class TransactionImageClassifier
{
	// -----------------------------------------------------------------------
	/**
	 *  Determine an image intended to identify a transaction
	 * @param txn the transaction to use
	 * @return the name of an image to use in depictions of the specified
	 * transaction
	 */
	public static String getImageName(
		HttpTransaction txn )
	{
        // The redirect check runs before the status code is read, so a redirect gets the forward
        // icon even when the branches below would also match it.
        HttpResponse response = txn.getResponse();
        if ( WebPageGrouper.isRedirection( response ) )
        {
            return "forward.gif";
        }

        // Get the status code
        final int statuscode = response.getStatusLine().getStatusCode();
        // If txn has no http response (aka network error) display dead wire
        if ( statuscode <= 0 )
        {
            return "networkError.gif";
        }
        // 401 Unauthorized, 407 Proxy Authentication Required
        if ( ( statuscode == 401 )
          || ( statuscode == 407 ) )
        {
            return "lock.gif";
        }
        // A recorded transaction error gives the error icon even when the status is below 400.
        if ( ( statuscode >= 400 ) || ( txn.getError() != null ) )
        {
            return "error.gif";
        }

        if ( WebPageGrouper.isImage( txn.getRequest(), txn.getResponse() ) )
        {
            return "picture.gif";
        }

        final boolean is_webpage = WebPageGrouper.isWebPage( txn );
        if ( is_webpage )
        {
            return "html.gif";
        }

        final boolean is_xml = WebPageGrouper.isXML( txn );
        if ( is_xml )
        {
            return "text.gif";
        }

        // The file suffix is used only when the Content-Type header is absent, and then only the
        // MIME category is kept.
        String content_type = response.getHeaders().getHeaderValueByID( HeaderID.CONTENT_TYPE );
        if ( content_type == null )
        {
	        // Get content type by looking at the file suffix
	        final String lastpath = txn.getRequest().getRequestLine().getUrl().getLastPathSegment();
	        if ( lastpath != null )
	        {
	        	final String contenttype = MimeTypeMap.getMimeType( lastpath );
	        	if ( contenttype != null )
	        	{
	        		content_type = MimeTypeMap.getMimeCategory( contenttype );
	        	}
	        }
        }

        if ( content_type != null )
        {
            // The text tests come before the "application" prefix test, so
            // "application/x-javascript" and form bodies get the text icon, not binary.
            if ( content_type.contains( "text" )
              || (content_type.startsWith( "application/x-javascript" ))
              || (content_type.startsWith( "application/x-www-form-urlencoded" ))
              || (content_type.startsWith( "multipart/form-data" )) )
            {
                return "text.gif";
            }
            else if ( content_type.startsWith( "application" ) )
            {
                return "binary.gif";
            }
            else if ( content_type.startsWith( "image" ) )
            {
                return "picture.gif";
            }
        }

        // An unrecognised type with a body counts as binary; with no body, null is returned and no
        // icon is shown.
        if ( response.getContentLength() > 0 )
        {
            return "binary.gif";
        }

        return null;
	}

	// -----------------------------------------------------------------------
	/**
	 *  Determine an image intended to identify a transaction
	 * @param txn the transaction to use
	 * @return an image to use in depictions of the specified transaction
	 */
	public static Image getImage(
		HttpTransaction txn )
	{
		final String name = getImageName(txn);
		if ( name == null )
		{
			return null;
		}
		return WPImageCache.getInstance().getImage( name );
	}
}
