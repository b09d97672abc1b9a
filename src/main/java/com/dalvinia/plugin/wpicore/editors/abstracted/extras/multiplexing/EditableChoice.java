package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;

/**
 * A choice that recognizes its own values and edits them.
 */
public interface EditableChoice<E> extends Choosable<E>, Recognizer
{
  /**
   * @param switcher the control switching to the other choices, to be placed in the editor.
   */
  public EditorFactory<E> getEditorFactory(ControlFactory switcher);
}
