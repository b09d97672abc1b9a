/*
 * A workbench action that opens a small window for resolving a host name to IP addresses. Running
 * the action calls launchDNSResolver, which builds the window and its widgets once. It keeps them
 * in static fields, so later runs reuse the same window until it is disposed. Pressing Enter in
 * the name field or clicking the button calls doLookup. doLookup resolves the name through the
 * local resolver factory and writes one address per line into the read-only result area, or a
 * localized unknown-host message if resolution fails.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class DNSLookupLauncher implements IWorkbenchWindowActionDelegate {
	/**
	 * Static, so one window is shared by every instance of the action; a null or disposed window
	 * means the widgets must be rebuilt.
	 */
	private static Shell _window;
	private static Text _result_text;
	private static Text _domain_name_text;


	@Override
	public void dispose() {      
	}

	@Override
	public void init(final IWorkbenchWindow window) {      
	}

	@Override
	public void selectionChanged(final IAction action, final ISelection selection) {      
	}

	@Override
	public void run(final IAction action) {      
		DNSLookupLauncher.launchDNSResolver();
	}

	private static void launchDNSResolver() {
		// Widgets are created only when no live window exists; otherwise the existing window is
		// just retitled, resized and reopened.
		if (DNSLookupLauncher._window == null || DNSLookupLauncher._window.isDisposed()) {
			DNSLookupLauncher._window = new Shell(Display.getCurrent(), SWT.DIALOG_TRIM);
			DNSLookupLauncher._window.setLayout(new FillLayout());
			final Composite c = new Composite(DNSLookupLauncher._window, SWT.NONE);
			c.setLayout(new GridLayout(2, false));
			DNSLookupLauncher._domain_name_text = new Text(c, SWT.BORDER);
			DNSLookupLauncher._domain_name_text.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			final Button lookup = new Button(c, SWT.NONE);
			lookup.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
			lookup.setText(TextFactory.getText("DNS_Lookup"));
			DNSLookupLauncher._result_text = new Text(c, SWT.READ_ONLY | SWT.MULTI | SWT.BORDER);
			// Spans both grid columns and grabs the extra space, so the results fill the area
			// below the name field and the button.
			DNSLookupLauncher._result_text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

			DNSLookupLauncher._domain_name_text.addKeyListener(new KeyListener() {

				@Override
				public void keyReleased(final KeyEvent e) {}

				@Override
				public void keyPressed(final KeyEvent e) {
					// Both carriage return and line feed count as Enter, so a lookup can start
					// from the keyboard as well as from the button.
					if(e.keyCode == SWT.CR || e.keyCode == SWT.LF) {
						doLookup();
					}
				}
			});

			lookup.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetDefaultSelected(final SelectionEvent e) {}

				@Override
				public void widgetSelected(final SelectionEvent event) {
					doLookup();
				}
			});

		}

		DNSLookupLauncher._window.setText(TextFactory.getText("DNS_Lookup"));
		DNSLookupLauncher._window.setSize(new Point(600, 300));
		DNSLookupLauncher._window.layout();
		DNSLookupLauncher._window.open();
		// The instructions are written after open, so each launch replaces any earlier results
		// with them.
		DNSLookupLauncher._result_text.setText(TextFactory
				.getText("DNSLookupLauncher.instructions"));
	}

	private static void doLookup() {
		// Clearing and then calling update repaints the empty area before the resolver call runs
		// on the UI thread.
		DNSLookupLauncher._result_text.setText("");
		DNSLookupLauncher._result_text.update();

		try {
			final InetAddress[] addresses = LocalHostnameResolverFactory.INSTANCE.createResolver().getAddresses(
					DNSLookupLauncher._domain_name_text.getText());
			for(final InetAddress address : addresses) {
				DNSLookupLauncher._result_text.append(address.getHostAddress() + "\n");
			}
		} catch (final UnknownHostException e) {
			// setText replaces any addresses appended so far with a message naming the host that
			// failed.
			DNSLookupLauncher._result_text.setText(TextFactory.getText(
					"Unknown_Host",
					new Object[] {DNSLookupLauncher._domain_name_text.getText()}));
		}
	}
}
