/*
 * Inserts a batch of elements into a filtered container, either after its last element or right
 * before or after a marker element, and can undo that insertion. storeElements asks
 * getStartingIndex for the first slot, stores the elements at consecutive indices and keeps the
 * array; rollback removes them in reverse order and clears it. Each storeElements must be followed
 * by rollback before another store, or it throws IllegalStateException.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;
import com.webperfcenter.model.iFilteredComposite;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Element destination that stores elements into a container, either at the end
 * or next to a marker element.
 */
class CompositeDestination
	implements ElementDestination
{

	protected final iFilteredComposite _container;
	private final iComposite _marker;
	protected final boolean _after_marker;
	private int _index;
	private iComposite[] _stored;
	private final Class<?> _child_type;
	
	public CompositeDestination(iFilteredComposite container, Class<?> childtype, iComposite marker, boolean aftermarker)
	{
		_container = container;
		_child_type = childtype;
		_marker = marker;
		_after_marker = aftermarker;
	}
	
	public CompositeDestination(iFilteredComposite container, Class<?> childtype)
	{
		this(container, childtype, null, false);
	}

	/**
	 * Picks the first insertion slot. Example: with elements [a, m, b] and marker m, the result is
	 * 1 (before m), or 2 when _after_marker is set, so the batch lands between m and b. Marker
	 * lookup uses List.indexOf, so it matches by equals.
	 */
	protected int getStartingIndex()
	{
		List<? extends iComposite> elements = _container.getAllElements(false);
		int index;
		if (_marker != null)
		{
			index = elements.indexOf(_marker);
			if (index < 0)
				throw new NoSuchElementException("container does not container marker");
			if (_after_marker)
				++index;
		}
		else
		{
			// With no marker the batch is appended: three elements give index 3.
			index = elements.size();
		}
		return index;
	}
	
	@Override
	public void storeElements(iComposite[] txns)
	{
		if (_stored != null)
			throw new IllegalStateException();
		// The start index is computed at store time, not at construction, so it reflects the
		// container's contents when the store happens.
		_index = getStartingIndex();
		int i = _index;
		// The caller's array is kept as given; rollback and getStoredElements both use it.
		_stored = txns;
		for (iComposite txn : txns)
			_container.storeElement(i++, txn);
	}

	@Override
	public void rollback()
	{
		if (_stored == null)
			throw new IllegalStateException();
		// Removing last-first undoes the insertions in the opposite order to how they were made.
		for (int t = _stored.length - 1; t >= 0; --t)
		{
			_container.unstoreElement(_stored[t]);
		}
		// Clearing the array allows this destination to store again.
		_stored = null;
	}

	@Override
	public boolean isSequentialViewRecommended()
	{
		// Only a marker-positioned insertion recommends the sequential view.
		return _marker != null;
	}

	@Override
	public iComposite[] getStoredElements()
	{
		return _stored;
	}

	@Override
	public Class<?> getChildType()
	{
		return _child_type;
	}

}
