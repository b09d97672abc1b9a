/*
 * Entry set listing every load test result of the repository, each removable through the
 * repository and shown by its name.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;

/** Offers the repository's load test results. */
class TestResultCleanupEntrySet extends CleanupEntrySet {
  TestResultCleanupEntrySet(WptRepository repo){super("test_results");_repo=repo;}

  @Override
  public List<CleanupEntry> getEntries(){
    List<CleanupEntry> result=new ArrayList<CleanupEntry>();
    // Each entry keeps its own result through the final loop variable.
    for (final LoadtestResult res : _repo.getTestResultList()){
      result.add(new CleanupEntry(){
        @Override
        public void remove(){_repo.removeLoadtestResult(res);}
        @Override
        public String toString(){return res.getName();}
      });
    }
    return result;
  }

  private final WptRepository _repo;
}
