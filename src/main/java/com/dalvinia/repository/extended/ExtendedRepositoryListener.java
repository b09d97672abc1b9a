/*
 * Widens the repository listener with failure reports from extended repositories and a way to keep
 * those reports from repeating.
 */
package com.dalvinia.repository.extended;

import com.dalvinia.repository.RepositoryListener;

/**
 * A repository listener that also hears of failures reading or writing an extended repository's
 * items.
 */
public interface ExtendedRepositoryListener extends RepositoryListener
{
  /**
   * Called before the failing read or write throws its exception, naming whether it was a read or
   * a write.
   */
  void failureOccurred(ExtendedWptRepository repo, ExtendedWptRepository.FailureOperation operation);

  /** Whether a failure was reported so recently that another report would be noise. */
  boolean isErrorReportedRecently();
}
