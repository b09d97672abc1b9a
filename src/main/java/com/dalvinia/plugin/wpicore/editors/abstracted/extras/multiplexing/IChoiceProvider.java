package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import java.util.List;
import java.util.Map;

/**
 * Offers the choices that suit a value.
 */
public interface IChoiceProvider<T>
{
  /**
   * @return the choices, or null when there are none.
   */
  public List<? extends Choosable<T>> getChoosables(T value, Map<String, Object> hints);
}
