/*
 * Chooses and creates the field structure for a selection from the structure setting in the
 * current customization. It falls back to a default customization when none has been set. In the
 * headers view, each HTTP message in the selection is first replaced by its header set. The flat
 * structure reuses the full-hierarchy class and overrides only how a field is added, recursing
 * down to the leaves.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpMessageFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Makes the {@link FieldStructure} the current customization asks for: flat (every field of the
 * hierarchy as a row of its own), abbreviated hierarchy or full hierarchy.
 */
class FieldStructureFactory
{
	FieldStructureFactory(FieldViewerContext context)
	{
		_context = context;
	}

	void setCustomizations(FieldViewerCustomizeData customizations)
	{
		_customizations = customizations;
	}

	FieldStructure getFieldStructure(IStructuredSelection fields, HTTPTestCase testcase)
	{
		if (_context.isHeadersView())
			fields = headerSets(fields);
		// Without a set customization, a fresh default one decides the structure.
		FieldViewerCustomizeData customizations = _customizations != null ? _customizations : new FieldViewerCustomizeData();
		switch (customizations.getFieldData().getStructure())
		{
		case HIERARCHICAL:
			return new FullHierarchyFieldStructure(fields, testcase, customizations, _context);
		case SHORT_HIERARCHY:
			return new AbbreviatedHierarchyFieldStructure(fields, testcase, customizations, _context);
		// Any other structure value, flat included, gives the flat structure.
		default:
			return new FlatFieldStructure(fields, testcase, customizations, _context);
		}
	}

	/** The headers view has the header set of each message as its root. */
	private static IStructuredSelection headerSets(IStructuredSelection fields)
	{
		List<Object> roots = new ArrayList<Object>();
		for (Object field : fields.toList())
			roots.add(field instanceof HttpMessageFieldFacade ? ((HttpMessageFieldFacade)field).getHeaderSet() : field);
		return new StructuredSelection(roots);
	}

	/** Every field that holds no other fields is a root, without children. */
	private static class FlatFieldStructure extends FullHierarchyFieldStructure
	{
		FlatFieldStructure(IStructuredSelection selection, HTTPTestCase testcase, FieldViewerCustomizeData customizations,
				FieldViewerContext context)
		{
			super(selection, testcase, customizations, context);
		}

		@Override
		protected void addField(ArrayList<FieldElement> element_list, FieldFacade field)
		{
			if (field == null)
				return;
			// Name-value fields always count as leaves, even if they have children. A field with
			// no children, or with an empty list, becomes one element. Otherwise only its children
			// are visited, recursively. For example, a field holding three name-value fields
			// yields three rows and no row of its own.
			Collection<? extends FieldFacade> children = (field instanceof NameValueFieldFacade) ? null : field.getChildren();
			if (children == null || children.isEmpty())
			{
				element_list.add(new FieldElement(this, null, field));
				return;
			}
			for (FieldFacade child : children)
				addField(element_list, child);
		}
	}

	private final FieldViewerContext _context;
	private FieldViewerCustomizeData _customizations;
}
