/*
 * Declares the callbacks that bracket each scheduled save, for progress reporting.
 */
package com.dalvinia.repository;

/**
 * Told when the save manager starts and finishes each scheduled save (finished whether or not it
 * succeeded).
 */
public interface RepositorySaveListener
{
  void saveStarted(RepositorySaveOperation operation);

  void saveFinished(RepositorySaveOperation operation);
}
