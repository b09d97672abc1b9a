/*
 * Declares the callback a repository uses to tell observers that one of its items was added or
 * removed.
 */
package com.dalvinia.repository;

/**
 * Told when an item (testcase, browser testcase, dataset, load configuration or load-test result)
 * is added to or removed from a repository.
 */
public interface RepositoryListener
{
  void itemAdded(Repository repo, Object item);

  void itemRemoved(Repository repo, Object item);
}
