package org.eclipse.nebula.widgets.xviewer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: shows the rows whose shown cells match the customization's search text and whose
 * cells match each column filter (case-insensitive, found anywhere in the text).
 */
public class XViewerTextFilter extends ViewerFilter
{
  protected final XViewer xViewer;
  protected Pattern textPattern;
  protected final Map<String, Pattern> colIdToPattern = new HashMap<String, Pattern>();
  protected Matcher matcher;

  public XViewerTextFilter(XViewer viewer)
  {
    xViewer = viewer;
  }

  /** Reads the search text and column filters from the current customization. */
  public void update()
  {
    CustomizeData data = xViewer.getCustomizeMgr().getCurrentCustData();
    String text = data.getFilterData().getFilterText();
    textPattern = text == null || text.isEmpty() ? null : compile(text);
    colIdToPattern.clear();
    for (String id : data.getColumnFilterData().getColIds())
      colIdToPattern.put(id, compile(data.getColumnFilterData().getFilterText(id)));
  }

  private static Pattern compile(String text)
  {
    return Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
  }

  @Override
  public boolean select(Viewer viewer, Object parent, Object element)
  {
    int count = xViewer.getCustomizeMgr().getCurrentTableColumns().size();
    for (Map.Entry<String, Pattern> e : colIdToPattern.entrySet())
    {
      XViewerColumn column = xViewer.getCustomizeMgr().getCurrentTableColumn(e.getKey());
      int index = column == null ? -1 : xViewer.getCustomizeMgr().getColumnNumFromXViewerColumn(column);
      String text = index < 0 ? null : xViewer.getColumnText(element, index);
      if (text != null && !e.getValue().matcher(text).find())
        return false;
    }
    if (textPattern == null)
      return true;
    for (int i = 0; i < count; i++)
    {
      String text = xViewer.getColumnText(element, i);
      if (text != null && textPattern.matcher(text).find())
        return true;
    }
    return false;
  }
}
