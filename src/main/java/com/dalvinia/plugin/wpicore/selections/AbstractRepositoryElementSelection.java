/*
 * Base for selections that hold at most one element of a repository. Subclasses supply the element
 * through getElement, and isEmpty, size, the first element, the array, the list and the iterator
 * are all derived from that one call. A null element therefore reads as an empty selection, and a
 * non-null one as a selection of exactly one. Equality and hashing combine the repository with the
 * element and require identical runtime classes.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Base for selections of a single element within a repository.  The
 * specific kinds provide that element through {@link #getElement()}.
 */
public abstract class AbstractRepositoryElementSelection implements IRepositoryElementSelection, IStructuredSelection {

	//---------------------------------------------------------------//
	
	public final Repository _repository;
	/**
	 * The source is carried along and copied, but it takes no part in equals or hashCode.
	 */
	public final String _source;
	
	//---------------------------------------------------------------//

	public AbstractRepositoryElementSelection(Repository repo, String source) {
		_repository = repo;
		_source = source;
	}
	
	/**
	 * Copy constructor through which subclasses inherit the repository and source of another
	 * selection.
	 */
	public AbstractRepositoryElementSelection(AbstractRepositoryElementSelection copy) {
		_repository = copy._repository;
		_source = copy._source;
	}

	// - - - - - - - - -

	protected abstract Object getElement();
	
	// - - - - - - - - -
	
	@Override
	public Repository getRepository() {
		return _repository;
	}
	
	public String getSource() {
		return _source;
	}
	
	// - - - - - - - - - 
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelection#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return getElement() == null;
	}
	
	// - - - - - - - - - 
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredSelection#getFirstElement()
	 */
	@Override
	public Object getFirstElement() {
		return getElement();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredSelection#iterator()
	 */
	@Override
	public Iterator<?> iterator() {
		// Iteration goes through toList, so it yields zero or one element by the same null rule.
		return toList().iterator();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredSelection#size()
	 */
	@Override
	public int size() {
		return getElement() != null ? 1 : 0;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredSelection#toArray()
	 */
	@Override
	public Object[] toArray() {
		Object element = getElement();
		if (element == null) {
			return new Object[0];
		}
		return new Object[] { element };
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredSelection#toList()
	 */
	@Override
	public List<?> toList() {
		Object element = getElement();
		if (element == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(element);
	}
	
	// - - - - - - - - -
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Because exact classes are compared, two different selection subclasses that hold the
		// same element are never equal.
		if ((obj == null) || (obj.getClass() != this.getClass())) {
			return false;
		}
		AbstractRepositoryElementSelection that = (AbstractRepositoryElementSelection) obj;
		return Utils.equal(this._repository, that._repository) &&
				Utils.equal(this.getElement(), that.getElement());
	}
	
	@Override
	public int hashCode() {
		// Rotating the repository hash by three bits keeps equal element and repository hashes
		// from cancelling to zero under XOR.
		return Utils.lookupHash(getElement()) ^ Integer.rotateLeft(Utils.lookupHash(_repository), 3);
	}
}
