package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.plugin.wpicore.support.SupportWizard;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.swt.WPImageCache;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

/**
 * Controls providing links to support and troubleshooting topics.
 */
public class TroubleshootingAndSupportOptions {

	/**
	 * Constructor.
	 * 
	 * @param parent	Parent of the control being created.
	 */
	public TroubleshootingAndSupportOptions(Composite parent) {
		createControl(parent);
	}

	/**
	 * Returns the group containing all options.
	 * 
	 * @return Options group control.
	 */
	public Control getControl() {
		return _parent;
	}

	/**
	 * Creates the control to display.
	 * 
	 * @param parent	Parent of the control being created.
	 */
	public Control createControl(Composite parent) {
		// This group is both what getControl returns and the parent every option composite is
		// checked against.
		_parent = new Group(parent, SWT.NONE);
		_parent.setText(TextFactory.getText("TroubleshootingAndSupportOptions.name"));

		// Use the standard dialog font
		_parent.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));

		// Force 1-column layout so we can exclude later
		_parent.setLayout(new GridLayout(1, true));

		return _parent;
	}

	/**
	 * Creates an option linking to the Trainer manual.
	 * 
	 * @return Option for Trainer manual.
	 */
	public Option createReadManualOption() {
		Option option = createOption(WPImageCache.getInstance().getImage("icon-documentation.png"));
		option.getLink().setText(TextFactory.getText("TroubleshootingAndSupportOptions.read_documentation"));
		return option;
	}

	/**
	 * Creates an option linking to the Support Wizard.
	 * 
	 * @param title			Default title for new TRACT report.
	 * @param message		Default message body for new TRACT report.
	 * @param testcase		Optional testcase representing the current environment.
	 * @param is_config_error	If <code>true</code>, the support request is because of a Trainer configuration problem.
	 * 
	 * @return Option for Support a Wizard.
	 */
	public Option createSupportWizardOption(final String title, final String message, final HTTPTestCase testcase, boolean is_config_error) {
		Option option = createOption(WPImageCache.getInstance().getImage("icon-support.png"));
		if (is_config_error) {
			option.getLink().setText(TextFactory.getText("TroubleshootingAndSupportOptions.request_assistance"));
		}
		else {
			option.getLink().setText(TextFactory.getText("TroubleshootingAndSupportOptions.open_support"));
		}

		option.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// Launch support wizard to report trouble
				SupportWizard.launchWizard(_parent.getShell(), title, message, testcase);
			}
		});

		return option;
	}

	/**
	 * Controls with links which are the same in every context.
	 */
	public void createCommonOptions() {
		// Set up links in background threads, which should look up dynamic
		// values, then send action back to UI thread to update controls

		// Chat
		createWebsiteLinkOption(
			WPImageCache.getInstance().getImage("icon-chat.png"),
			TextFactory.getText("TroubleshootingAndSupportOptions.chat"),
			"chat"
		);

		createPhoneCallOption();
	}

	/**
	 * Creates a phone call option.
	 * The text is to be retrieved from the (permanent) support phone number URL.
	 * 
	 * @return Configured link.
	 */
	public Option createPhoneCallOption() {
		final Option option = createOption(WPImageCache.getInstance().getImage("icon-phone.png"));
		// Hidden until a phone number has been fetched and validated.
		setOptionVisibility(option, false);

		// Retrieve the phone number URL in a background thread (we want to insert the phone number into the link)
		new Thread(new Runnable() {

			@Override
			public void run() {
				getPhoneNumber(option);
			}
		}).start();

		return option;
	}

	/**
	 * Creates a link to a website. We test to make sure the website responds with
	 * a URL before showing this option.
	 * 
	 * @param img			Image to display.	
	 * @param text			Text to display.
	 * @param permlink		Permlink key to use for determining the URL of the website to visit when opening the link.
	 * 
	 * @return Option added by this method.
	 */
	public Option createWebsiteLinkOption(Image img, String text, String permlink) {
		final Option option = createOption(img);
		// Hidden until the site answers with a URL; if it never does, the option stays hidden.
		setOptionVisibility(option, false);

		// For checking whether site is reachable, we want to do this in a background thread so we
		// don't freeze the UI if the user's internet connection were slow or even non-existent.
		final String permalink = permlink;
		final String text_value = text;
		new Thread(new Runnable() {

			@Override
			public void run() {
				goToWebsite(option, text_value, permalink);
			}
		}).start();

		return option;
	}

	/**
	 * Returns assembled query string for requests to permlinks from the website.
	 * 
	 * @return Built query string.
	 */
	private static String assembleRequestQueryParameters() {
		// Assemble the following:
		// Time (Unix)
		// Time zone offset
		// Language
		// Best licensed mode
		ApplicationMode.Mode license = ApplicationMode.getInstance().getBestLicensedMode();
		// Milliseconds, not seconds.
		long unix_time = System.currentTimeMillis();
		// ZONE_OFFSET is the raw zone offset in milliseconds, without daylight saving; for example
		// UTC+1 gives 3600000.
		long tz_offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        String language = Locale.getDefault().getISO3Language();
        // Gives "?unix=<ms>&tz=<ms>&lang=<three-letter code, e.g. eng>&license=<mode>". This is
        // appended directly to the permlink URL.
        String result = "?unix=" + unix_time + "&tz=" + tz_offset + "&lang=" + language + "&license=" + license;
		return result;
	}

	/**
	 * Retrieves the phone number to offer for support, and inserts into the
	 * text of the supplied control.
	 * 
	 * @param option	Control to use for displaying.
	 */
	private void getPhoneNumber(final Option option) {
		// Retrieve the phone number URL
		SystemProperties props = SystemProperties.getInstance();
		// Runs on a background thread. A null response ends the lookup, and the option created
		// hidden stays hidden.
		String phone_number = Transactor.get(props.getPermlink("phone-number") + assembleRequestQueryParameters());
		if (phone_number == null) {
			return;
		}

		// Verify that we have a real phone number of some kind (it might be a log-in page or something
		// else, which we don't want to use)
		phone_number = phone_number.trim();
		// After trimming, the text must consist only of digits, hyphens and parentheses. Any other
		// response, such as an HTML page, leaves the option hidden for good.
		if (!phone_number.matches("^[\\d-\\(\\)]+$")) {
			return;
		}

		// Build the link text
		final String new_text = TextFactory.getText("TroubleshootingAndSupportOptions.call_us", new Object[] { phone_number });

		// The action must be performed in the UI thread since it involves GUI objects
		if (_parent.isDisposed()) {
			return;
		}

		// SWT widgets may only be touched on the UI thread. asyncExec queues the update without
		// waiting for it.
		_parent.getDisplay().asyncExec(new Runnable() {
			public void run() {
				option.getLink().setText(new_text);
				setOptionVisibility(option, true);
			}
		});
	}

	/**
	 * Asks the website for the URL behind the permlink. The option is only shown
	 * if the response is a URL.
	 * 
	 * @param option			Control to use for displaying.
	 * @param text				Text to display.
	 * @param permalink_key		Permlink key of the website.
	 */
	private void goToWebsite(final Option option, final String text, String permalink_key) {
		// Retrieve the permlink URL
		SystemProperties props = SystemProperties.getInstance();
		String response_body = Transactor.get(props.getPermlink(permalink_key) + assembleRequestQueryParameters());
		if (response_body == null) {
			return;
		}

		// The response should be a URL; anything else (such as a fallback page) is ignored.
		String response = response_body.trim();
		// matches() tests the whole string, so it must start with "http" or "https" and have at
		// least one more character. Anything else leaves the option hidden.
		if (!response.matches("https?.+")) {
			return;
		}

		// Built on the background thread, but only attached to the widgets inside the asyncExec
		// runnable below.
		final SelectionListener listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					final IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().createBrowser(null);
					// Opens the URL the site returned, not the permlink. A malformed URL is
					// reported through the IOException branch, since MalformedURLException is an
					// IOException.
					browser.openURL(new URL(response));
				}
				catch (IOException e) {
					Debug.log.out("Can't open browser", e);
				}
				catch (PartInitException e) {
					Debug.log.out("Can't launch browser", e);
				}

			}
		};

		// Configure the link
		if (_parent.isDisposed()) {
			return;
		}

		_parent.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// Set the text
				option.getLink().setText(text);

				// Add a selection listener so clicking the link visits the website
				option.addSelectionListener(listener);

				// Make the option visible
				setOptionVisibility(option, true);
			}
		});
	}

	/**
	 * An option is fully-configured link, which may or may not be visible, initially.
	 */
	public class Option {

		/**
		 * If the icon or link is clicked, the supplied listener should run.
		 * 
		 * @param listener	Listener to invoke.
		 */
		public void addSelectionListener(SelectionListener listener) {
			_link.addSelectionListener(listener);
			// The label is not a selectable widget, so a mouse release stands in for selection.
			// This fires for any mouse button.
			_label.addMouseListener(new MouseListener() {

				@Override
				public void mouseUp(MouseEvent e) {
					// A label click reuses the link's listener with a null event. The listeners
					// added in this class do not read the event.
					listener.widgetSelected(null);
				}

				@Override
				public void mouseDown(MouseEvent e) {
					// Ignore
				}

				@Override
				public void mouseDoubleClick(MouseEvent e) {
					// Ignore
				}
				
			});
		}

		public Link getLink() {
			return _link;
		}

		public Label getLabel() {
			return _label;
		}

		private Composite _composite;
		private Label _label;
		private Link _link;

	}

	/**
	 * Creates a single option. The details containing the icon and link are stored,
	 * but the option is not made visible just yet, so that the latter steps can
	 * make each one visible or not, without causing an ugly flicker effect when the
	 * whole dialog is first realized, and the controls displayed and then later re-arranged
	 * based on visibility.
	 */
	public Option createOption(Image img) {
		Option result = new Option();

		// Create composite
		result._composite = new Composite(_parent, SWT.NONE);
		result._composite.setLayout(new GridLayout(1, false));
		result._composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		// Create label
		result._label = new Label(result._composite, SWT.CENTER);
		result._label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		result._label.setImage(img);

		// Create wrapping link, sized to appear good on smallest-size dialogs
		result._link = new Link(result._composite, SWT.CENTER | SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, false, false, 1, 1);
		// The fixed width forces long link text to wrap; the height reserves room for the wrapped
		// lines.
		gd.widthHint = 150;
		gd.heightHint = 75;
		result._link.setLayoutData(gd);

		// Add option to list
		_options.add(result);
		return result;
	}

	/**
	 * Sets visibility of the option, and reformats columns/widths to accommodate
	 * all controls that are visible.
	 * 
	 * @param option		Previously-created option.
	 * @param visible		Whether is this option should now be visible.
	 */
	public void setOptionVisibility(Option option, boolean visible) {
		// Make sure we got an option that was intended to be a child of the parent:
		if (option._composite.getParent() != _parent) {
			throw new IllegalArgumentException();
		}

		// Set visibility for top composite - hidden options are also excluded from the layout:
		((GridData) option._composite.getLayoutData()).exclude = ! visible;
		option._composite.setVisible(visible);

		// Count how many controls are visible now:
		int num_visible = 0;
		for (Option each : _options) {
			if (each._composite.getVisible()) {
				num_visible++;
			}
		}

		// Make the entire options group visible only if there are some controls visible
		getControl().setVisible(num_visible > 0);

		// Lay out controls ... set number of columns to expand and fill the available space
		((GridLayout) _parent.getLayout()).numColumns = num_visible;
		// Lays out the group and then each ancestor in turn, so a change in column count or
		// exclusion also resizes the enclosing dialog. The loop stops at the first composite whose
		// getParent() is null, and that composite is not laid out itself.
		for (Composite c = _parent; c.getParent() != null; c = c.getParent()) {
			c.layout();
		}

	}

	/**
	 * Parent widget for all options.
	 */
	private Group _parent = null;

	/**
	 * The set of options (created links).
	 */
	private List<Option> _options = new ArrayList<Option>();

}
