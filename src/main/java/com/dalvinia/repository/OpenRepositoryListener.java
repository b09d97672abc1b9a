/*
 * Callback receiving either the opened repository or, on failure, the file name with one of three
 * integer reason codes: not found, unreadable, or corrupt.
 */
package com.dalvinia.repository;

/**
 * Told how an open through {@link RepositoryManager} ended. A failure gives the file name and one
 * of the reason codes below.
 */
public interface OpenRepositoryListener
{
  /** The file does not exist. */
  int REASON_NOT_FOUND = 1;
  /** The file could not be read. */
  int REASON_READ_ERROR = 2;
  /** The file is not a repository, or its content is damaged or of an unknown version. */
  int REASON_CORRUPT = 3;

  void repositoryOpened(Repository repository);

  void repositoryOpenFailed(String name, int reason);
}
