package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Enum of "incoming" types that can be copied into the active editor
 * 
 */
enum CopySourceFactory
{
	/**
	 * Declaration order matters: getBestFactory returns the first matching constant, so web pages
	 * are preferred over transactions.
	 */
	WEBPAGE_SOURCE(WebPage.class, TestcaseElementCopyManager.WEB_PAGE_TRANSFER)
	{

		@Override
		public ElementSource convertToSource(Object data)
		{
			// The data must be a WebPage array, or the cast throws ClassCastException.
			return new WebPageSource( (WebPage[]) data, true);
		}
	},
	TRANSACTION_SOURCE(HttpTransaction.class, TestcaseElementCopyManager.TRANSACTION_TRANSFER)
	{

		@Override
		public ElementSource convertToSource(Object data)
		{
			return new TransactionSource( 
						(HttpTransaction[]) data, true);
		}

	};

	private final Class<?> _incoming_type;
	private final Transfer _clipboard_transfer;
	
	CopySourceFactory(Class<?> type, Transfer transfer)
	{
		_incoming_type = type;
		_clipboard_transfer = transfer;
	}

	/**
	 * Implement this method to convert the clipboard object to the appropriate
	 * ElementSource type
	 */
	abstract public ElementSource convertToSource(Object data);
	
	public Class<?> getElementType()
	{
		return _incoming_type;
	}
	
	public ElementSource getSource(Clipboard clipboard)
	{
		// The clipboard contents are passed straight to convertToSource, which casts them to this
		// factory's array type.
		return convertToSource(clipboard.getContents(_clipboard_transfer));
	}

	public boolean isValidFor(TransferData data)
	{
		return _clipboard_transfer.isSupportedType(data);
	}
	
	public Transfer getTransfer()
	{
		return _clipboard_transfer;
	}
	
	public boolean isValidForAny(TransferData... data)
	{
		for (TransferData td : data)
		{
			if (isValidFor(td))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns null when no factory supports any of the given types.
	 */
	public static CopySourceFactory getBestFactory(TransferData... datatypes)
	{
		for (CopySourceFactory factory : values())
		{
			if (factory.isValidForAny(datatypes))
				return factory;
		}
		return null;
	}
	
	/**
	 * This should always be used when available -- the assumption is that if
	 * the data object is not compatible with the transfer then it is not valid.
	 * 
	 */
	public static CopySourceFactory getBestFactory(TransferData datatype, Object data)
	{
		// The data must be non-null and an array. Its component type, for example HttpTransaction
		// for an HttpTransaction[], is what gets matched.
		Class<?> elementtype = data.getClass().getComponentType();
		if (elementtype == null)
			return null;
		for (CopySourceFactory factory : values())
		{
			// The transfer type and the element type must both fit. A subclass element type also
			// passes, through isAssignableFrom.
			if (factory._clipboard_transfer.isSupportedType(datatype) &&
					factory._incoming_type.isAssignableFrom(elementtype))
			{
				return factory;
			}
		}
		return null;
	}
	
}
