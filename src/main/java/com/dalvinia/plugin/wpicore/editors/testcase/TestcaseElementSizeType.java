/*
 * Enumerates three size measures. Each constant carries a column property name and a text key for
 * its heading, and getValue extracts that constant's measure from element statistics.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.PendingTransactionElement;

/**
 * The sizes the testcase editor can show per element: bytes sent, received, or both. Each names the
 * column property showing it.
 */
enum TestcaseElementSizeType
{
	SEND("Size-Sent", "Size_Sent"), RECEIVE("Size-Received", "Size_Received"), TOTAL("Size", "Size");

	TestcaseElementSizeType(String property_name, String heading_key)
	{
		_property_name = property_name;
		_heading_key = heading_key;
	}

	String getColumnHeading()
	{
		return TextFactory.getText(_heading_key);
	}

	long getValue(TestcaseElementFacade.ElementStatistics stats)
	{
		switch (this)
		{
			case SEND:
				return stats.getSendSize();
			case RECEIVE:
				return stats.getReceiveSize();
			default:
				// TOTAL reaches the default branch and adds both directions. For example, 400
				// bytes sent and 2600 received give 3000.
				return stats.getSendSize() + stats.getReceiveSize();
		}
	}

	/** A transaction still in progress has no sizes yet. */
	long getValue(PendingTransactionElement pending)
	{
		// Returns 0 for every constant, so a pending row shows zero in all three size columns.
		return 0;
	}

	final String _property_name;
	private final String _heading_key;
}
