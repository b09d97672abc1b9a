/*
 * Groups one protocol's transactions by host and port, making a UrlHostGroup for each. Its URL
 * part is its name followed by "://".
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;
import java.util.Collections;

/** Group of the transactions of one protocol ("http" or "https"); its children are hosts. */
public class UrlProtocolGroup extends UrlGroupContainer
{
	UrlProtocolGroup(UrlRootGroup parent, String name)
	{
		super(parent, name);
	}

	/** "host" or "host:port", from the URL or else the Host header */
	@Override
	protected String getChildName(HttpTransaction txn)
	{
		HttpRequest request = txn.getRequest();
		// The host and port come from the request line's URL first.
		String hostport = request.getRequestLine().getUrl().getHostPort();
		if (hostport == null)
			hostport = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
		// When both the URL and the Host header give nothing, the name is "", so such transactions
		// share one host group.
		return hostport == null ? "" : hostport;
	}

	@Override
	protected UrlGroup createChild(String name)
	{
		// Each child is a host group.
		return new UrlHostGroup(this, name);
	}

	@Override
	public Collection<FieldFacade> getFields() { return Collections.emptySet(); }

	@Override
	protected StringBuilder assembleUrl()
	{
		return getParent().assembleUrl().append(getName()).append("://");
	}
}
