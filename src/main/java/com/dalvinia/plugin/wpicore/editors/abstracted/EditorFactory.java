package com.dalvinia.plugin.wpicore.editors.abstracted;

import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import org.eclipse.swt.widgets.Composite;

/**
 * Creates {@link Editor}s for values of type E.
 */
public interface EditorFactory<E>
{
	/**
	 * @param listener told of each change the user makes.
	 */
	public Editor<E> createControl(Composite parent, ChangeListener<Modification<E>> listener);
}
