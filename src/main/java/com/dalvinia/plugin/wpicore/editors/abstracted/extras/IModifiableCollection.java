/*
 * modify takes the same Modification type that an EditorFactory's ChangeListener receives. One
 * user change from an editor can therefore be applied to every element that get returns.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.util.modification_listeners.Modification;

import java.util.List;

/**
 * A set of model elements that an editor edits together: it reads them, and hands each change
 * back to be applied to every element.
 */
public interface IModifiableCollection<E>
{
	public List<E> get();

	/**
	 * Applies the modification to each element.
	 */
	public void modify(Modification<E> modification);
}
