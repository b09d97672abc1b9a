/*
 * Contract used by ConvertedDestination: convert maps an array of elements from one level to
 * another, getChildType names the input type and getTargetType the output type.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;

/**
 * Turns elements of one level of the testcase (pages, transactions) into elements of another.
 */
interface ElementHeirarchyConverter
{
	iComposite[] convert(iComposite[] elements);

	/** The type of the incoming elements. */
	Class<?> getChildType();

	/** The type of the converted elements. */
	Class<?> getTargetType();
}
