/*
 * After a save finishes, closes the repository through the shared RepositoryManager without saving
 * it again.
 */
package com.dalvinia.repository;

/**
 * Completes a save by closing the saved repository (the save of a close).
 */
public class CloseRepositoryOperation implements RepositorySaveCompletionOperation
{
  @Override
  public void repositorySaved(Repository repository)
  {
    RepositoryManager.getInstance().closeWithoutSave(repository);
  }
}
