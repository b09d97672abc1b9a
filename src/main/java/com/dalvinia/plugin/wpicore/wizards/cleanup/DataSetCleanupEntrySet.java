/*
 * Entry set listing every dataset of the repository, each removable through the repository. It
 * names the test case selector as its dependency, so its entries are rebuilt whenever the test
 * case selection changes.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.param.DataSet;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;

/** Offers the repository's datasets; rebuilt when the test case selection changes. */
class DataSetCleanupEntrySet extends CleanupEntrySet {
  /**
   * "datasets" is the set's name passed to CleanupEntrySet.
   */
  DataSetCleanupEntrySet(CleanupSelector testcases, WptRepository repo){super("datasets");_removed_testcases=testcases;_repo=repo;}

  @Override
  public List<CleanupEntry> getEntries(){
    List<CleanupEntry> result=new ArrayList<CleanupEntry>();
    // Every dataset is listed; the test case selection does not narrow this list.
    for (final DataSet ds : _repo.getDatasetList()){
      result.add(new CleanupEntry(){
        @Override
        public void remove(){_repo.removeDataset(ds);}
        @Override
        public String toString(){return ds.getName();}
      });
    }
    return result;
  }

  @Override
  public CleanupSelector getDependantSelector(){return _removed_testcases;}

  private final CleanupSelector _removed_testcases;
  private final WptRepository _repo;
}
