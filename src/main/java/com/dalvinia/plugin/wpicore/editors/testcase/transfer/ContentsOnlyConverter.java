/*
 * Flattens a list of elements by one level, collecting the direct children of each input element
 * in input order into a new array. Filtered composites contribute their getAllElements(false)
 * list, and other composites contribute their getChildren enumeration. Empty input, or inputs
 * without children, give an empty array. Both type arguments are required to be non-null by the
 * constructor.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;
import com.webperfcenter.model.iFilteredComposite;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Assert;

/**
 * Converts by taking the first layer of child elements from each element in the
 * elements list
 */
class ContentsOnlyConverter
	implements ElementHeirarchyConverter
{
	private final Class<? extends iComposite> _container_type;
	private final Class<?> _contained_type;
	
	public ContentsOnlyConverter(Class<? extends iComposite> containertype,
				Class<?> containedtype)
	{
		Assert.isNotNull(containertype);
		_container_type = containertype;
		Assert.isNotNull(containedtype);
		_contained_type = containedtype;
	}
	
	@Override
	public iComposite[] convert(iComposite[] elements)
	{
		List<iComposite> children = new ArrayList<iComposite>();
		for (iComposite element : elements)
		{
			// Filtered composites are read through getAllElements(false) instead of getChildren,
			// so their full element list is used.
			if (element instanceof iFilteredComposite)
			{
				children.addAll( ((iFilteredComposite) element).getAllElements(false) );
			}
			else
			{
				for (Enumeration<? extends iComposite> en = element.getChildren(); en.hasMoreElements();)
				{
					children.add(en.nextElement());
				}
			}
		}
		// Children keep the order of their parents, then their own order; duplicates are not
		// removed.
		return children.toArray(new iComposite[children.size()]);

	}

	@Override
	public Class<?> getChildType()
	{
		return _container_type;
	}

	@Override
	public Class<?> getTargetType()
	{
		return _contained_type;
	}

}
