package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;

/**
 * Picks the editor for a value.
 */
public interface EditorDispatcher<E>
{
  /**
   * Raw, so that implementations may return a factory of a subtype of E while callers use it as a
   * factory of E.
   */
  @SuppressWarnings("rawtypes")
  public EditorFactory getEditorFactory(E value);
}
