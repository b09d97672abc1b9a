package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredSelection;

public class AbbreviatedHierarchyFieldStructure extends FullHierarchyFieldStructure {

	/**
	 * Runs after the superclass constructor returns, so it reads the _customizations that
	 * constructor already assigned.
	 */
	private FieldType[] _types = _customizations.getFieldData().getTypes();

	/**
	 * Constructor
	 * @param selection
	 * @param testcase
	 */
	public AbbreviatedHierarchyFieldStructure(IStructuredSelection selection, HTTPTestCase testcase, FieldViewerCustomizeData customizations, FieldViewerContext context) {
		super(selection, testcase, customizations, context);
	}

	/**
	 * If the field is of one of the fields we want to display, then
	 * add it and don't look any further down the hierarchy path.
	 */
	@Override
	protected void addField(ArrayList<FieldElement> element_list, FieldFacade field) {
		if (isFieldType(field, _types)) {
			createChild(element_list, field);
		}
		else {
			// Remembers the size so we can tell afterwards whether any descendant was added.
			int list_size = element_list.size();
			Collection<? extends FieldFacade> children = field.getChildren();
			if (children != null) {
				for(FieldFacade child : children) {
					addField(element_list, child);
				}
			}
			//If the list size hasn't changed and the field is a message body, create the child anyway
			//This is in case the field is deeper, eg. parsing a multipart request gives us a hierarchy
			//of request -> multipart -> multipart data -> message body
			if ((element_list.size() == list_size) && (field.isType(FieldType.MessageBody))) {
				createChild(element_list, field);
			}
		}
	}

	/**
	 * The element gets no parent element, so it sits at the top level of element_list. Its subtree
	 * is built before it is appended.
	 */
	private void createChild(ArrayList<FieldElement> element_list, FieldFacade field) {
		FieldElement element = new FieldElement(this, null, field);
		addChildren(element);
		element_list.add(element);
	}

	/**
	 * An empty types array returns false, so every field falls through to the recursive search.
	 */
	private boolean isFieldType(FieldFacade field, FieldType[] types) {
		for(FieldType type : types) {
			if (field.isType(type)) {
				return true;
			}
		}
		return false;
	}

}
