/*
 * EditableChoice adds recognition of its own values and an editor to this. IChoiceProvider returns
 * lists of these for a value.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * One of the choices a switcher offers; choosing it makes a new value.
 */
public interface Choosable<E>
{
  public String getName();

  /**
   * @return the choice's icon, or null.
   */
  public ImageDescriptor getImageDescriptor();

  /**
   * @param previous the value before the choice was made (may be null or of another choice).
   */
  public E create(Object previous);
}
