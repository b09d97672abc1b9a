/*
 * Read-only table source for a saved load test result. Rows are the server metric definitions
 * recorded in the result, metric values come from the result's metric set map, and statistics are
 * hidden. Every row counts as enabled and nothing is editable. A row's activity id is its index
 * among the result's server definitions, and when a definition carries a log file, that file opens
 * as a diagnostic log editor input.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.plugin.wpicore.resource.DebugLogStorage;
import com.dalvinia.plugin.wpicore.resource.StorageInputAdapter;

import org.eclipse.ui.IEditorInput;

/**
 * Provides the server metric definitions stored in a load test result.
 */
class HistoricalTableProvider extends ServerTableProvider
{
    HistoricalTableProvider(LoadtestResult result)
    {
        super(result);
    }
    
    @Override
    public boolean areStatisticsVisible()
    {
        return false;
    }
    
    @Override
    public Object[] getElements()
    {
        return _result.getDefinition().getServerDefinition().getServerMetricDefinitions().toArray();
    }
    
    @Override
    public boolean isModifiable()
    {
        return false;
    }

    @Override
    public int lookupActivityId(Object element)
    {
        // The activity id is the definition's position in the result's server definition list.
        return _result.getDefinition().getServerDefinition()
                .getDefinitionIndex((MetricSetDefinition)element);
    }

    @Override
    public MetricSetMap getMetricSetMap()
    {
        return _result.getMetricSetMap();
    }

    @Override
    public String getText(Object item, int columnIndex)
    {
        switch (columnIndex)
        {
        case 0:
            return ((MetricSetDefinition)item).getName();
         
        case 1:
            // Column 1 has no text for historical rows.
            return "";
            
        case 2:
            // Column 2 shows the monitor type recorded with the definition.
            return ((ServerMetricDefinition)item).serverMonitorType().toLocalizedString();
        }
        // Any other column has no stored value here and shows N/A.
        return "N/A";
    }
    
    @Override
    public boolean isElementEnabled(Object element)
    {
        return true;
    }

    @Override
    public String getTooltip(Object item, int columnIndex)
    {
        // Only the name column has a tooltip, repeating the name; every other column returns null.
        return (columnIndex == 0) ?(((MetricSetDefinition)item).getName()) : null;
    }

    @Override
    public IEditorInput getDiagnosticLog(Object element)
    {
        ServerMetricDefinition def = (ServerMetricDefinition)element;
        DataBlock logfile = def.getLogFile();
        // A definition recorded without a log file has no diagnostic log, signaled by null.
        if (logfile == null)
            return null;
        String name = def.getName();
        // The definition name names both the log storage and the editor input.
        return new StorageInputAdapter(new DebugLogStorage(name, logfile), name);
    }
}
