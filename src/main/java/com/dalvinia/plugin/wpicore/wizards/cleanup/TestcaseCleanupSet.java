/*
 * Entry set with one TestcaseCleanupEntry per test case of the repository. When a test case to
 * prune was given, its entry is the default selection.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;

/** Offers the repository's test cases; the one to prune, if any, is selected by default. */
class TestcaseCleanupSet extends CleanupEntrySet {
  TestcaseCleanupSet(WptRepository repo, HTTPTestCase prune){super("testcases");_repo=repo;_prune=prune;}

  @Override
  public List<CleanupEntry> getEntries(){
    List<CleanupEntry> result=new ArrayList<CleanupEntry>();
    for (HTTPTestCase tc : _repo.getTestcaseList()) result.add(new TestcaseCleanupEntry(_repo, tc));
    return result;
  }

  @Override
  public Point getDefaultSelectedEntries(List<CleanupEntry> entries){
    for (int i=0 ; i<entries.size() ; i++){
      // Matched by identity; the Point is index and count, so the third test case gives (2, 1).
      if (((TestcaseCleanupEntry) entries.get(i)).getTestcase()==_prune) return new Point(i, 1);
    }
    // Also reached when no test case to prune was given, since no entry's test case is null.
    return null;
  }

  private final WptRepository _repo;
  private final HTTPTestCase _prune;
}
