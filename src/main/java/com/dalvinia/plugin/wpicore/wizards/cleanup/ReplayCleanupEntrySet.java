/*
 * Entry set listing the replays of the test cases that stay, named "test case / replay". Test
 * cases selected for removal in the test case selector are left out, since their replays go with
 * them. getEntries() also records where the replays of the test case to prune sit in the list,
 * which getDefaultSelectedEntries() then turns into the default selection, so getEntries() must
 * run first.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;

/**
 * Offers the replays of the test cases that are kept (not selected in the test case selector). The
 * replays of the test case to prune are selected by default.
 */
class ReplayCleanupEntrySet extends CleanupEntrySet {
  ReplayCleanupEntrySet(CleanupSelector testcases, WptRepository repo, HTTPTestCase prune){
    super("replays");_removed_testcases=testcases;_repo=repo;_prune=prune;
  }

  @Override
  public List<CleanupEntry> getEntries(){
    // A copy, so that taking out removed test cases never changes the repository's own list.
    List<HTTPTestCase> testcases=new ArrayList<HTTPTestCase>(_repo.getTestcaseList());
    for (CleanupEntry removed : _removed_testcases.getSelectedEntries())
      testcases.remove(((TestcaseCleanupEntry) removed).getTestcase());
    List<CleanupEntry> result=new ArrayList<CleanupEntry>();
    // Reset on each rebuild, so a test case to prune that is now selected for removal leaves no
    // stale range.
    _prune_first=-1;
    _prune_count=0;
    for (final HTTPTestCase tc : testcases){
      // The pruned test case's replays start at the current list size and number
      // getNumberReplays(): after a kept test case with 2 replays, one with 3 gives first 2 and
      // count 3.
      if (tc==_prune){_prune_first=result.size();_prune_count=tc.getNumberReplays();}
      for (final HTTPTestCaseReplay replay : tc.getReplays()){
        result.add(new CleanupEntry(){
          @Override
          public void remove(){tc.getReplays().remove(replay);}
          @Override
          public String toString(){return tc.getName()+" / "+replay.getName();}
        });
      }
    }
    return result;
  }

  @Override
  public Point getDefaultSelectedEntries(List<CleanupEntry> entries){
    // The Point holds the first index in x and the count in y; null selects nothing when the test
    // case to prune is absent, removed or has no replays.
    return (_prune_first<0 || _prune_count==0) ? null : new Point(_prune_first, _prune_count);
  }

  @Override
  public CleanupSelector getDependantSelector(){return _removed_testcases;}

  private final CleanupSelector _removed_testcases;
  private final WptRepository _repo;
  private final HTTPTestCase _prune;
  private int _prune_first=-1;
  private int _prune_count=0;
}
