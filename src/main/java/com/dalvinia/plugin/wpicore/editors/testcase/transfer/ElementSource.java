package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;

/**
 * Where the elements of a structural change of a testcase come from (a move out of the testcase,
 * the clipboard, an import). Transactions are handed out wrapped in a CompositeWrapper.
 */
public interface ElementSource
{
	/**
	 * The elements to store; firsttime is false on redo, when the same elements must come back.
	 */
	iComposite[] getElements(boolean firsttime) throws CloneNotSupportedException;

	/** Undoes what getElements did to the source (puts moved elements back). */
	void restoreElements();

	/** The type of the elements (HttpTransaction or WebPage). */
	Class<?> getElementType();
}
