/*
 * Holds the display options a FieldViewer is set up with: view-mode flags, visible columns, and
 * menu and expansion switches. Column visibility is a map from the ids in FieldViewer.COLUMN_IDS
 * to a flag, filled by showAllColumns or showOnlyColumn, and ids with no entry count as visible.
 * The three-flag constructor derives the columns from the tree-only flag, while the other
 * constructors show every column.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ViewerSorter;

public class FieldViewerContext
{
  public FieldViewerContext()
  {
    showAllColumns();
  }
  
  public FieldViewerContext(
      boolean show_nvp_children_in_tree, 
      boolean show_only_tree,
      boolean show_footer)
  {
    _show_nvp_children_in_tree = show_nvp_children_in_tree;
    // Goes through the setter so the column map is filled to match: the name column only when
    // tree-only, every column otherwise.
    setShowOnlyTree(show_only_tree);
    _show_footer = show_footer;
  }

  public FieldViewerContext(boolean flat_view)
  {
    showAllColumns();
  }
  
  public boolean isShowNvpChildrenInTree()
  {
    return _show_nvp_children_in_tree;
  }
  
  public boolean isShowOnlyTree()
  {
    return _show_only_tree;
  }
  
  private void setShowOnlyTree(boolean show_only_tree)
  {
    _show_only_tree = show_only_tree;
    if (_show_only_tree)
      {
        showOnlyColumn(FieldViewer.COLUMN_ID_NAME);
      }
    else
      {
        showAllColumns();
      }
  }
  
  public void setShowOnlyHeaders(boolean show_only_headers)
  {
    _show_only_headers = show_only_headers;
  }

  public boolean isShowOnlyHeaders()
  {
    return _show_only_headers;
  }
  
  public boolean showFooter()
  {
    return _show_footer;
  }

  public void setColumnVisible(String column_id, boolean show_type_column)
  {
    _column_visible.put(column_id, show_type_column);
  }
  
  public void showOnlyColumn(String column_id)
  {
    // Hides every known id first, so afterwards only the given id is visible; for example,
    // showOnlyColumn(COLUMN_ID_NAME) leaves name as the only visible one of the 9 columns.
    hideAllColumns();
    _column_visible.put(column_id, true);
  }
  
  public void showAllColumns()
  {
    for (String id : FieldViewer.COLUMN_IDS)
      {
        _column_visible.put(id, true);
      }
  }

  private void hideAllColumns()
  {
    for (String id : FieldViewer.COLUMN_IDS)
      {
        _column_visible.put(id, false);
      }
  }

  public boolean isColumnVisible(String column_id)
  {
    try
    {
      // Ids never entered in the map default to visible.
      Boolean visible = _column_visible.get(column_id);
      if (visible == null)
        {
          return true;
        }
      return visible;
    }
    catch (IndexOutOfBoundsException e)
    {
      return true;
    }
  }
  
  public int numVisibleColumns()
  {
    // Counts only map entries flagged true: 9 after showAllColumns on a fresh context, 1 after
    // showOnlyColumn with a known id.
    int result = 0;
    for (Map.Entry<String, Boolean> visible : _column_visible.entrySet())
      {
        if (visible.getValue())
          {
            ++result;
          }
      }
    return result;
  }
  
  public void showRequest(boolean show_request)
  {
    _show_request = show_request;
  }
  
  public boolean isShowRequest()
  {
    return _show_request;
  }
  
  public void showAllFieldTypes(boolean show)
  {
    // Stores the same flag for every FieldType constant.
    for (FieldType type : FieldType.values())
      {
        _show_field_type.put(type, show);
      }
  }
  
  public ViewerSorter getSorter()
  {
    // A new sorter on each call.
    return new ViewerSorter();
  }
  
  public boolean isNameView()
  {
    return _name_view;
  }
  
  public boolean isHeadersView()
  {
    // Reads the same flag as isShowOnlyHeaders.
    return _show_only_headers;
  }
  
  public boolean isShowInEditorMenuEnabled()
  {
    return _show_show_in_editor_menu;
  }

  public void setShowInEditorMenuEnabled(boolean enabled)
  {
    _show_show_in_editor_menu = enabled;
  }

  public boolean isShowEditMenu()
  {
    return _show_edit_menu;
  }

  public void setShowEditMenu(boolean show_edit_menu)
  {
    _show_edit_menu = show_edit_menu;
  }

  public boolean isExpandAll()
  {
    return _expand_all;
  }

  public void setExpandAll(boolean expand_all)
  {
    _expand_all = expand_all;
  }

  private boolean _name_view = false;
  /**
   * Request mode is the default; showRequest(false) makes the viewer build facades from responses.
   */
  private boolean _show_request = true;
  private boolean _show_nvp_children_in_tree = false;
  private boolean _show_only_tree = false;
  private boolean _show_only_headers = false;
  private boolean _show_footer = true;
  private boolean _show_show_in_editor_menu = false;
  private boolean _show_edit_menu = true;
  private boolean _expand_all = false;
  private HashMap<String, Boolean> _column_visible = new HashMap<String, Boolean>();
  private HashMap<FieldType, Boolean> _show_field_type = new HashMap<FieldType, Boolean>();
}
