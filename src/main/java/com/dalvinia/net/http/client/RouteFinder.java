/*
 * Builds every combination of local address and proxy configuration, then checks them one at a
 * time on a daemon thread. Each outcome is recorded on its route, and listeners are notified
 * before and after each check. start reports the route count on the caller's thread, so only
 * listeners added before start hear it. All later notifications arrive on the finder thread.
 */
package com.dalvinia.net.http.client;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.util.TextFactory;

/**
 * Tries a URL from each local address directly and through each proxy configuration, on its own
 * thread, and reports which routes answer with a status below 400.
 */
public class RouteFinder extends Thread
{
	/**
	 * @param stop_at_first  true to stop after the first route that works
	 */
	public RouteFinder(String url, List<InetAddress> addresses, List<BrowserProxySettings> proxies, boolean stop_at_first)
	{
		super("RouteFinder " + url);
		setDaemon(true);
		_url = url;
		_stop_at_first = stop_at_first;
		BrowserProxySettings direct = new BrowserProxySettings();
		direct.setName(TextFactory.getText("No_Proxy"));
		// Each address gets a direct route first, then one route per proxy: 2 addresses and 3
		// proxies make 8 routes.
		for (InetAddress a : addresses)
		{
			_routes.add(new HttpRoute(a, direct));
			for (BrowserProxySettings p : proxies)
			{
				_routes.add(new HttpRoute(a, p));
			}
		}
	}

	public void addRouteFinderListener(RouteFinderListener listener)
	{
		_listeners.add(listener);
	}

	public List<HttpRoute> getRoutes()
	{
		// Returns the list itself, which is filled only in the constructor.
		return _routes;
	}

	/** Tells the listeners how many routes there are, on the caller's thread, then starts the checks. */
	@Override
	public synchronized void start()
	{
		for (RouteFinderListener l : _listeners) l.started(_routes.size());
		super.start();
	}

	@Override
	public void run()
	{
		for (HttpRoute route : _routes)
		{
			for (RouteFinderListener l : _listeners) l.startingRouteCheck(route);
			check(route);
			for (RouteFinderListener l : _listeners) l.finishedRouteCheck(route);
			// Without stop_at_first, every route is checked even after one succeeds.
			if (route._successful && _stop_at_first) break;
		}
		for (RouteFinderListener l : _listeners) l.finished();
	}

	private void check(HttpRoute route)
	{
		try
		{
			NetworkContext context = new NetworkContext(ProxyAddressFactoryFactory.create(route._proxy));
			context.setLocalAddress(route._outgoing_address);
			HttpTransaction txn = new HttpTransaction();
			HttpUrl url = new HttpUrl(_url);
			txn.setSecure(url.isSecure());
			// The second argument is true only when a proxy is configured for this URL and the URL
			// is not secure.
			txn.setRequest(HttpRequestFactory.createGET(url, context.getProxyCalculator().getProxyAddress(url.getHost(), _url) != null && !url.isSecure()));
			route._response = context.transact(txn);
			// Redirects (3xx) count as working; 4xx and 5xx responses do not.
			route._successful = route._response.getStatusLine().getStatusCode() < 400;
		}
		catch (Exception e)
		{
			// Any failure, including a malformed URL, is stored on the route instead of ending the
			// loop.
			route._exception = e;
		}
	}

	private final String _url;
	private final boolean _stop_at_first;
	private final List<HttpRoute> _routes = new ArrayList<HttpRoute>();
	private final List<RouteFinderListener> _listeners = new CopyOnWriteArrayList<RouteFinderListener>();
}
