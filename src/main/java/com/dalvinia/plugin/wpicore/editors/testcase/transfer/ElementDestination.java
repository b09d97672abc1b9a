/*
 * Contract for where structural changes store elements. storeElements puts elements in, rollback
 * undoes that one store, and getStoredElements reports what went in. DestinationFactory compares
 * getChildType with the incoming type to choose among places.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;

/**
 * Where the elements of a structural change of a testcase go. One store can be rolled back.
 */
public interface ElementDestination
{
	void storeElements(iComposite[] elements);

	void rollback();

	/** True when the place only makes sense in the recorded-order view. */
	boolean isSequentialViewRecommended();

	/** What the last store put in, or null. */
	iComposite[] getStoredElements();

	/** The type of the elements this destination takes. */
	Class<?> getChildType();
}
