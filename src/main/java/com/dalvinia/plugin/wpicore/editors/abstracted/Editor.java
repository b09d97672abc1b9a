/*
 * Adds setValue to HasControl; composite editors in this package push one value into each of their
 * sub-editors through it.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted;

/**
 * A control that shows a value of type E; the user's changes go out as modifications to the
 * listener given to its {@link EditorFactory}.
 */
public interface Editor<E> extends HasControl
{
	public void setValue(E value);
}
