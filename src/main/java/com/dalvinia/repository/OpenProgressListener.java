/*
 * Callback for repository opens that reports completed versus requested files, bytes read against
 * a long total, and per-file failures with their exception.
 */
package com.dalvinia.repository;

import java.io.IOException;

/**
 * Follows repository opens: files done out of the files asked for, bytes read of the file being
 * read, and files that failed.
 */
public interface OpenProgressListener
{
  void fileProgress(int files_completed, int total_files);

  void openBytesProgress(int bytes_read, long total_bytes);

  void fileError(Repository repo, IOException exception);
}
