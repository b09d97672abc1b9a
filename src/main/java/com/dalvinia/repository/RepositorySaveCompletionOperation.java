/*
 * Declares the step that runs once a scheduled save has written its repository.
 */
package com.dalvinia.repository;

/**
 * What to do once a scheduled save has succeeded; run on the UI thread.
 */
public interface RepositorySaveCompletionOperation
{
  void repositorySaved(Repository repository);
}
