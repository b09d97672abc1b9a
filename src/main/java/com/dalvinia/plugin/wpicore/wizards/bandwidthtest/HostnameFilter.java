/*
 * Selects recorded transactions and URL host groups that belong to one host. Host groups are
 * matched by their name, which may carry a port; transactions are matched on the host of their
 * request; other elements go to the inherited filter logic.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlHostGroup;

import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.Viewer;

/** Filter recording by the hostname and port for which bandwidth will be estimated. **/
class HostnameFilter extends TransactionAndGroupFilter {
	final String _host;
	private final Pattern _host_group_name_matcher;

	HostnameFilter(String host) {
		Assert.isNotNull(host);

		_host = host;
		_host_group_name_matcher = Pattern.compile("\\Q" + host + "\\E(?:\\:\\d+)?");
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.wizards.bandwidthtest.TransactionAndGroupFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if( element instanceof UrlHostGroup ) {
			final UrlHostGroup group = (UrlHostGroup)element;
			final String groupName = group.getName();
			return hostPortMatches(groupName);
		}

		return super.select(viewer, parentElement, element);
	}

	public boolean hostPortMatches(String hostport) {
		// matches() must cover the whole name, so the host cannot match as a prefix or suffix of a
		// longer name.
		return _host_group_name_matcher.matcher(hostport).matches();
	}

	@Override
	public boolean select(HttpTransaction txn) {
		// This is an exact string comparison, with _host on the left so a null host from the
		// request gives false.
		return _host.equals(BandwidthTestWizard.getHost(txn.getRequest()));
	}
}
