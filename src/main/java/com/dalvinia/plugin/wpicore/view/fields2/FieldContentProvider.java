package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.Debug;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider
 */
public class FieldContentProvider implements ITreeContentProvider {
	
	/**
	 * Initialize the provider. We have no initialization work to do. Simply
	 * return.
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
	
	@Override
	public void dispose() {
	}

	/**
	 * Return the root elements. The root elements are stored in the input
	 * structure. Simply return those.
	 */
	@Override
	public Object[] getElements(Object input) {
		if (input instanceof FieldStructure) {
			FieldStructure structure = (FieldStructure) input;
			return structure.getRoots();
		}
		else {
			// An unexpected input is logged and shown as an empty tree rather than failing. input
			// itself must not be null, because getClass is called on it.
			Debug.log.out("FieldContentProvider.getElements() - Unexpected input of type " + input.getClass().getSimpleName());
			return new Object[0];
		}
	}

	/**
	 * Return the children of the specified parent
	 */
	@Override
	public Object[] getChildren(Object parent) {
		// The viewer can ask for the children of the input itself, so the structure answers with
		// its roots just as getElements does.
		if (parent instanceof FieldStructure) {
			//The root element is always a field structure object.
			//When asked for its children, return the roots.
			FieldStructure structure = (FieldStructure) parent;
			return structure.getRoots();
		}
		else if (parent instanceof FieldElement) {
			FieldElement element = (FieldElement) parent;
			return element.getChildren();
		}
		else {
			Debug.log.out("FieldContentProvider.getChildren() - Unexpected parent of type " + parent.getClass().getSimpleName());
			return new Object[0];
		}
	}

	/**
	 * Return the parent of the specified element
	 */
	@Override
	public Object getParent(Object element) {
		// Elements built with a null parent report null, which marks them as top level to the
		// viewer.
		if (element instanceof FieldElement) {
			FieldElement child = (FieldElement) element;
			return child.getParent();
		}
		else {
			Debug.log.out("FieldContentProvider.getParent() - Unexpected element of type " + element.getClass().getSimpleName());
			return null;
		}
	}

	/**
	 * Return whether the element has children
	 */
	@Override
	public boolean hasChildren(Object element) { 
		// Only structural children count. Non-structural children are never reported by this
		// provider.
		if (element instanceof FieldElement) {
			FieldElement child = (FieldElement) element;
			return child.hasChildren();
		}
		else {
			Debug.log.out("FieldContentProvider.hasChildren() - Unexpected element of type " + element.getClass().getSimpleName());
			return false;
		}
	}
	
}
