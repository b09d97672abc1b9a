/*
 * Configures the field viewer. The constructor registers nine columns, with the first six shown
 * and the last three hidden by default. Filter, search and status-label UI follow the context's
 * showFooter flag. getDefaultTableCustomizeData applies the context's column visibility, then
 * presets per namespace. The factory also supplies the disk-backed customization store, the
 * FieldViewerCustomizeData type and the custom menu, each built with this factory or its context.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.fields.FieldType;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn.SortDataType;
import org.eclipse.nebula.widgets.xviewer.XViewerFactory;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.IXViewerCustomizations;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;
import org.eclipse.swt.SWT;

public class FieldViewerFactory extends XViewerFactory
{
    public FieldViewerFactory(String namespace, FieldViewerContext settings)
    {
        super(namespace);
        _settings = settings;
        XViewerColumn[] columns = new XViewerColumn[9]; 

        columns[0] = new XViewerColumn("name", TextFactory.getText("Name"), 200, 4, true, SortDataType.String,
                                       false, TextFactory.getText("FieldViewer.tooltip.Name"));
        // When the context shows only the tree with a single visible column, the name column
        // widens from 200 to 800 to fill the view.
        if (settings.isShowOnlyTree() && settings.numVisibleColumns() == 1) 
        {
            columns[0].setWidth(800);
        }

        
        columns[1] = new XViewerColumn("type", TextFactory.getText("Type"), 80, SWT.LEFT, true,
                                       SortDataType.String, false, TextFactory.getText("FieldViewer.tooltip.Type"));
        columns[2] = new XViewerColumn("datasource", TextFactory.getText("Datasource"), 150, SWT.LEFT, true,
                                       SortDataType.String, false, TextFactory.getText("FieldViewer.tooltip.Datasource"));
        columns[3] = new XViewerColumn("recorded", TextFactory.getText("Recorded_Value"), 400, SWT.LEFT, true,
                                       SortDataType.String, false, TextFactory.getText("FieldViewer.tooltip.Recorded_Value"));
        columns[4] = new XViewerColumn("author", TextFactory.getText("Author"), 60, SWT.LEFT, true, SortDataType.String,
                                       false, TextFactory.getText("FieldViewer.tooltip.Author"));
        columns[5] = new XViewerColumn("timestamp", TextFactory.getText("Modified"), 100, SWT.LEFT, true, null, false,
                                       TextFactory.getText("FieldViewer.tooltip.Date"));

        // Sorted by the comparator rather than by a sort data type.
        columns[5].setSortDataType(null);
        // The timestamp column is ordered by LastChangeDateComparator because it has no sort data
        // type.
        columns[5].setComparator(new LastChangeDateComparator());
        columns[6] = new XViewerColumn("pagetitle", TextFactory.getText("Page_Title"), 200, SWT.LEFT, false, null, false,
                                       TextFactory.getText("FieldViewer.tooltip.Page"));
        
        columns[7] = new XViewerColumn("txntitle", TextFactory.getText("Transaction_Title"), 200, SWT.LEFT, false,
                                       null, false, TextFactory.getText("FieldViewer.tooltip.Transaction"));
        columns[8] = new XViewerColumn("url", TextFactory.getText("URL"), 400, SWT.LEFT, false, null, false,
                                       TextFactory.getText("FieldViewer.tooltip.URL"));
        registerColumns(columns);

        
    }

    @Override
    public boolean isFilterUiAvailable()
    {
        // Filter, search and loaded-status UI all depend on showFooter, so they appear or
        // disappear together.
        return _settings.showFooter();
    }

   
    @Override
    public boolean isHeaderBarAvailable()
    {
        return true;
    }

    @Override
    public boolean isSearchUiAvailable()
    {
        return _settings.showFooter();
    }

    @Override
    public boolean isLoadedStatusLabelAvailable()
    {
        return _settings.showFooter();
    }

    @Override
    public boolean isAdmin()
    {
        // Always true, so the viewer treats every user as an admin.
        return true;
    }

    @Override
    public IXViewerCustomizations getXViewerCustomizations()
    {
        // A new store is made on each call; it reads the namespace and default data back from this
        // factory.
        return new FieldViewerCustomizations(this);
    }

    @Override
    public CustomizeData getDefaultTableCustomizeData()
    {
        // The cast needs the base default to be a FieldViewerCustomizeData, the type
        // createCustomizeData returns.
        FieldViewerCustomizeData customization = (FieldViewerCustomizeData)super.getDefaultTableCustomizeData();

        // Apply the context's visibility to every known column.
        for (String column_id : FieldViewer.COLUMN_IDS)
        {
            // Every id in FieldViewer.COLUMN_IDS takes the context's visibility; ids with no
            // registered column are skipped by setColumnVisibility.
            setColumnVisibility(customization, column_id, _settings.isColumnVisible(column_id));
        }

        // The fields view sorts by name and shows six input-like types, unparsed bodies and a
        // short hierarchy. The headers view shows headers and path segments fully expanded, with
        // narrower name and datasource columns. The field editor turns type filtering off, so
        // every type shows. Other namespaces keep only the visibility step.
        if (getNamespace().equals(NAMESPACE_FIELDS_VIEW))
        {
            customization.getSortingData().addSortingName("name");
            customization.getFieldData().setTypes(new FieldType[] { FieldType.QueryParameter, FieldType.FormField, FieldType.FileUpload,
                                                                    FieldType.UserDefined, FieldType.JSON, FieldType.XML });
            customization.getFieldData().setShowUnparsedBodies(true);
            customization.getFieldData().setStructure(FieldViewerData.FieldStructure.SHORT_HIERARCHY);
        } 
        else if (getNamespace().equals(NAMESPACE_HEADERS_VIEW))
        {
            customization.getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);
            customization.getFieldData().setTypes(new FieldType[] { FieldType.Header, FieldType.UrlPathSegment });
            customization.getColumnData().getXColumn("name").setWidth(150);
            customization.getColumnData().getXColumn("datasource").setWidth(60);
        }
        else if (getNamespace().equals(NAMESPACE_FIELD_EDITOR))
        {
            customization.getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);
            customization.getFieldData().setFilterByType(false);
        }

        return customization;
    }

    /**
     * Does nothing when the customization has no column with that id.
     */
    public static void setColumnVisibility(FieldViewerCustomizeData customization, String id, boolean visible)
    {
        XViewerColumn column = customization.getColumnData().getXColumn(id);
        if (column != null)
        {
            column.setShow(visible);
        }
    }

    @Override
    public CustomizeData createCustomizeData()
    {
        // The store and the default data both rely on this type for the FieldViewerData attached
        // to each customization.
        return new FieldViewerCustomizeData();
    }

    @Override
    public XViewerCustomMenu getXViewerCustomMenu()
    {
        // The menu gets the same context, so its Edit and Show-in-editor entries follow the same
        // settings as the columns.
        return new FieldViewerCustomMenu(_settings);
    }

    /**
     * Set once in the constructor and read by the UI-availability checks, the default data and the
     * menu.
     */
    private FieldViewerContext _settings = null;
    
    /**
     * The three namespaces select the presets in getDefaultTableCustomizeData; only FieldsView
     * gets seeded saved customizations.
     */
    public static final String NAMESPACE_FIELDS_VIEW = "FieldsView";
    public static final String NAMESPACE_HEADERS_VIEW = "HeadersView";
    public static final String NAMESPACE_FIELD_EDITOR = "FieldEditor";
    
}
