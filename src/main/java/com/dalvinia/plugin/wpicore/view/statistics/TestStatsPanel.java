/*
 * Shows the metrics of one load test result in a table, under a title row with refresh and export
 * buttons and a TestItemChooser. setTestResults hands the result to the chooser and puts the test
 * summary in the table. After that the panel serves as the chooser's listener: each callback looks
 * the chosen definition's set id up in the result's metric set map and passes definition and set
 * to the MetricSetTable. Export reads back the definition the table currently shows and writes it
 * to a file the user picks, while refresh works on the table alone.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.novocode.naf.swt.custom.FramedComposite;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetExporter;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.internal.Workbench;

@SuppressWarnings({ "unchecked", "rawtypes"})
public class TestStatsPanel extends Composite
        implements TestItemChooserListener, SelectionListener
{

    private Label _title_label;

    private TestItemChooser _chooser;
    private MetricSetTable _metrics_table;
    public int _selected_page_index;
    private LoadtestResult _result;

    private ToolItem _export_button;
    private ToolItem _refresh_button;

    // Uses a border layout: the top area holds the title row in its north and the chooser in its
    // south, and the framed table fills the center. In the title row the label stretches and the
    // toolbar keeps its natural width. Both toolbar items report to this panel's widgetSelected.
    public TestStatsPanel(Composite parent)
    {
        super(parent, SWT.NONE);

        setLayout(new BorderLayout());

        {
            Composite top_area = new Composite(this, SWT.NONE);
            top_area.setLayoutData(BorderLayout.NORTH);
            top_area.setLayout(new BorderLayout());

            {

                Composite title_area = new Composite(top_area, SWT.NONE);
                title_area.setLayoutData(BorderLayout.NORTH);
                GridLayout title_area_layout = new GridLayout(2, false);
                title_area_layout.marginBottom = 0;
                title_area_layout.marginTop = 0;
                title_area_layout.marginLeft = 3;
                title_area_layout.marginRight = 0;
                title_area_layout.marginHeight = 0;
                title_area_layout.marginWidth = 0;
                title_area.setLayout(title_area_layout);

                _title_label = new Label(title_area, SWT.NONE);
                _title_label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

                ToolBar toolbar = new ToolBar(title_area, SWT.FLAT | SWT.HORIZONTAL);
                toolbar.setLayoutData(new GridData(SWT.HORIZONTAL, SWT.FILL, false, false));

                _refresh_button = new ToolItem(toolbar, SWT.PUSH);
                _refresh_button.setImage(WPImageCache.getInstance().getImage("refresh.gif"));
                _refresh_button.setToolTipText(TextFactory.getText("TestStatsPanel.tooltip.refresh"));
                _refresh_button.addSelectionListener(this);

                _export_button = new ToolItem(toolbar, SWT.PUSH);
                _export_button.setImage(WPImageCache.getInstance().getImage("export.gif"));
                _export_button.setToolTipText(TextFactory.getText("TestStatsPanel.tooltip.export"));
                _export_button.addSelectionListener(this);
            }

            _chooser = new TestItemChooser(top_area, SWT.HORIZONTAL);
            _chooser.setLayoutData(BorderLayout.SOUTH);
            _chooser.addTestStatsChooserListener(this);

        }


        // The table's character width is the font's average character width plus 20 percent,
        // truncated: an average of 7 pixels gives 8.4, passed on as 8. The GC holds a native
        // resource, so it is disposed as soon as the metrics are read.
        GC gc = new GC(this);
        gc.setFont(this.getFont());
        FontMetrics fm = gc.getFontMetrics();
        int char_size = (int) (fm.getAverageCharWidth() * 1.2);
        gc.dispose();

        Composite table_area = new FramedComposite(this, SWT.SHADOW_ETCHED_IN);
        table_area.setLayoutData(BorderLayout.CENTER);
        table_area.setLayout(new FillLayout());

        _metrics_table = new MetricSetTable(table_area, char_size);

        _title_label.forceFocus();
    }

    public void setTestResults(LoadtestResult result)
    {
        // Passing the same object again returns at once, so the chooser keeps the user's current
        // selection. With no result loaded, a null argument also returns here.
        if(_result == result) return;  // Same test result

        _result = result;

        _title_label.setText(TextFactory.getText("TestStatsPanel.label.title")+" "+result.getName());

        // setTestStats selects the top-level item without notifying, so the summary set is put
        // into the table directly below.
        _chooser.setTestStats(result);

        TestSummaryMetricDefinition summary_set_def = result.getDefinition().getTestSummaryDefinition();
        _metrics_table.setMetricSet(summary_set_def, result.getMetricSetMap().getSet(summary_set_def.getSetId()));
    }

    // Exports whatever definition the table currently shows, fetching its set from the current
    // result by set id. If the dialog is cancelled, open returns null and nothing happens. An
    // IOException is only written to the debug log, and the user sees no message.
    private void exportStats()
    {
        FileDialog saveDialog = new FileDialog(
                Workbench.getInstance().getActiveWorkbenchWindow().getShell(), SWT.SAVE);
        saveDialog.setText(TextFactory.getText("TestStatsPanel.dialog.title"));
        saveDialog.setFileName("export.csv");
        String filename = saveDialog.open();
        if (filename != null)
        {
            try
            {
                File file = new File(filename);
                MetricSetDefinition set_def = _metrics_table.getSetDefinition();
                MetricSetTabularModel table;
                IMetricSet set = _result.getMetricSetMap().getSet(set_def.getSetId());
                // The tabular model depends on the definition's type. Summary, engine and profile
                // entry definitions, and any other type reaching the final branch, get a fixed
                // list of predefined metrics. Server and page definitions use
                // SimpleMetricSetTabularModel instead.
                if(set_def instanceof TestSummaryMetricDefinition)
                {
                    // Summary definitions that contain the average page duration metric use the
                    // default summary list; those without it use the PRE34 list.
                    if(set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR) >= 0)
                    {
                        table = new CustomMetricSetTabularModel(set_def, set,
                                PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);
                    }
                    else
                    {
                        table = new CustomMetricSetTabularModel(set_def, set,
                                PredefinedMetricDefinition.PRE34_SUMMARY_METRICS);
                    }
                }
                else if(set_def instanceof ServerMetricDefinition)
                {
                    table = new SimpleMetricSetTabularModel(set_def, set);
                }
                else if(set_def instanceof EngineMetricSetDefinition)
                {
                    table = new CustomMetricSetTabularModel(set_def, set,
                            PredefinedMetricDefinition.BASE_ENGINE_METRICS);
                }
                else if(set_def instanceof ProfileEntryMetricSetDefinition)
                {
                    table = new CustomMetricSetTabularModel(set_def, set,
                            PredefinedMetricDefinition.DEFAULT_PROFILE_ENTRY_METRICS);
                }
                else if(set_def instanceof PageMetricSetDefinition)
                {
                    table = new SimpleMetricSetTabularModel(set_def, set);
                }
                else
                {
                    table = new CustomMetricSetTabularModel(set_def, set,
                            PredefinedMetricDefinition.DEFAULT_TXN_METRICS);
                }

                MetricSetExporter exporter = new MetricSetExporter(table);

                exporter.export(file);
            }
            catch (IOException e)
            {
                Debug.log.out("TestStatsPanel.exportStats()", e);
            }
        }
    }

    // Each selection callback enables export and shows the chosen set, looked up by the
    // definition's set id in the current result.
    public void summarySelected()
    {
        _export_button.setEnabled(true);

        TestSummaryMetricDefinition set_def = _result.getDefinition().getTestSummaryDefinition();
        _metrics_table.setMetricSet(set_def,
            _result.getMetricSetMap().getSet(set_def.getSetId()));
    }

    public void profileEntrySelected(ProfileEntryMetricSetDefinition entry_def)
    {
        _export_button.setEnabled(true);

        _metrics_table.setMetricSet(entry_def,
            _result.getMetricSetMap().getSet(entry_def.getSetId()));
    }

    public void pageSelected(PageStepMetricSetDefinition page_def)
    {
        _export_button.setEnabled(true);

        _metrics_table.setMetricSet(page_def,
            _result.getMetricSetMap().getSet(page_def.getSetId()));
    }

    public void transactionSelected(TransactionMetricSetDefinition txn_def)
    {
        // Export is allowed only when the transaction definition has at least one metric
        // definition. With zero it stays disabled until another selection turns it back on.
        if(txn_def.getNumberDefinitions() > 0)
        {
            _export_button.setEnabled(true);
        }
        else
        {
            _export_button.setEnabled(false);
        }

        _metrics_table.setMetricSet(txn_def,
            _result.getMetricSetMap().getSet(txn_def.getSetId()));
    }

    public void serverSelected(ServerMetricDefinition server_def)
    {
        _export_button.setEnabled(true);

        _metrics_table.setMetricSet(server_def,
                _result.getMetricSetMap().getSet(server_def.getSetId()));
    }

    public void engineSelected(EngineMetricSetDefinition engine_def)
    {
        _export_button.setEnabled(true);

        _metrics_table.setMetricSet(engine_def,
                _result.getMetricSetMap().getSet(engine_def.getSetId()));
    }

    // Acts only on the table; the result and the chooser are left as they are.
    private void updateStats()
    {
        _metrics_table.update();
        //bring scrollbar selection to bottom
        _metrics_table.scrollToBottom();
    }

    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    public void widgetSelected(SelectionEvent e)
    {
        // The two toolbar buttons are told apart by event source.
        if(e.getSource() == _export_button)
        {
            exportStats();
        }
        else if(e.getSource() == _refresh_button)
        {
            updateStats();
        }
    }

    // Drops the result here and in the chooser and clears the table's selection. Because _result
    // becomes null, a later setTestResults with the same object is no longer skipped and rebuilds
    // everything.
    public void clearSelection()
    {
        _result = null;
        _chooser.clearSelection();
        _metrics_table.clearSelection();
    }
}
