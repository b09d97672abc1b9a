/*
 * Builds OrderedUrlTree viewers. It holds three display options: hiding lonely transactions,
 * showing "can" transactions, and showing pending ones. Each option is copied onto every new
 * viewer, and a setter applies it at once to the current viewer. Column mode is on when any column
 * has been configured.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ColumnConfig;

import org.eclipse.swt.widgets.Composite;

/** Factory for {@link OrderedUrlTree}s, which show test cases in recorded order: pages, then URLs. */
public class OrderedUrlTreeFactory extends AbstractTreeUrlViewerFactory
{
	public OrderedUrlTreeFactory()
	{
		// "RecordedOrder" is both the viewer id and the text key of its name.
		super(TextFactory.getText(DEFAULT_VIEWER_ID), DEFAULT_IMAGE_NAME, DEFAULT_VIEWER_ID);
	}

	@Override
	protected OrderedUrlTree constructViewer(Composite parent, int style)
	{
		// Any configured column switches the tree to column mode.
		OrderedUrlTree viewer = new OrderedUrlTree(parent, style, !_columns.isEmpty());
		// The three options are copied before the viewer is returned, so it shows them from its
		// first input on.
		viewer.setHideLonelyTransactions(_hide_lonely_transactions);
		viewer.setShowCanTransactions(_show_can_transactions);
		viewer.setShowPendingTransactions(_show_pending_transactions);
		return viewer;
	}

	@Override
	protected ColumnConfig createDefaultColumn()
	{
		// Used when no column is configured: each row shows the test case element's title.
		return new TestcaseElementTitleColumn();
	}

	/**
	 * Each setter below stores the option for future viewers and applies it to the current viewer,
	 * if one exists.
	 */
	public void setHideLonelyTransactions(boolean hide)
	{
		_hide_lonely_transactions = hide;
		// Without a current viewer, the value is only stored for the next constructViewer.
		if (_viewer != null)
			((OrderedUrlTree)_viewer).setHideLonelyTransactions(hide);
	}

	public boolean getHideLonelyTransactions()
	{
		return _hide_lonely_transactions;
	}

	public void setShowCanTransactions(boolean showcan)
	{
		_show_can_transactions = showcan;
		if (_viewer != null)
			((OrderedUrlTree)_viewer).setShowCanTransactions(showcan);
	}

	public void setShowPendingTransactions(boolean showpending)
	{
		_show_pending_transactions = showpending;
		if (_viewer != null)
			((OrderedUrlTree)_viewer).setShowPendingTransactions(showpending);
	}

	/**
	 * All three options start false.
	 */
	private boolean _hide_lonely_transactions;
	private boolean _show_can_transactions;
	private boolean _show_pending_transactions;

	public static final String DEFAULT_IMAGE_NAME = "tree_abbreviated.gif";
	public static final String DEFAULT_VIEWER_ID = "RecordedOrder";
}
