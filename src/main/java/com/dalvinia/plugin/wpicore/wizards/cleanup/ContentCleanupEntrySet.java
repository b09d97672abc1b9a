package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.swt.graphics.Point;

/**
 * Offers the response content of configured test cases, except those selected for removal in the
 * test case selector.
 */
class ContentCleanupEntrySet extends CleanupEntrySet {

  public ContentCleanupEntrySet(CleanupSelector testcases, WptRepository repo, HTTPTestCase prune){
    super("response_content");
    _removed_testcases=testcases;
    _repo=repo;
    _prune=prune;
  }

  /**
   * Get the cleanup items for this Entryset.
   */
  @Override
  public List<CleanupEntry> getEntries(){
    List<HTTPTestCase> testcases=_repo.getTestcaseList();
    // Test cases being removed are dropped here, so their content is not offered separately.
    // Entries from that selector must be TestcaseCleanupEntry objects.
    for (CleanupEntry removed : _removed_testcases.getSelectedEntries()){
      testcases.remove(((TestcaseCleanupEntry) removed).getTestcase());
    } // for (CleanupEntry ...)
    List<CleanupEntry> result = new ArrayList<CleanupEntry>(testcases.size());
    for (HTTPTestCase tc : testcases){
      if(!tc.isConfigured()) continue;
      result.add(new ContentCleanupEntry(tc));
    } // for (HTTPTestCase ...)
    return result;
  } // end getEntries()
  
  /**
   * Get range of cleanup items that appear {@link Point x = index, y = count} 
   * that should be selected by default (null for unselected).
   * 
   * There is an assumption that if the list has changed, the selected items are 
   * also likely to have changed (i.e. when rebuilding the target list, it 
   * becomes unselected). 
   */
  @Override
  public Point getDefaultSelectedEntries(List<CleanupEntry> entries){
    // With no test case to prune, every entry is selected by default. Otherwise only the entry
    // holding that same test case object is selected, or nothing if it was filtered out.
    if (_prune == null) return new Point(0, entries.size());
    // extract index and count
    for (ListIterator<CleanupEntry> li=entries.listIterator() ; li.hasNext() ;){
      if (((ContentCleanupEntry) li.next()).getTestcase() == _prune)
        return new Point(li.previousIndex(), 1);
    }
    return null;
  } 
  
  /**
   * Get the selector this set depends on; when its selection changes,
   * this set is rebuilt.
   */
  @Override
  public CleanupSelector getDependantSelector(){return _removed_testcases;}
  
  private final WptRepository _repo;
  private final HTTPTestCase _prune;
  private final CleanupSelector _removed_testcases;

}
