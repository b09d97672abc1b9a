package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.net.WebPageGrouper;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

/** Control which network transactions will have their responses saved: those that declare a content type,
    or whose last path segment has a known web page ending.
 **/

class LargeTransactionRecordingContext implements NetworkContext.ContentSaveDelegate {
	public static final LargeTransactionRecordingContext INSTANCE = new LargeTransactionRecordingContext();

	public boolean checkSaveContentFor(HttpTransaction txn, HttpResponse parsed_response) {
		final HeaderValueAttributesMap map = parsed_response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		// Any declared base content type causes the response to be saved. The URL's last path
		// segment decides only when no content type is present.
		if( map != null ) {
			String base = map.getBaseValue();
			if( base != null ) {
				base = base.toLowerCase();
				if( !base.contains("html") && base.contains("xml") ) {}
				return true;
			}
		}

		String pathseg = txn.getRequest().getRequestLine().getUrl().getLastPathSegment();
		return pathseg != null && WebPageGrouper.checkKnownWebPagePathEndings(pathseg);
	}
}
