/*
 * Builds a table viewer with one row per transaction of the input test cases.
 * TransactionContentProvider flattens the input into rows. The default column shows each
 * transaction's full URL. The dynamic-columns flag is passed unchanged to the table viewer.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.swt.PropertyColumn;

import org.eclipse.swt.widgets.Composite;

/** Factory for tables listing every transaction of the input test cases, one row each. */
public class FlatUrlViewerFactory extends UrlViewerFactory
{
	/**
	 * @param dynamic_columns whether columns may be shown and hidden after the viewer is built
	 */
	public FlatUrlViewerFactory(boolean dynamic_columns)
	{
		// The id "Flat" is also the text key for the display name.
		super(TextFactory.getText(DEFAULT_VIEWER_ID), DEFAULT_IMAGE_NAME, DEFAULT_VIEWER_ID);
		_dynamic_columns = dynamic_columns;
	}

	@Override
	protected SimpleUrlViewer constructViewer(Composite parent, int style)
	{
		// The flag given to the constructor reaches each viewer built.
		return new FlatUrlViewer(parent, style, _dynamic_columns);
	}

	@Override
	protected ColumnConfig createDefaultColumn()
	{
		return new URLColumn();
	}

	static class FlatUrlViewer extends AbstractTableUrlViewer
	{
		FlatUrlViewer(Composite parent, int style, boolean dynamic_columns)
		{
			super(parent, style, dynamic_columns);
			// Set after the base constructor returns; _viewer comes from AbstractTableUrlViewer.
			_viewer.setContentProvider(new TransactionContentProvider());
		}
	}

	static class URLColumn extends PropertyColumn<String>
	{
		URLColumn()
		{
			super(TextFactory.getText("URL"), String.class, "URL");
			// Starts 300 pixels wide.
			setWidth(300);
		}

		@Override
		protected String getProperty(Object element)
		{
			if (element instanceof HttpTransaction)
			{
				HttpTransaction txn = (HttpTransaction)element;
				// The secure flag picks the scheme, so the same request shows as an http or https
				// URL.
				return txn.getRequest().getFullURL(txn.isSecure());
			}
			// Any other element shows its string value; a null element shows "null" instead of
			// throwing.
			return String.valueOf(element);
		}
	}

	private final boolean _dynamic_columns;

	public static final String DEFAULT_IMAGE_NAME = "tree_flat.gif";
	public static final String DEFAULT_VIEWER_ID = "Flat";
}
