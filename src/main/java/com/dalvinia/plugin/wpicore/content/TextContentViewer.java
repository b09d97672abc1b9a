/*
 * Shows the text body of an HTTP request or response for the current transaction selection in a
 * read-only source viewer. showContent records the selection; once createContent has built the
 * viewer, displayTransaction renders the message through ContentViewerFactory. A selection given
 * before the control exists is displayed when createContent runs. isPreferred and isViewable judge
 * a selection from its message and Content-Type. setZoom keeps one derived font, which is released
 * when it is replaced or when the text control is disposed.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TextContentViewer extends TypedContentViewer
{
	iTransactionSelection _active_selection;
	SourceViewer _text_viewer;
	Font _zoom_font;

	public TextContentViewer()
	{
	}

	@Override
	public Control createControl(Composite parent, IContentView view)
	{
		Control ctrl = super.createControl(parent, view);
		// The content is shown only if a selection arrived before the control was built; otherwise
		// the disabled-message panel stays on top.
		setEnabled(_active_selection != null);
		return ctrl;
	}

	protected synchronized Control createContent(Composite parent, IContentView view)
	{
		_text_viewer = ContentViewerFactory.createSourceViewer(parent, SWT.READ_ONLY
			| SWT.V_SCROLL | SWT.H_SCROLL);

		IBeautifyAction beautify = null;
		if (view != null)
		{
			beautify = view.getBeautifyAction();
		}
		if (beautify != null)
		{
			beautify.attachTo(_text_viewer);
		}

		Control c = _text_viewer.getControl();
		// After disposal, the null viewer makes setZoom, showContent and clearViewer skip the
		// display, and the zoom font owned here is released.
		c.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent evt)
			{
				_text_viewer = null;
				if (_zoom_font != null)
				{
					_zoom_font.dispose();
					_zoom_font = null;
				}
			}
		});
		if (_active_selection != null)
		{
			displayTransaction();
		}
		return c;
	}

	@Override
	public void setZoom(float zoom)
	{
		if (_text_viewer == null)
		{
			return;
		}

		Font basefont = _text_viewer.getControl().getParent().getFont();
		try
		{
			FontData[] basefontdata = basefont.getFontData();
			StyledText textwidget = _text_viewer.getTextWidget();
			Font currentfont = textwidget.getFont();
			Font owned = _zoom_font;
			try
			{
				FontData[] data = currentfont.getFontData();
				for (int i = 0; i < data.length; ++i)
				{
					// Each height is the parent's base height times zoom, rounded, so a 10pt base
					// at zoom 1.5 gives 15. The modulo reuses base entries when the current font
					// has more FontData than the base.
					data[i].setHeight(Math.round(basefontdata[i % basefontdata.length].getHeight()
						* zoom));
				}

				Font zoomed = new Font(textwidget.getDisplay(), data);
				try
				{
					textwidget.setFont(zoomed);
				}
				catch (RuntimeException e)
				{
					// If the widget rejects the font, the new font is freed and _zoom_font still
					// holds the old one, so the finally block leaves that one alone.
					zoomed.dispose();
					throw e;
				}
				_zoom_font = zoomed;
			}
			finally
			{
				// Only a font created by an earlier zoom is owned here; it is released once replaced.
				if (owned != null && owned != _zoom_font)
				{
					owned.dispose();
				}
			}
		}
		finally
		{
			// The base font belongs to the parent and is not released here.
		}
	}

	@Override
	public String getDisabledMessage()
	{
		return TextFactory.getText("TextContentView.disabled");
	}

	public boolean isPreferred(iTransactionSelection selection)
	{
		BaseMessage message = getMessage(selection);
		if (message == null)
		{
			return false;
		}
		String content_type =
			message.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
		if (content_type == null)
		{
			// A message without a Content-Type is treated as text.
			return true;
		}
		boolean is_text = false;
		// text and json match anywhere in the value, and the other three types match only as a
		// prefix. For example, "application/json; charset=utf-8" counts as text.
		if (content_type.indexOf("text") >= 0)
		{
			is_text = true;
		}
		else if (content_type.indexOf("json") >= 0)
		{
			is_text = true;
		}
		else if (content_type.startsWith("application/x-javascript"))
		{
			is_text = true;
		}
		else if (content_type.startsWith("application/x-www-form-urlencoded"))
		{
			is_text = true;
		}
		else if (content_type.startsWith("multipart/form-data"))
		{
			is_text = true;
		}
		return is_text;
	}

	public boolean isViewable(iTransactionSelection selection)
	{
		// Requires a request as well as the message, because displayTransaction passes the request
		// as the display context.
		return getMessage(selection) != null && getRequestContext(selection) != null;
	}

	public void showContent(iTransactionSelection selection)
	{
		_active_selection = selection;
		if (_text_viewer != null)
		{
			displayTransaction();
		}
	}

	private void displayTransaction()
	{
		if (_active_selection != null)
		{
			ContentViewerFactory.displayMessageIn(_text_viewer,
				HttpMessageFilters.CONTENT, getRequestContext(_active_selection),
				getMessage(_active_selection), false);
		}
	}

	private HttpRequest getRequestContext(iTransactionSelection selection)
	{
		// Falls back to the transaction's request when the selection has none of its own; the
		// result is null if neither exists.
		HttpRequest request = selection.getRequest();
		if (request == null)
		{
			HttpTransaction txn = selection.getTransaction();
			if (txn != null)
			{
				request = txn.getRequest();
			}
		}
		return request;
	}

	@Override
	public boolean createOnSelect()
	{
		return true;
	}

	public synchronized void clearViewer()
	{
		if (_text_viewer != null)
		{
			// Clearing runs on the UI thread under the same lock; the viewer is checked again
			// because it may be disposed before the runnable runs. A selection shown in between is
			// kept.
			_active_selection = null;
			_text_viewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run()
				{
					synchronized (TextContentViewer.this)
					{
						if (_text_viewer != null && _active_selection == null)
						{
							ContentViewerFactory.clearContent(_text_viewer);
						}
					}
				}
			});
		}
		else
		{
			// With no viewer there is nothing on screen to clear, so only the stored selection is
			// dropped.
			_active_selection = null;
		}
	}
}
