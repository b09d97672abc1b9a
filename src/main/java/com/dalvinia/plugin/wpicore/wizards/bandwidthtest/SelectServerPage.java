/*
 * Lets the user pick a server host found in recorded HTTP test cases, a connectivity type from
 * radio buttons, and a target network speed. analyzeTestcases walks the test cases with a
 * BandwidthUpdater, which fills a host-sorted map of page hit counts and bandwidth estimators.
 * populateServerCombo lists those hosts and preselects the busiest one. That selection goes
 * through notifyServerSelected, which presets the speed and connectivity and, when no default
 * connectivity is known, submits a background check whose late result is dropped if the page state
 * has moved on. The page is complete only with exactly one radio, a server and a speed chosen, and
 * complete or revert pushes or clears the host and connectivity on the wizard.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.TestCaseEnumerationAdapter;
import com.webperfcenter.trainer.model.TestCaseEnumerator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.RecordedBandwidthEstimator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.plugin.wpicore.utils.TaskCompletionHandler;
import com.dalvinia.plugin.wpicore.utils.TaskWithDeferredDisplayUpdate;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedCombo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * The {@link WizardPage wizard page} used to select the server to run the
 * bandwidth test against and its connectivity. Also allows user to select the
 * target bandwidth.
 */
class SelectServerPage extends WizardPage implements CompletablePage {
  /**
   * Builds the speeds offered: settings from ETHERNET_SPEED up to p_speed, plus the server
   * provider speeds below p_speed. p_speed is then added itself, because SortedSet subSet and
   * headSet both exclude their upper bound.
   */
  protected SelectServerPage(String p_page_name, NetworkSpeedSetting p_speed) {
    super(p_page_name);
    SortedSet<NetworkSpeedSetting> speeds = new TreeSet<NetworkSpeedSetting>(
        NetworkSpeedSettingManager
            .getInstance()
            .getSettings()
            .subSet(NetworkSpeedSettingManager.ETHERNET_SPEED, p_speed)); // from
                                                                          // ethernet
                                                                          // speed
                                                                          // to
                                                                          // max
                                                                          // speed
    speeds.addAll(NetworkSpeedSettingManager.SERVER_PROVIDER_SPEEDS
        .headSet(p_speed)); // plus server provider speeds below max speed
    // now add the max speed itself
    speeds.add(p_speed);
    // A private manager over just these speeds, so the speed combo offers only them and
    // getSettingForValue maps a measured bandwidth onto one of them.
    _speed_manager = new NetworkSpeedSettingManager(speeds);
  }

