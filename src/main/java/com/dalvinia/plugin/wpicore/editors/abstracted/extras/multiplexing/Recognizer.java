/*
 * Takes any Object, so one choice can be tested against values that belong to other choices.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

/**
 * Tells whether a value is one of its own.
 */
public interface Recognizer
{
  public boolean recognize(Object value);
}
