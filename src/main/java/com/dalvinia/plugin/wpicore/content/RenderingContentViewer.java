/*
 * Renders the selected HTML response in an SWT Browser after rewriting the src and href values of
 * resource tags into base64 data URLs built from recorded responses. createContent builds the
 * browser, or a label when none can be made, and blocks every navigation except about:blank and
 * data: pages. showContent and clearViewer store the selection and call render, which does nothing
 * while no live browser exists. render must hand the selection and the hidden-resources flag to
 * _intercept before inlining, because toDataUrl looks every resource up through that intercept.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.util.ByteArrayBuffer;

import java.net.URI;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Shows an HTML response as a rendered page in an embedded browser. The images, style sheets,
 * scripts and frames the page names are taken from the recording (found by
 * InstanceContentRequestIntercept) and put into the page; nothing is fetched from the network, and
 * links are not followed.
 */
public class RenderingContentViewer extends TypedContentViewer
{
	/**
	 * _view is stored before the Browser is made so render can read the show-hidden-resources
	 * action. If the Browser constructor throws SWTError, the label is returned and _browser stays
	 * null, so every later render returns at once.
	 */
	@Override
	protected Control createContent(Composite parent, IContentView view)
	{
		_view = view;
		try
		{
			_browser = new Browser(parent, SWT.NONE);
		}
		catch (SWTError e)
		{
			Debug.log.out("RenderingContentViewer - no embedded browser available", e);
			Label label = new Label(parent, SWT.CENTER | SWT.WRAP);
			label.setText(TextFactory.getText("RenderingContentView.no_browser"));
			return label;
		}
		_browser.addLocationListener(new LocationAdapter()
		{
			@Override
			public void changing(LocationEvent event)
			{
				// Only the page given with setText (about:blank) and its inlined frames (data:) are
				// shown; following a link would reach the live site or a file. WebKitGTK reports
				// the page's own navigations as not top, so the frame kind is not asked.
				if (!"about:blank".equals(event.location) && !event.location.startsWith("data:"))
				{
					event.doit = false;
				}
			}
		});
		// Clearing the field on dispose means later showContent or clearViewer calls skip the
		// widget; render also checks isDisposed for the time before the listener runs.
		_browser.addDisposeListener(e -> _browser = null);
		// Shows a selection that was handed over before the control existed.
		render();
		return _browser;
	}

	/** Made when its tab is chosen, after the selection was given: shows it (or the message) at once. */
	@Override
	public Control createControl(Composite parent, IContentView view)
	{
		Control control = super.createControl(parent, view);
		// Enabled only when a selection is held and it passes isViewable.
		setEnabled(_selection != null && isViewable(_selection));
		return control;
	}

	@Override
	public boolean createOnSelect()
	{
		return true;
	}

	@Override
	public String getDisabledMessage()
	{
		return TextFactory.getText("RenderingContentView.disabled");
	}

	@Override
	public boolean isPreferred(iTransactionSelection selection)
	{
		return false;
	}

	@Override
	public boolean isViewable(iTransactionSelection selection)
	{
		// _show_response is not set in this class. A missing request or response rules the
		// selection out before the header is read.
		if (!_show_response || selection.getResponse() == null || selection.getRequest() == null)
		{
			return false;
		}
		String type = selection.getResponse().getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
		// Matches the content type case-insensitively anywhere in the value, so "text/html;
		// charset=UTF-8" and "application/xhtml+xml" both count.
		return type != null && type.toLowerCase().contains("html");
	}

	@Override
	public void showContent(iTransactionSelection selection)
	{
		_selection = selection;
		render();
	}

	@Override
	public void clearViewer()
	{
		_selection = null;
		render();
	}

