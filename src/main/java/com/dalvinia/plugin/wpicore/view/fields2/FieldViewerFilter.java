package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerTextFilter;

public class FieldViewerFilter extends XViewerTextFilter
{
    public FieldViewerFilter(FieldViewer xViewer)
    {
        super(xViewer);
        _viewer = xViewer;
    }

    @Override
    public void update()
    {
        super.update();
        // Reloads the type settings from the current customization. Null types become an empty
        // array so select can read the length.
        _types_to_show = _viewer.getFieldCustomizeMgr().getCurrentCustData().getFieldData().getTypes();
        if (_types_to_show == null)
        {
            _types_to_show = new FieldType[0];
        }
        _filter_by_type = _viewer.getFieldCustomizeMgr().getCurrentCustData().getFieldData().isFilterByType();
        _show_unparsed_bodies = _viewer.getFieldCustomizeMgr().getCurrentCustData().getFieldData().isShowUnparsedBodies();
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element)
    {
        // Nothing to filter: no search text, no column filters and no field types.
        if (textPattern == null && colIdToPattern.isEmpty() && _types_to_show.length == 0)
        {
            return true;
        }
        // Column filters run first. An element that fails them is hidden whatever its type or
        // search text.
        if (!shouldShowNodeForColumn(element))
        {
            return false;
        }
        // Type filtering applies only to FieldElement rows, and only when types are set.
        if (_types_to_show != null && _types_to_show.length > 0 && element instanceof FieldElement)
        {
            if (!showFieldByType((FieldElement)element))
            {
                return false;
            }
        }

        // If there's no search text, then show the element.
        if (textPattern == null)
        {
            return true;
        }

        // For each column that is displayed, check if it contains the pattern
        for (XViewerColumn xCol : xViewer.getCustomizeMgr().getCurrentTableColumns())
        {
            // A match in the element or any of its descendants is enough.
            if (xCol.isShow())
            {
                int column_index = xViewer.getCustomizeMgr().getColumnNumFromXViewerColumn(xCol);
                if (shouldShowNode(element, column_index, textPattern))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 
     * @param element
     * @return true if the element should be shown (if it's of one of the types specified in {@link #_types_to_show}).
     */
    private boolean showFieldByType(FieldElement element)
    {
        // If we're just displaying everything, and not filtering right now, then we should show this one.
        if (!_filter_by_type)
        {
            return true;
        }

        // If this node is of one of the types in types_to_show, then it should be shown.
        for (FieldType type : _types_to_show)
        {
            if (element.getField().isType(type))
            {
                return true;
            }
        }

        // Otherwise show unparsed message bodies if requested, or the node if any of its children should be shown.
        FieldElement[] children = element.getChildren();
        // A childless message body passes when unparsed bodies are shown. Otherwise a node without
        // children fails, and a parent passes when any child passes.
        if (_show_unparsed_bodies && (children == null || children.length == 0) && element.getField().isType(FieldType.MessageBody))
        {
            return true;
        }
        if (children == null || children.length == 0)
        {
            return false;
        }
        for (FieldElement child : children)
        {
            if (showFieldByType(child))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true if this element should be shown for every column that is filtered. That is, when:
     * <ul>
     * <li>No columns have a filter.</li>
     * <li>A column is filtered but not visible.</li>
     * <li>A column is filtered, and its text matches its column filter.</li>
     * </ul>
     * 
     * @param element
     * @return
     */
    private boolean shouldShowNodeForColumn(Object element)
    {
        // A parent passes when any descendant passes, even if its own text fails the column
        // filter.
        ITreeContentProvider provider = (ITreeContentProvider)xViewer.getContentProvider();

        // If any of the children should be shown, then this one should be shown.
        if (provider.hasChildren(element))
        {
            for (Object child : provider.getChildren(element))
            {
                if (shouldShowNodeForColumn(child))
                {
                    return true;
                }
            }
        }

        // For each filtered column id, find the cell text. If it does not match the column filter, then this
        // item should be hidden. Return false.
        for (String filteredColId : xViewer.getCustomizeMgr().getColumnFilterData().getColIds())
        {
            XViewerColumn xCol = xViewer.getCustomizeMgr().getCurrentTableColumn(filteredColId);
            // Only visible columns with a pattern are checked; a filter on a hidden column is
            // ignored.
            if (xCol.isShow() && colIdToPattern.keySet().contains(xCol.getId()))
            {
                String cell_text = xViewer.getColumnText(element, xViewer.getCustomizeMgr().getColumnNumFromXViewerColumn(xCol));
                // A null cell text does not hide the element. find matches anywhere in the text,
                // not the whole cell.
                if (cell_text != null)
                {
                    matcher = colIdToPattern.get(xCol.getId()).matcher(cell_text);
                    if (!matcher.find())
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean shouldShowNode(Object element, int column_index, Pattern pattern)
    {
        // Descendants are checked before the element's own text, so a parent is shown when any
        // child matches.
        ITreeContentProvider provider = (ITreeContentProvider)xViewer.getContentProvider();
        if (provider.hasChildren(element))
        {
            for (Object child : provider.getChildren(element))
            {
                if (shouldShowNode(child, column_index, pattern))
                {
                    return true;
                }
            }

        }
        String cell_text = xViewer.getColumnText(element, column_index);
        // Empty or null cell text never matches.
        if (cell_text != null && cell_text.length() > 0)
        {
            Matcher matcher = pattern.matcher(cell_text);
            if (matcher.find())
            {
                return true;
            }
        }
        return false;
    }

    private boolean _filter_by_type;
    private FieldType[] _types_to_show;
    private boolean _show_unparsed_bodies;
    private FieldViewer _viewer;
}
