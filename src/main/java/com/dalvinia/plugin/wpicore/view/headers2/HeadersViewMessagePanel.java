package com.dalvinia.plugin.wpicore.view.headers2;

import com.webperfcenter.util.TextFactory;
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
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		Label title = new Label(this, SWT.NONE);
		title.setText(TextFactory.getText(request ? "HeadersView.request" : "HeadersView.response"));
		_viewer = new FieldViewer(this, settings, site, FieldViewerFactory.NAMESPACE_HEADERS_VIEW);
		_viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/** Shows the headers of a page, transaction or error selection. */
	void setSelection(Object selection)
	{
		if (selection instanceof WebPageSelection)
			_viewer.show((WebPageSelection)selection);
		else if (selection instanceof iTransactionSelection)
			_viewer.show((iTransactionSelection)selection);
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
}
