/*
 * Cleanup entry that removes one test case from its repository, shown by the test case's name.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.repository.WptRepository;

/** Removes a test case from its repository. */
class TestcaseCleanupEntry extends CleanupEntry {
  TestcaseCleanupEntry(WptRepository repo, HTTPTestCase testcase){_repo=repo;_testcase=testcase;}
  /**
   * Other entry sets read the test case through this to match entries with test cases.
   */
  public HTTPTestCase getTestcase(){return _testcase;}
  @Override
  public void remove(){_repo.removeTestcase(_testcase);}
  @Override
  public String toString(){return _testcase.getName();}

  private final WptRepository _repo;
  private final HTTPTestCase _testcase;
}
