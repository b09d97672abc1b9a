/*
 * Checks routes to a URL from every local network address through every proxy configuration.
 * Pressing Check builds a RouteFinder from the URL field, getAddresses and getProxyConfigs,
 * registers this panel as its listener and starts it. The listener callbacks write progress into
 * the read-only text area through AsyncUpdater: started, then startingRouteCheck and
 * finishedRouteCheck for each route, then finished.
 */
package com.dalvinia.plugin.wpicore.view.nettools;

import com.webperfcenter.browser.BrowserProxySettings;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.http.client.HttpRoute;
import com.dalvinia.net.http.client.RouteFinder;
import com.dalvinia.net.http.client.RouteFinderListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import java.net.InetAddress;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

//
// The Route Finder panel checks the routes to HTTP servers from each local address and proxy configuration.
//
public class RouteFinderPanel extends ToolTab implements SelectionListener,RouteFinderListener
{
	//
	// Construction
	//
	public RouteFinderPanel()
	{
		super();
	}
	
	@Override
	public String getName() { return "Routes"; }

	@Override
	public String getToolTip() { return "Detects the route to HTTP servers"; }
	
	@Override
	public Image getImage() { return WPImageCache.getInstance().getImage("error.gif"); }
	
	/**
	 * A toolbar row with a URL label, field and Check button sits NORTH, and the output text fills
	 * the CENTER.
	 */
	@Override
	public Control createBody(Composite parent)
	{
		Composite body = new Composite(parent,SWT.NONE);
		body.setLayout(new BorderLayout());
		
		Composite toolbar = new Composite(body,SWT.NONE);
		toolbar.setLayoutData(BorderLayout.NORTH);
		toolbar.setLayout(new BorderLayout());
		Label l = new Label(toolbar,SWT.NONE);
		l.setLayoutData(BorderLayout.WEST);
		l.setText("URL:");
		_url_field = new Text(toolbar,SWT.BORDER);
		_url_field.setLayoutData(BorderLayout.CENTER);
		_url_field.setText("http://yahoo.com");
		_check_button = new Button(toolbar,SWT.PUSH);
		_check_button.setLayoutData(BorderLayout.EAST);
		_check_button.setText("Check");
		_check_button.addSelectionListener(this);
		
		_text = new Text(body,SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.MULTI);
		_text.setLayoutData(BorderLayout.CENTER);
		_text.setEditable(false);
		
		return body;
	}
	
	public List<InetAddress> getAddresses()
	{
		return NetworkAddressFactory.getNetworkInterfaces();
	}
	
	public List<BrowserProxySettings> getProxyConfigs()
	{
		return ProxyConfigurationManager.getInstance().getConfigList();
	}

	public void widgetDefaultSelected(SelectionEvent e) { }

	/**
	 * Each click creates a separate finder, so the field's text is read only at that moment.
	 */
	public void widgetSelected(SelectionEvent e)
	{
		if (e.getSource() == _check_button)
		{
			RouteFinder finder = new RouteFinder(_url_field.getText(),getAddresses(),getProxyConfigs(),false);
			finder.addRouteFinderListener(this);
			finder.start();
		}
	}
	
	public void started(int num_to_check)
	{
		// Unlike the other callbacks, this one passes false as the last updateText argument. Its
		// line also reads the URL field again, so it reflects any edit made after Check was
		// pressed.
		AsyncUpdater.getInstance().updateText(_text, "checking " + num_to_check + " routes to " + _url_field.getText() + "\n", false);
	}
	
	public void finished()
	{
		AsyncUpdater.getInstance().updateText(_text, "done.\n", true);
	}
	
	public void startingRouteCheck(HttpRoute route)
	{
		// Produces, for example, `checking route from address <addr>, using proxy "<name>"`.
		// route._proxy must be non-null.
		String message = "checking route from address " + route._outgoing_address + ", using proxy " + "\"" + route._proxy.getName() + "\"\n";
		AsyncUpdater.getInstance().updateText(_text, message, true);
	}
	
	/**
	 * A failed route with both an exception and a response gives "failed", then "exception=…",
	 * then "response=…", each on its own line. A successful route never prints its response, but
	 * still prints any exception.
	 */
	public void finishedRouteCheck(HttpRoute route)
	{
		StringBuffer buffer = new StringBuffer();
		if (route._successful)
			buffer.append("success");
		else
			buffer.append("failed");
		
		if (route._exception != null)
			{ buffer.append("\nexception="); buffer.append(route._exception); }
		
		if ( ! route._successful && route._response != null)
			{ buffer.append("\nresponse="); buffer.append(route._response.toString()); }
		
		buffer.append("\n");
		
		AsyncUpdater.getInstance().updateText(_text, buffer.toString(), true);
	}
	
    
	//
	// Data Members
	//
	private Text _text;
	private Button _check_button;
	private Text _url_field;
}