	private void render()
	{
		if (_browser == null || _browser.isDisposed())
		{
			return;
		}
		// Reads the field once so the checks and the rendering below use the same selection.
		iTransactionSelection selection = _selection;
		if (selection == null || !isViewable(selection))
		{
			// Empty text blanks the page when nothing is selected or the response is not HTML.
			_browser.setText("");
			return;
		}
		_intercept.setSelection(selection);
		// The flag is true only when the view, its action and the checked state are all present.
		_intercept.setShowHiddenResources(_view != null && _view.getShowHiddenResourcesAction() != null
			&& _view.getShowHiddenResourcesAction().isChecked());
		String html = HttpMessageFilters.CONTENT.captureText(selection.getResponse());
		// Relative resource URLs in the page are resolved against this full request URL.
		String base = selection.getRequest().getFullURL(selection.getTransaction().isSecure());
		// A response whose body captures as null shows an empty page.
		_browser.setText(html == null ? "" : inlineResources(html, base));
	}

	/**
	 * Replaces the resource URLs of img, script, link, input, embed, frame and iframe tags with
	 * data URLs of the recorded content. A resource not in the recording gets an empty data URL.
	 */
	String inlineResources(String html, String base)
	{
		// Each tag found by TAG is scanned with RESOURCE_ATTRIBUTE. Every src or href in it is
		// rewritten, and the tag is copied back whole. Text between tags is kept by
		// appendReplacement and appendTail.
		Matcher tags = TAG.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
		while (tags.find())
		{
			Matcher attrs = RESOURCE_ATTRIBUTE.matcher(tags.group());
			StringBuffer tag = new StringBuffer();
			while (attrs.find())
			{
				String value = attrs.group(3);
				// Values that are already data URLs are kept, so inlined frame pages are not
				// rewritten twice.
				String inlined = value.startsWith("data:") ? value : toDataUrl(base, value);
				// Rebuilds the attribute as name, "=", the original quote (or none), the new value
				// and the quote again, so spaces around "=" are dropped. quoteReplacement stops
				// "$" and "\" in the value from being read as group references.
				attrs.appendReplacement(tag, Matcher.quoteReplacement(attrs.group(1) + "=" + attrs.group(2) + inlined + attrs.group(2)));
			}
			attrs.appendTail(tag);
			tags.appendReplacement(sb, Matcher.quoteReplacement(tag.toString()));
		}
		tags.appendTail(sb);
		return sb.toString();
	}

	private String toDataUrl(String base, String value)
	{
		try
		{
			String url = URI.create(base).resolve(value.trim().replace(" ", "%20")).toString();
			ContentRequestInterceptMatch match = _intercept.findTransaction(new UrlParser(url), null);
			HttpResponse response = match == null ? null : match.getResponse();
			ByteArrayBuffer content = response == null ? null : HttpMessageFilters.CONTENT.capture(response);
			if (content != null)
			{
				String type = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
				// Copies only the first getDataLength bytes of the array that peekByteArray
				// returns.
				byte[] bytes = Arrays.copyOf(content.peekByteArray(), content.getDataLength());
				// Spaces are removed from the type, so "text/css; charset=utf-8" gives
				// "data:text/css;charset=utf-8;base64,…". A missing type gives "data:;base64,…".
				return "data:" + (type == null ? "" : type.replace(" ", "")) + ";base64," + Base64.getEncoder().encodeToString(bytes);
			}
		}
		catch (IllegalArgumentException e)
		{
			// Not a URL this page could load from the recording.
		}
		// An empty data URL for anything not found or not parsable, so the browser never tries to
		// fetch the original location.
		return "data:,";
	}

	/**
	 * Matches from the tag name up to the first ">", so a ">" inside an attribute value ends the
	 * match early.
	 */
	private static final Pattern TAG = Pattern.compile("<(img|script|link|input|embed|frame|iframe)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 2 is the opening quote or nothing. When a quote precedes the value, the lookbehind
	 * allows a lazy match up to the same quote (\2), which may span lines under DOTALL. Otherwise
	 * the value is a run without spaces, quotes or ">".
	 */
	private static final Pattern RESOURCE_ATTRIBUTE = Pattern.compile("\\b(src|href)\\s*=\\s*([\"']?)((?<=[\"']).*?|[^\\s\"'>]+)\\2", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Shared by render, which configures it, and toDataUrl, which queries it.
	 */
	final InstanceContentRequestIntercept _intercept = new InstanceContentRequestIntercept();
	private IContentView _view;
	private Browser _browser;
	private iTransactionSelection _selection;
}
