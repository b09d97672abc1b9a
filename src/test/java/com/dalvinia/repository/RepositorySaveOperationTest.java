/*
 * Checks that saving a repository to a backup file through RepositorySaveOperation writes that
 * file while the repository's source stays its own file.
 */
package com.dalvinia.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saving to another file (a backup) writes a copy; the repository keeps its own file.
 */
class RepositorySaveOperationTest
{
  @Test
  void saveToAnotherFileLeavesTheRepositoryWhereItIs() throws Exception
  {
    File own = _dir.resolve("own.wpt").toFile();
    File backup = _dir.resolve("backup.wpt").toFile();
    WptRepository repo = new WptRepository(own);
    // The own file is written first, so the repository exists on disk before the backup is made.
    repo.save();

    RepositorySaveOperation.createSaveOperation(repo, backup, null, null).performSave();

    assertTrue(backup.isFile());
    assertEquals(own, repo.getSource());
  }

  @TempDir
  Path _dir;
}
