/*
 * Abstract pairing of an intercepted HTTP request and response with a secure flag. Equal matches
 * need the same concrete class, the same flag, and equal request and response. The hash leaves out
 * the flag, which keeps it consistent with equals.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.util.Utils;

public abstract class ContentRequestInterceptMatch {
	
	public abstract HttpRequest getRequest ();
	
	public abstract HttpResponse getResponse ();
	
	public abstract boolean isSecure ();
	
	public int hashCode () {
		return getClass().hashCode()
		     ^ Utils.lookupHash(getRequest())
		     ^ Utils.lookupHash(getResponse())
		     ;
	}
	
	public boolean equals (Object obj) {
		if ( obj == null || obj.getClass() != getClass() ) {
			return false;
		}
		ContentRequestInterceptMatch that = (ContentRequestInterceptMatch)obj;
		return this.isSecure() == that.isSecure()
			&& Utils.equal(getRequest(),that.getRequest())
			&& Utils.equal(getResponse(),that.getResponse())
			;
	}
}
