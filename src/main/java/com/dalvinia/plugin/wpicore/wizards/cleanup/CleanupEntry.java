package com.dalvinia.plugin.wpicore.wizards.cleanup;

/**
 * One item the user may remove from the repository; toString() is its name in the list.
 */
abstract class CleanupEntry {
  /** Removes the item. Runs on the wizard's worker thread. */
  public abstract void remove();
}
