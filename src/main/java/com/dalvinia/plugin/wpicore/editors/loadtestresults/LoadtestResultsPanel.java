/*
 * Builds an SWT panel for one load test result: a wrapping row of status fields (elapsed time,
 * estimated duration, engine capacity), a connectivity status label, report and properties toolbar
 * buttons, and a grid of chart panels, each bound to one MetricSelection. The grid size and
 * selections are resolved before any widget is built, from the profile's stored report settings or
 * else from plugin dialog settings and the built-in metric list. When built for a running test, it
 * registers with the LoadtestController and runs a one-second clock; each process event refreshes
 * elapsed time and summed engine capacity, and the finishing event stops the clock, enables the
 * report button and opens follow-up dialogs. Button clicks go to registered listeners through a
 * dispatcher proxy, and disposal unregisters and releases the timer and chart panels.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.controller.engines.CloudEngineStateManager;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineConnectivity;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.TestDurationConfiguration;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricSelection;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.loadtest.EditPanelUser;
import com.dalvinia.swt.MaximizableGridLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncClockUpdater;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.PropertyMap;

import java.util.List;
import java.util.NoSuchElementException;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Serves as the selection listener for both toolbar items, and as a process listener registered
 * with the LoadtestController only when built to listen for updates.
 */
public class LoadtestResultsPanel extends Composite implements SelectionListener, iProcessListener
{
  /**
   * _rows, _columns and _selections must be set before the chart area is built, because they size
   * the grid and the panel array; listen_for_updates true marks a running test and turns on the
   * clock, the controller listener and the in-flight editor.
   */
  public LoadtestResultsPanel(Composite parent, LoadtestResult result, boolean listen_for_updates)
  {
    super(parent, SWT.NONE);
    _shell = getShell();
    _result = result;

    // Initialize the location and setting of the chart panels
    boolean initialized = false;
    try
    {
      // A failure partway through can leave _rows or _selections half-set, for example when a
      // stored chart entry is rejected; setDefaultSettings then reassigns _rows, _columns and
      // _selections, so no partial layout survives.
      initialized = readInitialSettings(_result.getParentProfile().getReportSettings(REPORT_SETTINGS_ID));
    } catch (Exception e1)
    {
      // Don't let a borked set of initialization settings lead to a ui-less editor
      // Just don't initialize and we use the defaults
    }
    if (!initialized)
      setDefaultSettings();
    setLayout(new GridLayout(2, false));

    // Top Left Container for Elapsed Time, Estimated Time and Engine Capacity
    _status_label_container = new Composite(this, SWT.NONE);
    _status_label_container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    RowLayout topleft_layout = new RowLayout(SWT.HORIZONTAL);
    // Wrapping lets the three status fields move onto further lines when the panel is narrow
    // instead of being clipped.
    topleft_layout.wrap = true;
    topleft_layout.center = true;
    topleft_layout.fill = true;
    topleft_layout.spacing = 15;
    _status_label_container.setLayout(topleft_layout);

    // Top Left Status Items
    _elapsed = createStatusField(_status_label_container, "LoadtestResultsPanel.label.elapsed_time", 8);
    _est_duration = createStatusField(_status_label_container, "LoadtestResultsPanel.label.estimated_time", 8);
    _capacity = createStatusField(_status_label_container, "LoadtestResultsPanel.label.engine_capacity", 7);

    // Top Right Container for Status and Toolbar buttons
    Composite top_right_area = new Composite(this, SWT.NONE);
    top_right_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
    GridLayout top_right_area_layout = new GridLayout(4, false);
    top_right_area_layout.marginHeight = 0;
    top_right_area_layout.marginWidth = 0;
    top_right_area.setLayout(top_right_area_layout);

    // Status Area
    _status_label = new Label(top_right_area, SWT.NONE);
    _status_label.setForeground(ColorCache.RED);
    // Takes the worst connectivity across the result; for NORMAL the label stays blank here and
    // may later get the running-status text.
    EngineConnectivity connectivity_warning = EngineConnectivity.getWorstConnectivityIn(result);
    if (connectivity_warning != EngineConnectivity.NORMAL)
    {
      _status_label.setText(connectivity_warning.getWarningMessage());
      _status_label.setToolTipText(connectivity_warning.getWarningDescription());
    }
    // Passing null restores the default foreground, so intermittent errors show in normal text
    // while worse states stay red.
    if (connectivity_warning == EngineConnectivity.INTERMITTENT_ERRORS)
      _status_label.setForeground(null);
    _status_label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

    // Toolbar on Right Top, report button
    ToolBar toolbar1 = new ToolBar(top_right_area, SWT.FLAT);
    toolbar1.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
    _report_button = new ToolItem(toolbar1, SWT.FLAT);
    _report_button.setText(TextFactory.getText("Report..."));
    _report_button.setToolTipText(TextFactory.getText("LoadtestResultsPanel.tooltip.report_button"));
    _report_button.addSelectionListener(this);

    // Toolbar on Right Top, property button
    ToolBar toolbar2 = new ToolBar(top_right_area, SWT.FLAT);
    toolbar2.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
    _props_button = new ToolItem(toolbar2, SWT.FLAT);
    _props_button.setImage(WPImageCache.getInstance().getImage("case_props.gif"));
    _props_button.setToolTipText(TextFactory.getText("LoadtestResultsPanel.tooltip.props_button"));
    _props_button.addSelectionListener(this);

    // Main Panel, the container for all the chart panels
    Composite chart_area = new Composite(this, SWT.NONE);
    // The chart area spans both columns of this panel's grid and takes all extra space in both
    // directions.
    chart_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2));
    MaximizableGridLayout maximizable_layout = new MaximizableGridLayout(_rows, _columns);
    maximizable_layout.setSpacing(5, 5);
    chart_area.setLayout(maximizable_layout);

    // One chart panel per selection, so the panel count equals _rows * _columns as resolved above.
    _chart_panels = new SingleItemChartWithValuePanel[_selections.length];
    for (int i = 0; i < _chart_panels.length; i++)
      _chart_panels[i] = new SingleItemChartWithValuePanel(chart_area, _selections[i], maximizable_layout, _result);

    // Timers and Last Updates
    _elapsed.setText(DateUtil.toDurationString(0, 1));
    setEstimatedDurationField();
    // For a running test the report button stays disabled until update sees the finishing event;
    // the clock redraws _elapsed from _result every 1000 ms.
    if (listen_for_updates)
    {
      _running = true;
      _report_button.setEnabled(false);
      _report_button.setToolTipText(TextFactory.getText("LoadtestResultsPanel.tooltip.report_button_disabled"));
      LoadtestController.getInstance().addListener(this);
      _status_label.setText(TextFactory.getText("LoadtestResultsPanel.label.status"));
      _elapsedTimer = new AsyncClockUpdater(_result, _elapsed, 1000);
      _elapsedTimer.start();
    }

    // For a running test this returns at once because the clock owns _elapsed; otherwise it writes
    // the result's stored duration.
    updateTestDuration();

    // Removing the controller listener here also covers panels closed before the test ends, since
    // update only removes it on the finishing event.
    addDisposeListener(new DisposeListener()
    {
      public void widgetDisposed(DisposeEvent e)
      {
        LoadtestController.getInstance().removeListener(LoadtestResultsPanel.this);
        if (_elapsedTimer != null)
        {
          _elapsedTimer.shutdown();
          _elapsedTimer = null;
        }

        if (_chart_panels != null)
        {
          for (SingleItemChartWithValuePanel panel : _chart_panels)
            panel.dispose();
          _chart_panels = null;
        }

        _result = null;
      }
    });

    // Show the in-flight loadtest controls, if the test is in progress.
    if (listen_for_updates)
    {
      // The in-flight editor is read-only here, and any event from it recomputes the estimated
      // duration field.
      _inflight_editor = new InflightTestPlanEditor(this, new EditPanelUser()
      {
        public boolean isModifiable()
        {
          return false;
        }

        public boolean hasLegacyHostnameRedirect()
        {
          // N/A because this is a test in progress, the URLs should already be well configured.
          return false;
        }

        public void handleEvent(EventSource item)
        {
          setEstimatedDurationField();
        }
      });
      _inflight_editor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
    }
  }

  /**
   * Builds a title label and a value label in their own two-column composite and returns only the
   * value label. The value width hint is the average character width times width plus 5 pixels,
   * e.g. 7 px and 8 characters give 61 px; the GC holds a native resource, so it is disposed in
   * finally even if measuring fails.
   */
  private static Label createStatusField(Composite parent, String title, int width)
  {
    Composite comp = new Composite(parent, SWT.NONE);
    comp.setLayout(new GridLayout(2, false));

    Label title_lbl = new Label(comp, SWT.NONE);
    title_lbl.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
    title_lbl.setText(TextFactory.getText(title));

    Label status = new Label(comp, SWT.LEFT);
    GridData statusdata = new GridData(SWT.FILL, GridData.CENTER, true, false);
    GC gc = new GC(status);
    try
    {
      statusdata.widthHint = gc.getFontMetrics().getAverageCharWidth() * width + 5;
    }
    finally
    {
      gc.dispose();
    }
    status.setLayoutData(statusdata);

    return status;
  }

  /**
   * Runs on the UI thread via asyncExec, so _running and the controller status are read when the
   * runnable executes, not when this is called. When the configuration gives no estimate, the
   * playback duration from SystemProperties is read as minutes, e.g. 30 becomes 1,800,000 ms
   * before formatting.
   */
  private void setEstimatedDurationField()
  {
    _est_duration.getDisplay().asyncExec(new Runnable()
    {
      public void run()
      {
        // Remove the field if the test is not running, or the test is finished or empty.
        if (!_running || LoadtestController.getInstance().getStatus() == 3 || LoadtestController.getInstance().getStatus() == 0)
        {
          _est_duration.setVisible(false);
          return;
        }

        TestDurationConfiguration duration_config = LoadtestController.getInstance().getTestDurationConfiguration();
        if (duration_config == null)
          return; // Duration not calculated yet.

        Duration duration = duration_config.getEstimatedDuration(_result.getLoadProfile());
        if (duration == null)
          duration = new Duration(SystemProperties.getInstance().getPlaybackDuration(), Duration.Unit.MINUTES);
        _est_duration.setVisible(true);
        _est_duration.setText(DateUtil.toDurationString(duration.toMilliSeconds(), 1));
        // Relayouts only the changed field so the row can resize to the new text.
        _status_label_container.layout(new Control[] { _est_duration });
      }
    });
  }

  /**
   * A bandwidth-only metric configuration gets a single 1x1 chart of BANDWIDTH_OUT. Otherwise the
   * grid size comes from the plugin's dialog settings, falling back to 2x3 when a stored value
   * can't be parsed; e.g. a saved 3x4 grid gives 12 cells, and with 11 default metrics cell 11
   * reuses MIN_PAGE_DUR.
   */
  private void setDefaultSettings()
  {
    if (_result.getLoadProfile().getMetricCollectionConfig().isBandwidthMetricsOnly())
    {
      _rows = 1;
      _columns = 1;

      _selections = new MetricSelection[1];
      TestSummaryMetricDefinition test_summary_definition = _result.getDefinition().getTestSummaryDefinition();
      _selections[0] = new MetricSelection(test_summary_definition.getSetId(), test_summary_definition.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT));
    } else // Each panel which has a unique metric displayed
    {
      try
      {
        IDialogSettings settings = WpiCore.getDefault().getSettings("editor.loadtestresult");
        _rows = settings.getInt(SETTING_ROWS);
        _columns = settings.getInt(SETTING_COLS);
      } catch (NumberFormatException e)
      {
        _rows = 2;
        _columns = 3;
      }

      // One selection per grid cell. Cells beyond DEFAULT_METRICS use its last entry.
      _selections = new MetricSelection[_rows * _columns];
      TestSummaryMetricDefinition test_summary_definition = _result.getDefinition().getTestSummaryDefinition();
      for (int i = 0; i < _selections.length; i++)
        _selections[i] = new MetricSelection(test_summary_definition.getSetId(), test_summary_definition.findDefinitionIndex(DEFAULT_METRICS[Math.min(i, DEFAULT_METRICS.length - 1)]));
    }
  }

  /**
   * Read the previous charts settings. This call may not necessarily be successful. This can depend on the LoadTestResult or
   * the data stored.
   * 
   * @param initial_settings The stored settings for chart layout.
   * @return indication of <code>true</code> if the values were read correctly.
   */
  private boolean readInitialSettings(PropertyMap initial_settings)
  {
    // A null map means nothing was stored for this profile, so the caller falls back to defaults.
    if (initial_settings == null)
      return false;

    try
    {
      // A missing rows key is taken as no saved layout; a missing columns key is not caught here
      // and propagates to the constructor's catch.
      _rows = initial_settings.getInt(SETTING_ROWS);
    }
    catch (NoSuchElementException e)
    {
      return false;
    }

    _columns = initial_settings.getInt(SETTING_COLS);

    _selections = new MetricSelection[_rows * _columns];

    String settings;
    int num_panels = _selections.length;
    for (int i = 0; i < num_panels; i++)
    {
      settings = initial_settings.getString("chart" + i);
      // An entry with two or more commas is rejected by throwing, which the constructor catches to
      // use defaults: "a,b" passes because both searches find the same comma, "a,b,c" throws, and
      // an entry with no comma passes since both searches give -1.
      if (settings != null && settings.lastIndexOf(',') > settings.indexOf(','))
        throw new IllegalArgumentException();
      if (settings == null)
      {
        // Figure out which index out of the DEFAULT_METRICS to be used.
        try
        {
          _selections[i] = new MetricSelection(_result.getDefinition().getTestSummaryDefinition().getSetId(), _result.getDefinition().getTestSummaryDefinition()
              .findDefinitionIndex(DEFAULT_METRICS[i]));
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
          // User asked for charts larger than what is default in the default metrics array.
          _selections[i] = new MetricSelection(_result.getDefinition().getTestSummaryDefinition().getSetId(), _result.getDefinition().getTestSummaryDefinition()
              .findDefinitionIndex(DEFAULT_METRICS[DEFAULT_METRICS.length - 1]));
        }
      }
      else
      {
        _selections[i] = new MetricSelection(settings);
      }

    }
    return true;
  }

  /**
   * Stores the live chart panels' selections under REPORT_SETTINGS_ID in the parent profile,
   * replacing any earlier map.
   */
  public void saveSettings()
  {
    PropertyMap settings = new PropertyMap();
    savePanelSettings(settings, true);
    _result.getParentProfile().setReportSettings(REPORT_SETTINGS_ID, settings);
  }

  /**
   * With read_from_panels true, _selections is first rebuilt from the live chart panels, which
   * needs at least _rows * _columns panels; with false, _selections is written as it stands.
   * Entries are keyed "chart0" up to "chart" plus the cell count minus one.
   */
  private void savePanelSettings(PropertyMap properties, boolean read_from_panels)
  {
    properties.setInt(SETTING_ROWS, _rows);
    properties.setInt(SETTING_COLS, _columns);

    int num_panels = _rows * _columns;
    if (read_from_panels)
    {
      _selections = new MetricSelection[num_panels];
      for (int i = 0; i < num_panels; i++)
        _selections[i] = _chart_panels[i].getSelection();
    }

    for (int i = 0; i < num_panels; i++)
      properties.setString("chart" + i, _selections[i].saveAsString());
  }

  /**
   * AsyncUpdater posts the label text and the layout, so this can be called from controller
   * callbacks as well as from the constructor.
   */
  private void updateTestDuration()
  {
    if (_running)
    {
      return;
    }
    else
    {
      AsyncUpdater updater = AsyncUpdater.getInstance();
      updater.updateLabel(_elapsed, DateUtil.toDurationString(_result.getDuration(), 1));

      // Need to run layout job after possible change to element in top left panel
      updater.layout(_status_label_container, _elapsed);
    }

  }

  /**
   * Sums ENGINE_TOTAL_CAP over engines with a recent last sample; engines with no samples are
   * skipped and the sum is 0 when none qualify. E.g. with a 300000 ms duration the cutoff is
   * 240000 ms, so an engine at 250000 ms with capacity 500 counts and one at 200000 ms is skipped,
   * giving 500.
   */
  private void updateCapacityEstimate()
  {
    List<EngineMetricSetDefinition> engine_metrics = _result.getDefinition().getEngineDefinition().getEngineList();
    long result = 0L;
    for (EngineMetricSetDefinition definition : engine_metrics)
    {
      ISample sample = _result.getMetricSetMap().getSet(definition.getSetId()).getLastSample();
      if (sample == null)
        continue;

      // Skip engines whose last sample is more than a minute older than the test duration.
      Number t = (Number) sample.getMetric(definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME));
      Number n = (Number) sample.getMetric(definition.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_TOTAL_CAP));
      if (t.longValue() < _result.getDuration() - 60000L)
      {
        continue;
      }

      result += n.longValue();
    }
    AsyncUpdater updater = AsyncUpdater.getInstance();
    updater.updateLabel(_capacity, Long.toString(result));
    updater.layout(_status_label_container, _capacity);
  }

  /**
   * On OK the new grid size is adopted, existing selections are kept by index and new cells get
   * default metrics; e.g. going from 2x3 to 3x3 keeps the first 6 and gives cells 6 to 8
   * MAX_PAGE_DUR, HITS and CASES_PER_MIN. Returns true only when the dialog was confirmed; the
   * properties argument is not read.
   */
  public boolean editProperties(PropertyMap properties)
  {
    LoadtestResultsPanelPropertiesDialog dialog = new LoadtestResultsPanelPropertiesDialog(getShell(), _rows, _columns);
    if (dialog.open() == Window.OK)
    {
      _rows = dialog.getRows();
      _columns = dialog.getColumns();

      int num_panels = _rows * _columns;
      MetricSelection[] new_selections = new MetricSelection[num_panels];
      // Copies no more than the smaller of the new cell count and the current panel count, so a
      // shrinking grid drops the trailing selections.
      System.arraycopy(_selections, 0, new_selections, 0, Math.min(new_selections.length, _chart_panels.length));
      for (int i = 0; i < new_selections.length; i++)
      {
        if (new_selections[i] == null)
        {
          // New panel: use the matching default metric, or the last one if there are more panels than defaults.
          try
          {
            new_selections[i] = new MetricSelection(_result.getDefinition().getTestSummaryDefinition().getSetId(), _result.getDefinition().getTestSummaryDefinition()
                .findDefinitionIndex(DEFAULT_METRICS[i]));
          }
          catch (Exception e)
          {
            new_selections[i] = new MetricSelection(_result.getDefinition().getTestSummaryDefinition().getSetId(), _result.getDefinition().getTestSummaryDefinition()
                .findDefinitionIndex(DEFAULT_METRICS[DEFAULT_METRICS.length - 1]));
          }
        }
      }
      _selections = new_selections;

      // Save panel settings
      PropertyMap settings_store = _result.getParentProfile().getReportSettings(REPORT_SETTINGS_ID);
      if (settings_store == null)
      {
        settings_store = new PropertyMap();
        _result.getParentProfile().setReportSettings(REPORT_SETTINGS_ID, settings_store);
      }
      savePanelSettings(settings_store, false);

      // Save as default
      if (dialog.isSaveAsDefault())
      {
        IDialogSettings settings = WpiCore.getDefault().getSettings("editor.loadtestresult");
        settings.put(SETTING_ROWS, _rows);
        settings.put(SETTING_COLS, _columns);
      }

      return true;
    }
    return false;
  }

  public void widgetDefaultSelected(SelectionEvent e)
  {
    // no-op
  }

  /**
   * Calls through _listener reach every target added with addLoadtestResultsPanelListener.
   */
  public void widgetSelected(SelectionEvent e)
  {
    if (e.getSource() == _report_button)
      _listener.showReport();
    else if (e.getSource() == _props_button)
      _listener.editProperties();
  }

  /**
   * Called by the LoadtestController with each process event; all widget changes go through
   * AsyncUpdater or asyncExec.
   */
  public void update(ProcessEvent e)
  {
    // Refresh the elapsed time and engine capacity.
    updateTestDuration();
    updateCapacityEstimate();

    // Hide the in-flight controls.
    if (e.getType() == 2 && _inflight_editor != null)
      AsyncUpdater.getInstance().updateVisibility(_inflight_editor.getControl(), false);

    // If the loadtest is finished
    if (e.getType() == 2 && e.getPercentFinished() == 100)
    {
      // Update the ui so that is give a proper idea of when the test is finished.
      _running = false;
      // Setting _running false makes setEstimatedDurationField hide the estimate on its next run
      // and lets updateTestDuration write the stored duration instead of returning.
      _elapsedTimer.shutdown();
      _elapsedTimer = null;
      AsyncUpdater.getInstance().updateTooltip(_report_button, TextFactory.getText("LoadtestResultsPanel.tooltip.report_button"));
      AsyncUpdater.getInstance().updateEnabledState(_report_button, true);
      AsyncUpdater.getInstance().updateLabel(_status_label, "");
      LoadtestController.getInstance().removeListener(this);

      // Ask the user if they would like to see the loadtest report.
      ShowLoadtestReportDialog dialog = new ShowLoadtestReportDialog(_shell, _listener);
      // The report prompt is opened first, then the cloud prompt, and the cloud prompt only while
      // unterminated cloud configurations remain.
      AsyncUpdater.getInstance().openDialog(dialog);

      // If there are cloud engines, ask whether to terminate them.
      CloudEngineStateManager cloudmanager = EngineConfigurationManager.INSTANCE.getCloudEngineManager();
      int cloud_engines = cloudmanager.getUnterminatedCloudConfigurationCount();
      if (cloud_engines > 0)
      {
        TerminateCloudEnginesDialog cloud_dialog = new TerminateCloudEnginesDialog(_shell, "c.w.p.w.e.l.TerminateCloudEnginesDialog.AT_TEST_END");
        AsyncUpdater.getInstance().openDialog(cloud_dialog);
      }
    }
  }

  public void addLoadtestResultsPanelListener(LoadtestResultsPanelListener listener)
  {
    _listener_manger.addTarget(listener);
  }

  public void removeLoadtestResultsPanelListener(LoadtestResultsPanelListener listener)
  {
    _listener_manger.removeTarget(listener);
  }

  /**
   * Field initializers run in textual order before the constructor body, so the dispatcher must be
   * declared before _listener, which is the proxy it returns.
   */
  private MethodDispatcher _listener_manger = new MethodDispatcher(LoadtestResultsPanelListener.class);
  protected LoadtestResultsPanelListener _listener = (LoadtestResultsPanelListener) MethodDispatcher.getImplementation(_listener_manger);

  /**
   * Set to null on dispose, so no method that reads it may run after disposal.
   */
  LoadtestResult _result;
  /**
   * True only from construction with listen_for_updates until the finishing event.
   */
  private boolean _running = false;
  private int _rows;
  private int _columns;
  /**
   * Holds _rows * _columns entries after settings are loaded, indexed in the same order as the
   * chart panels and the stored "chartN" keys.
   */
  private MetricSelection _selections[];

  private final Shell _shell;
  private final Label _est_duration;
  private final Label _elapsed;
  private final Label _capacity;
  private final ToolItem _report_button;
  private final ToolItem _props_button;
  private final Label _status_label;
  /**
   * Null when the panel does not listen for updates, and after the finishing event or disposal.
   */
  AsyncClockUpdater _elapsedTimer;
  private SingleItemChartWithValuePanel[] _chart_panels;
  InflightTestPlanEditor _inflight_editor = null;
  private final Composite _status_label_container;

  private static final String SETTING_ROWS = "rows";
  private static final String SETTING_COLS = "columns";
  /**
   * Key of this panel's layout map inside the parent profile's report settings.
   */
  private static final String REPORT_SETTINGS_ID = "chartpanel";
  /**
   * The order sets the default metric for each cell index, and the last entry fills any cells
   * beyond the end of the array.
   */
  private static final MetricDefinition[] DEFAULT_METRICS = new MetricDefinition[] {
      PredefinedMetricDefinition.TOTAL_USERS,
      PredefinedMetricDefinition.AVG_PAGE_DUR,
      PredefinedMetricDefinition.TOTAL_PAGES_FAILED,
      PredefinedMetricDefinition.HITS_SEC,
      PredefinedMetricDefinition.PAGES_PER_SEC,
      PredefinedMetricDefinition.BANDWIDTH_OUT,
      PredefinedMetricDefinition.MAX_PAGE_DUR,
      PredefinedMetricDefinition.HITS,
      PredefinedMetricDefinition.CASES_PER_MIN,
      PredefinedMetricDefinition.PAGES_COMPLETED,
      PredefinedMetricDefinition.MIN_PAGE_DUR
  };
}
