/*
 * Decorator that runs incoming elements through a converter and hands the result to the wrapped
 * destination; every other call is passed on unchanged. getChildType reports the converter's input
 * type, so callers matching on child type see what they may hand in, not what ends up stored.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;

/**
 * A destination taking elements of another level, converted before they are stored in the wrapped
 * destination.
 */
class ConvertedDestination implements ElementDestination
{
	ConvertedDestination(ElementDestination destination, ElementHeirarchyConverter converter)
	{
		_destination = destination;
		_converter = converter;
	}

	public void storeElements(iComposite[] elements)
	{
		_destination.storeElements(_converter.convert(elements));
	}

	public void rollback()
	{
		_destination.rollback();
	}

	public boolean isSequentialViewRecommended()
	{
		return _destination.isSequentialViewRecommended();
	}

	public iComposite[] getStoredElements()
	{
		// These are the converted elements as stored, not the ones passed to storeElements.
		return _destination.getStoredElements();
	}

	public Class<?> getChildType()
	{
		return _converter.getChildType();
	}

	private final ElementDestination _destination;
	private final ElementHeirarchyConverter _converter;
}
