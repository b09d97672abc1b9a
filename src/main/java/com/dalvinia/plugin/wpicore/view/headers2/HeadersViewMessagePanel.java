/*
 * One half of the headers view: a titled field viewer in the headers namespace. setSelection first
 * checks whether the response side has anything to show, then passes page or transaction
 * selections to the viewer. Read-only mode and clearing go straight to the viewer.
 */
package com.dalvinia.plugin.wpicore.view.headers2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.plugin.wpicore.view.fields2.FieldViewer;
import com.dalvinia.plugin.wpicore.view.fields2.FieldViewerContext;
import com.dalvinia.plugin.wpicore.view.fields2.FieldViewerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.services.IServiceLocator;

/**
 * One side of the headers view: a title (request or response) over a {@link FieldViewer} showing
 * the headers of the selected transaction or page.
 */
class HeadersViewMessagePanel extends Composite
{
	HeadersViewMessagePanel(Composite parent, FieldViewerContext settings, IServiceLocator site, boolean request)
	{
		super(parent, SWT.NONE);
		_request = request;
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		Label title = new Label(this, SWT.NONE);
		title.setText(TextFactory.getText(request ? "HeadersView.request" : "HeadersView.response"));
		_viewer = new FieldViewer(this, settings, site, FieldViewerFactory.NAMESPACE_HEADERS_VIEW);
		// Zero margins plus fill-and-grab layout data let the viewer take all the space below the
		// title.
		_viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/** Shows the headers of a page, transaction or error selection. */
	void setSelection(Object selection)
	{
		// A transaction that got no answer (not fetched, or cut off) has no response headers.
		if (!_request && !hasResponse(selection))
		{
			// Clearing keeps the headers of an earlier selection from staying on screen.
			_viewer.clear();
			return;
		}
		// Page selections are tested first; anything that is neither a page nor a transaction
		// selection leaves the viewer as it was.
		if (selection instanceof WebPageSelection)
			_viewer.show((WebPageSelection)selection);
		else if (selection instanceof iTransactionSelection)
			_viewer.show((iTransactionSelection)selection);
	}

	private static boolean hasResponse(Object selection)
	{
		HttpTransaction txn = null;
		if (selection instanceof WebPageSelection)
			txn = ((WebPageSelection)selection).getWebPage().getPageTransaction();
		else if (selection instanceof PlaybackErrorSelection)
			txn = ((PlaybackErrorSelection)selection).getErrorTransaction();
		else if (selection instanceof iTransactionSelection)
			txn = ((iTransactionSelection)selection).getTransaction();
		// Only a transaction that exists but has no response counts as missing one. No
		// transaction, or an unknown selection type, counts as having one; for example, a page
		// with no page transaction still goes to the viewer.
		return txn == null || txn.getResponse() != null;
	}

	void setReadOnly(boolean readonly)
	{
		_viewer.setReadOnly(readonly);
	}

	void clearSelection()
	{
		_viewer.clear();
	}

	private final FieldViewer _viewer;
	private final boolean _request;
}
