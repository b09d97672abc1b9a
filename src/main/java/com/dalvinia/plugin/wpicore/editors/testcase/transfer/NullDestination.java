/*
 * Destination that discards what it is given: storing and rollback do nothing, nothing is reported
 * as stored, and its child type is Object.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;

/**
 * Destination of a cut or delete: the elements are dropped.
 */
class NullDestination implements ElementDestination
{
	public void storeElements(iComposite[] elements)
	{
	}

	public void rollback()
	{
	}

	public boolean isSequentialViewRecommended()
	{
		return false;
	}

	public iComposite[] getStoredElements()
	{
		return null;
	}

	public Class<?> getChildType()
	{
		return Object.class;
	}
}
