/*
 * A selection-driven view that shows the load-test result of a ResultsSelection in a
 * TestStatsPanel. Only ResultsSelection objects are accepted. showSelection compares the result's
 * server metric definitions with those of the result last shown, and clears the panel's chosen
 * item when they differ before handing the result to the panel.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows the statistics of the selected load-test result: the item chosen (summary, profile entry,
 * page, transaction, server or engine) and its metrics over time, which can be exported as CSV.
 */
public class StatisticsView extends WPSelectionView
{
    public static final String ID = "com.dalvinia.plugin.wpicore.view.statistics.StatisticsView";

    @Override
    public Control createView(Composite parent)
    {
        _panel = new TestStatsPanel(parent);
        return _panel;
    }

    @Override
    public boolean validateId(Object selection)
    {
        return selection instanceof ResultsSelection;
    }

    @Override
    protected boolean showSelection(Object selection)
    {
        // A selection without a result is refused by returning false, leaving the panel and the
        // remembered servers as they were.
        LoadtestResult result = ((ResultsSelection)selection).getResult();
        if (result == null)
            return false;
        // the result shown again is loaded anew when its servers changed (agent logs merged into it)
        List<ServerMetricDefinition> servers = new ArrayList<ServerMetricDefinition>(result.getDefinition().getServerDefinition().getServerMetricDefinitions());
        // List.equals compares element by element in order, so a reordered, shortened or extended
        // server list also clears the selection.
        if (!servers.equals(_servers))
            _panel.clearSelection();
        // The copy made above is kept, so the next comparison uses the servers as they were at
        // this call.
        _servers = servers;
        _panel.setTestResults(result);
        return true;
    }

    @Override
    public String getToolTipForTitle()
    {
        return TextFactory.getText("StatisticsView.tooltip");
    }

    @Override
    public String getNoDisplayMessage()
    {
        return TextFactory.getText("StatisticsView.no_selection");
    }

    @Override
    public String getUpdatePendingMessage()
    {
        // No message is given while an update is pending.
        return null;
    }

    private TestStatsPanel _panel;
    private List<ServerMetricDefinition> _servers;
}