  @Override
  public void createControl(Composite p_parent) {
    // A two-column grid: server label and combo, the connectivity group spanning both columns,
    // then the speed label and combo.
    Composite parent = new Composite(p_parent, SWT.NONE);
    parent.setLayout(new GridLayout(2, false));
    Label server_label = new Label(parent, SWT.NONE);
    server_label.setText(TextFactory.getText("Server"));
    _server_selection = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
    Control connectivity_group = createConnectivityGroup(parent);
    connectivity_group
        .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
    Label est_bandwidth_label = new Label(parent, SWT.NONE);
    est_bandwidth_label
        .setText(TextFactory
            .getText("BandwidthWizard.SelectServerPage.expected_bandwidth"));
    _speed_selection = new NetworkSpeedCombo(parent, _speed_manager);
    // Must run after the speed combo and the radio buttons exist, because preselecting a server
    // sets the speed, sets the radios and counts them for completion.
    populateServerCombo();
    _server_selection.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent p_event) {
        String selectedserver = ((Combo) p_event.widget).getText();
        notifyServerSelected(selectedserver);
        return;
      }
    });
    setControl(parent);
    return;
  }

  private Control createConnectivityGroup(Composite parent) {
    Group connectivity_group = new Group(parent, SWT.NONE);
    connectivity_group
        .setText(TextFactory
            .getText("BandwidthWizard.SelectServerPage.connectivity_group"));
    connectivity_group.setLayout(new RowLayout(SWT.VERTICAL));
    // A manual radio click cancels any pending connectivity check, so its late result cannot
    // overwrite the user's choice.
    SelectionListener connectivity_listener = new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        cancelConnectivityAnalyzer();
        updatePageComplete();
        return;
      }
    };
    ServerTestConnectivity[] connectivity_types = ServerTestConnectivity
        .values();
    // Buttons are stored in enum ordinal order, which setSelectedConnectivityType relies on to map
    // a value to its button.
    _connectivity_types = new Button[connectivity_types.length];
    for (int idx = 0; idx < connectivity_types.length; ++idx) {
      _connectivity_types[idx] = createConnectivityButton(connectivity_group,
          connectivity_types[idx], connectivity_listener);
    }
    return connectivity_group;
  }

  private Button createConnectivityButton(Composite p_parent,
      ServerTestConnectivity p_stc, SelectionListener p_listener) {
    Button btn = new Button(p_parent, SWT.RADIO);
    btn.setText(TextFactory
        .getText("BandwidthWizard.SelectServerPage." + p_stc.name()));
    // The enum value rides on the button so getConnectivity can read it back.
    btn.setData(p_stc);
    btn.addSelectionListener(p_listener);
    return btn;
  }

  /**
   * Allows the page to prepare the list of servers contacted in the input set
   * of {@link HTTPTestCase test cases}; the results can be retrieved with
   * {@link #getEstimatedRecordingBandwidthToServer getEstimatedRecordingBandwidthToServer}.
   */
  void analyzeTestcases(Collection<HTTPTestCase> p_testcases,
      HttpTransaction p_selection) {
    // Results from any earlier analysis are discarded, so the map holds only hosts from this call.
    _server_bandwidth.clear();
    BandwidthUpdater updater = new BandwidthUpdater(p_selection);
    new TestCaseEnumerator(p_testcases, updater).enumerate();
    // If enumeration never reached the selected transaction, it is fed in directly with number 0
    // so its host still gets an entry and an estimate.
    if (p_selection != null && !updater._selected_transaction_processed) {
      updater.transaction(p_selection, 0);
    }
    // Analysis may run before createControl; the combo is only refilled once it exists.
    if (_server_selection != null) {
      populateServerCombo();
      Composite parent = _server_selection.getParent();
      // Relayout so the combo resizes to fit the new host names.
      parent.layout(new Control[] { _server_selection });
    }
  }

  /**
   * Enumeration callback that groups page hits and transaction bandwidth by request host,
   * restricted to the selected transaction's host when one is given.
   */
  class BandwidthUpdater extends TestCaseEnumerationAdapter {
    BandwidthUpdater(HttpTransaction p_selected_transaction) {
      _selected_transaction = p_selected_transaction;
      _host_match = p_selected_transaction == null ? null : BandwidthTestWizard
          .getHost(p_selected_transaction.getRequest());
      return;
    }

    private final String _host_match;
    private final HttpTransaction _selected_transaction;

    private ServerCharacteristics getCharacteristics(HttpTransaction txn) {
      String host = BandwidthTestWizard.getHost(txn.getRequest());
      // With a selected transaction, any other host yields null and is skipped, so the map ends
      // with at most that one host.
      if (_host_match != null && !_host_match.equals(host)) {
        return null;
      }
      // Entries are created lazily, so only hosts actually seen appear in the combo.
      ServerCharacteristics sc = _server_bandwidth.get(host);
      if (sc == null) {
        sc = new ServerCharacteristics();
        _server_bandwidth.put(host, sc);
      }
      return sc;
    }

    @Override
    public void webPage(WebPage p_page, int p_number) {
      HttpTransaction txn = p_page.getPageTransaction();
      if (txn == null) {
        return;
      }
      ServerCharacteristics sc = getCharacteristics(txn);
      if (sc != null) {
        // Only page-level transactions count as hits; these counts decide which server is
        // preselected.
        sc._page_hit_count++;
      }
      return;
    }

    @Override
    public void transaction(HttpTransaction txn, int p_number)
        throws RuntimeException {
      ServerCharacteristics sc = getCharacteristics(txn);
      if (sc == null) {
        return;
      }
      sc._bandwidth_estimate.update(txn);
      // Matched by identity, not equals, so only the very same transaction object sets the flag.
      _selected_transaction_processed |= txn == _selected_transaction;
      return;
    }

    boolean _selected_transaction_processed = false;
  }

  private void populateServerCombo() {
    // Keys come out in TreeMap order and values iterate in the same order, so the loop index lines
    // up with the combo items.
    String items[] = _server_bandwidth.keySet().toArray(
        new String[_server_bandwidth.size()]);
    _server_selection.setItems(items);
    int best_server_index = -1;
    int best_server_page_hits = -1;
    int index = 0;
    for (ServerCharacteristics sc : _server_bandwidth.values()) {
      // Strict greater-than keeps the first of a tie. For hits a=2, b=5, c=5, index 1 (b) is
      // chosen. Starting at -1 means any non-empty map selects a server, even with zero hits.
      if (sc._page_hit_count > best_server_page_hits) {
        best_server_page_hits = sc._page_hit_count;
        best_server_index = index;
      }
      ++index;
    }
    if (best_server_index >= 0) {
      _server_selection.select(best_server_index);
      notifyServerSelected(items[best_server_index]);
    }
    else {
      // No hosts means no selection, so the page is marked incomplete.
      updatePageComplete();
    }
    return;
  }

  void updatePageComplete() {
    // Radios are counted rather than just tested, so completion needs exactly one selected.
    int connectivities = 0;
    for (Button btn : _connectivity_types) {
      if (btn.getSelection()) {
        ++connectivities;
      }
    }
    setPageComplete(connectivities == 1
        && _server_selection.getSelectionIndex() >= 0
        && _speed_selection.getSelection() != null);
  }

  void notifyServerSelected(String p_server) {
    cancelConnectivityAnalyzer();
    // An unknown host returns early, leaving speed, radios and completion as they were.
    RecordedBandwidthEstimator bandwidth = getEstimatedRecordingBandwidthToServer(p_server);
    if (bandwidth == null) {
      return;
    }
    // A bandwidth with no matching setting leaves the current speed selection unchanged.
    NetworkSpeedSetting setting = _speed_manager.getSettingForValue(bandwidth
        .getBandwidthFromServerInBitsPerSecond());
    if (setting != null) {
      _speed_selection.setSelection(setting);
    }
    ServerTestConnectivity connectivity = _server_default_connectivity
        .get(p_server);
    // A null default clears every radio, so the page stays incomplete until the background result
    // arrives or the user picks one.
    setSelectedConnectivityType(connectivity);
    if (connectivity == null) {
      final String host = p_server;
      // Host resolution in evaluateConnectivity runs on the background executor; the handler then
      // applies the result.
      _connectivity_analysis_task = CoreThreadUtils
          .getBackgroundTaskExecutorService()
          .submit(
              new TaskWithDeferredDisplayUpdate<ServerTestConnectivity>(
                  new Callable<ServerTestConnectivity>() {
                    public ServerTestConnectivity call() {
                      return ServerTestConnectivity
                          .evaluateConnectivity(host);
                    }
                  }, new TaskCompletionHandler<ServerTestConnectivity>() {
                    public void handleResult(ServerTestConnectivity p_value) {
                      // The result is dropped if another server is now selected, the task was
                      // cancelled or cleared, or the wizard has left this page.
                      if (!host.equals(getSelectedServer())
                          || _connectivity_analysis_task == null
                          || _connectivity_analysis_task.isCancelled()
                          || getContainer().getCurrentPage() != SelectServerPage.this) {
                        return;
                      }
                      setSelectedConnectivityType(p_value);
                      updatePageComplete();
                    }
                  }, getControl()));
    }
    updatePageComplete();
    return;
  }

  void cancelConnectivityAnalyzer() {
    if (_connectivity_analysis_task != null) {
      // Clearing the field as well as cancelling makes the handler's null check reject a result
      // already in flight.
      _connectivity_analysis_task.cancel(true);
      _connectivity_analysis_task = null;
    }
    return;
  }

  public String getSelectedServer() {
    // Returns null before the controls exist or when no item is selected.
    if (_server_selection == null) {
      return null;
    }
    int selection = _server_selection.getSelectionIndex();
    if (selection < 0) {
      return null;
    }
    return _server_selection.getItem(selection);
  }

  public ServerTestConnectivity getConnectivity() {
    if (_connectivity_types != null) {
      for (Button btn : _connectivity_types) {
        if (btn.getSelection()) {
          // Returns the first selected button's enum; with radios there is at most one.
          return (ServerTestConnectivity) btn.getData();
        }
      }
    }
    return null;
  }

  RecordedBandwidthEstimator getEstimatedRecordingBandwidthToServer(
      String p_server) {
    // Null when no server is given or the host was not seen in the analysis.
    RecordedBandwidthEstimator estimate = null;
    if (p_server != null) {
      ServerCharacteristics sc = _server_bandwidth.get(p_server);
      if (sc != null) {
        estimate = sc._bandwidth_estimate;
      }
    }
    return estimate;
  }

  public RecordedBandwidthEstimator getEstimatedRecordingBandwidthToServer() {
    return getEstimatedRecordingBandwidthToServer(getSelectedServer());
  }

  public NetworkSpeedSetting getTargetBandwidth() {
    if (_speed_selection == null) {
      return null;
    }
    return _speed_selection.getSelection();
  }

  /**
   * A null value gives index -1, which matches no button and so deselects all of them.
   */
  void setSelectedConnectivityType(ServerTestConnectivity p_connectivity) {
    int sel = -1;
    if (p_connectivity != null) {
      sel = p_connectivity.ordinal();
    }
    for (int idx = _connectivity_types.length - 1; idx >= 0; --idx) {
      _connectivity_types[idx].setSelection(idx == sel);
    }
    return;
  }

  @Override
  public void complete() {
    // Pushes the chosen host and connectivity to the wizard; revert clears both to null.
    BandwidthTestWizard wizard = (BandwidthTestWizard) getWizard();
    wizard.setSelectedHost(getSelectedServer());
    wizard.setConnectivity(getConnectivity());
    return;
  }

  @Override
  public void revert() {
    BandwidthTestWizard wizard = (BandwidthTestWizard) getWizard();
    wizard.setSelectedHost(null);
    wizard.setConnectivity(null);
    return;
  }

  private Combo _server_selection;
  NetworkSpeedCombo _speed_selection;
  private Button[] _connectivity_types;
  Future<ServerTestConnectivity> _connectivity_analysis_task = null;
  /**
   * Sorted by host name, which fixes the combo order and the index mapping in populateServerCombo.
   */
  final SortedMap<String, ServerCharacteristics> _server_bandwidth = new TreeMap<String, ServerCharacteristics>();
  /**
   * Per-host connectivity consulted before a background check is started; hosts without an entry
   * trigger the check.
   */
  final Map<String, ServerTestConnectivity> _server_default_connectivity = new HashMap<String, ServerTestConnectivity>();
  final NetworkSpeedSettingManager _speed_manager;

  static class ServerCharacteristics {
    /**
     * Incremented once per page transaction to this host.
     */
    public int _page_hit_count = 0;
    public final RecordedBandwidthEstimator _bandwidth_estimate = new RecordedBandwidthEstimator();
  }
}
