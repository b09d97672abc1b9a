package com.dalvinia.plugin.wpicore.wizards.cleanup;

import java.util.List;

import org.eclipse.swt.graphics.Point;

/**
 * A named group of cleanup entries shown by one CleanupSelector. The key picks both the checkbox
 * label and the expander title from the text resources.
 */
abstract class CleanupEntrySet {
  protected CleanupEntrySet(String key){_text_set_key=key;}
  public String getButtonTextKey(){return "RepositoryCleanupItemsPage.button_"+_text_set_key;}
  public String getEntryNameKey(){return "RepositoryCleanupItemsPage.expander_"+_text_set_key;}

  /**
   * Get the cleanup items for this Entryset.
   */
  public abstract List<CleanupEntry> getEntries();
  
  /**
   * Get range of cleanup items that appear {@link Point x = index, y = count} 
   * that should be selected by default (null for unselected).
   * 
   * There is an assumption that if the list has changed, the selected items are 
   * also likely to have changed (i.e. when rebuilding the target list, it 
   * becomes unselected). 
   */
  public Point getDefaultSelectedEntries(List<CleanupEntry> entries){return null;}
  
  /**
   * Get the selector this set depends on (null if none).
   * When its selection changes, this set is rebuilt.
   */
  public CleanupSelector getDependantSelector(){return null;}

  protected final String _text_set_key;
}
