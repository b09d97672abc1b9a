/*
 * Editor input base that is its own persistable element and adapts only to types it already
 * implements. Equality and hash come from the runtime class and the string id alone.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * Old-style editor input, identified by the string {@link #id} and restorable from the memento it
 * was created from. Subclasses fill in the id and the state.
 */
public abstract class WPInput implements IEditorInput, IPersistableElement
{
	/** Made from the element and its repository; the subclass derives the id from them. */
	protected WPInput(Object element, Object repository)
	{
	}

	/** Kept so the subclass can read its state from it. */
	protected WPInput(IMemento memento)
	{
		// Kept for subclasses to read their state from.
		_memento = memento;
	}

	public ImageDescriptor getImageDescriptor()
	{
		// Every subclass shows the same icon unless it overrides this.
		return WPImageCache.getInstance().getImageDescriptor("testcase.gif");
	}

	public IPersistableElement getPersistable()
	{
		return this;
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter)
	{
		// Asking for IEditorInput returns this input, while an unrelated type such as String gives
		// null.
		if (adapter.isInstance(this))
			return this;
		return null;
	}

	@Override
	public boolean equals(Object other)
	{
		// Inputs match only with the same class and equal non-null ids; an input whose id is still
		// null equals none, itself included.
		return other != null && other.getClass() == getClass() && id != null && id.equals(((WPInput) other).id);
	}

	@Override
	public int hashCode()
	{
		// 0 for a null id keeps hashCode callable before a subclass sets id.
		return id == null ? 0 : id.hashCode();
	}

	protected String id;
	protected IMemento _memento;
}
