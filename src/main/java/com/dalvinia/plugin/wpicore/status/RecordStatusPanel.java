package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.recorder.HttpTypeClassifier;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.trainer.recorder.iHTTPRecorderListener;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Status panel for recording.
 */
public class RecordStatusPanel extends Composite
    implements iHTTPRecorderListener, ConnectionListener, TransactionListener {
  /**
   * Constructor for RecordStatusPanel.
   * @param parent Composite
   * @param title_font Font
   */
  public RecordStatusPanel(Composite parent, Font title_font) {
    super(parent, SWT.NONE);
    // Six equal columns. The title spans all six, each counter label takes three, and each
    // activity icon takes two.
    GridLayout layout = new GridLayout(6, true);
    this.setLayout(layout);
    Label title = new Label(this, SWT.CENTER);
    title.setText(TextFactory.getText("Record"));
    title.setFont(title_font);

    GridData layout_data = new GridData(GridData.FILL_HORIZONTAL);
    layout_data.grabExcessHorizontalSpace = true;
    layout_data.grabExcessVerticalSpace = false;
    layout_data.horizontalSpan = 6;
    title.setLayoutData(layout_data);

    // Each of the six counter labels gets its own GridData, spanning three columns. Two
    // labels fill a row, so creation order gives the rows: pages and time, URLs and Kbytes,
    // connections and errors.
    layout_data = new GridData(GridData.FILL_HORIZONTAL);
    layout_data.grabExcessHorizontalSpace = true;
    layout_data.grabExcessVerticalSpace = false;
    layout_data.horizontalSpan = 3;
    _pages_label = new Label(this, SWT.LEFT);
    _pages_text = " " + TextFactory.getText("Pages");
    _pages_label.setLayoutData(layout_data);
    _time_label = new Label(this, SWT.RIGHT);
    _time_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

    _urls_label = new Label(this, SWT.LEFT);
    _urls_text = " " + TextFactory.getText("URLs");
    _urls_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
    _bytes_label = new Label(this, SWT.RIGHT);
    _bytes_text = " " + TextFactory.getText("Kbytes");
    _bytes_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

    _connections_label = new Label(this, SWT.LEFT);
    _connections_text1 = " " + TextFactory.getText("RecordStatus.label.conn1");
    _connections_text2 = " " + TextFactory.getText("RecordStatus.label.conn2");
    _connections_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
    _errors_label = new Label(this, SWT.RIGHT);
    _errors_text = " " + TextFactory.getText("Errors");
    _errors_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

    // Each icon label spans two columns and two rows, so the three icons fill one six-column band.
    layout_data = new GridData(GridData.FILL_HORIZONTAL);
    layout_data.grabExcessHorizontalSpace = true;
    layout_data.grabExcessVerticalSpace = false;
    layout_data.verticalSpan = 2;
    layout_data.horizontalSpan = 2;
    _send_label = new Label(this, SWT.CENTER);
    _send_label.setLayoutData(layout_data);
    _send_on = WPImageCache.getInstance().getImage("icons/", "sending-active.png");
    _send_off = WPImageCache.getInstance().getImage("icons/", "sending-disabled.png");
    _send_label.setImage(_send_off);
    _wait_label = new Label(this, SWT.CENTER);
    _wait_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 2));
    _wait_on = WPImageCache.getInstance().getImage("icons/", "waiting-active.png");
    _wait_off = WPImageCache.getInstance().getImage("icons/", "waiting-disabled.png");
    _wait_label.setImage(_wait_off);
    _receive_label = new Label(this, SWT.CENTER);
    _receive_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 2));
    _receive_on = WPImageCache.getInstance().getImage("icons/", "receiving-active.png");
    _receive_off = WPImageCache.getInstance().getImage("icons/", "receiving-disabled.png");
    _receive_label.setImage(_receive_off);

    Recorder r = Recorder.getInstance();
    r.addRecorderListener(this);
    r.addServerConnectionListener(this);

    // Undoes both registrations above when the panel is disposed. Otherwise the singleton recorder
    // keeps calling a panel whose labels are gone.
    this.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        Recorder r = Recorder.getInstance();
        r.removeRecorderListener(RecordStatusPanel.this);
        r.removeServerConnectionListener(RecordStatusPanel.this);
      }
    });
    // updateStatus reads _updater, so it must be assigned before the call below.
    _updater = AsyncUpdater.getInstance();
    this.updateStatus();
  }

  /**
    * Called when the status of the recording changes.
    */
  private void updateStatus() {
    _updater.updateLabel(_pages_label, _num_pages + _pages_text);
    _updater.updateLabel(_urls_label, _num_urls + _urls_text);
    // Integer division truncates, so 1536 bytes shows as 1 and anything under 1024 shows as 0.
    _updater.updateLabel(_bytes_label, (_bytes / 1024) + _bytes_text);
    // Shows the total connections, then the first text, then the currently open connections, then
    // the second text.
    _updater.updateLabel(_connections_label,
                         _num_connections + _connections_text1 + _open_connections + _connections_text2);
    _updater.updateLabel(_errors_label, _num_errors + _errors_text);
    // _start_time is 0 until the first command is recorded, and the clock shows zero duration
    // until then.
    if (_start_time == 0) {
      _updater.updateLabel(_time_label, DateUtil.toDurationString(0, 0));
    } else {
      _updater.updateLabel(_time_label, DateUtil.toDurationString(System.currentTimeMillis() - _start_time, 0));
    }
    // An icon is active while at least one connection is in that phase. Its tooltip lists those
    // connections' URLs.
    if (_num_sending.size() == 0) {
      _updater.updateLabel(_send_label, _send_off);
      _updater.updateTooltip(_send_label, "");
    } else {
      _updater.updateLabel(_send_label, _send_on);
      _updater.updateTooltip(_send_label, buildTooltip(_num_sending));
    }
    if (_num_waiting.size() == 0) {
      _updater.updateLabel(_wait_label, _wait_off);
      _updater.updateTooltip(_wait_label, "");
    } else {
      _updater.updateLabel(_wait_label, _wait_on);
      _updater.updateTooltip(_wait_label, buildTooltip(_num_waiting));
    }
    if (_num_receiving.size() == 0) {
      _updater.updateLabel(_receive_label, _receive_off);
      _updater.updateTooltip(_receive_label, "");
    } else {
      _updater.updateLabel(_receive_label, _receive_on);
      _updater.updateTooltip(_receive_label, buildTooltip(_num_receiving));
    }
  }

  /**
   * Build tooltip from handlers.
   * @param handlers Set
   * @return String
   */
  private String buildTooltip(Set<ChannelConnectionHandler> handlers) {
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (ChannelConnectionHandler handler : handlers) {
      if (first) {
        first = false;
      } else {
        builder.append("\n");
      }
      builder.append(
          ( (HttpRequest)
           ( (ServerConnectionHandler) handler).
           getAssembler().getMessage()).
          getFullURL(false));
    }
    return builder.toString();
  }

  /**
   * Called by recorder when a command has been recorded.
   * @param txn HttpTransaction
   */
  public void finishedCommand(HttpTransaction txn) {
    _num_urls++;
    _bytes += txn.getRequest().getLength();
    _bytes += txn.getResponse().getLength();
    if (HttpTypeClassifier.isHttpError(txn)) {
      _num_errors++;
    }
    // This update runs before _start_time is set, so on the first command the time label still
    // shows zero.
    this.updateStatus();
    // _clock_updater is null after construction and after stopped(). The clock therefore starts at
    // the first finished command of a recording, not in started(), so idle time before that
    // command is not counted.
    if (_clock_updater == null) {
      _start_time = System.currentTimeMillis();
      _clock_updater = new RecordClockUpdater(_start_time, _time_label, _updater);
      _clock_updater.start();
    }
  }

  /**
   * Called by recorder when a web page has been recorded.
   * @param wp WebPage
   */
  public void finishedWebPage(WebPage wp) {
    _num_pages++;
    this.updateStatus();
  }

  /**
   * Called by recorder when recording starts.
   */
  public void started() {
    // Counters and phase sets reset for each recording. The clock restarts on the next finished
    // command.
    _num_pages = _num_urls = _bytes = 0;
    _start_time = 0;
    _num_connections = _open_connections = 0;
    _num_errors = 0;
    _num_sending.clear();
    _num_waiting.clear();
    _num_receiving.clear();
    this.updateStatus();
  }

  /**
   * Called by recorder when recording stops.
   */
  public void stopped() {
    // Only the phase sets are cleared, so the final totals stay on display after recording stops.
    _num_sending.clear();
    _num_waiting.clear();
    _num_receiving.clear();
    this.updateStatus();
    if (_clock_updater != null) {
      _clock_updater.shutdown();
      _clock_updater = null;
    }
  }

  /**
   * Called by recorder when a server connection is initiated.
   * @param handler ChannelConnectionHandler
   */
  public void connectionInitiated(ChannelConnectionHandler handler) {
    _open_connections++;
    _num_connections++;
    this.updateStatus();
    // Transaction events are heard only for connections seen here. connectionClosed removes the
    // listener again.
    handler.addTransactionListener(this);
  }

  /**
   * Called by recorder when a server connection is opened.
   * @param handler ChannelConnectionHandler
   */
  public void connectionOpened(ChannelConnectionHandler handler) {}

  /**
   * Called by recorder when a server connection has closed.
   * @param handler ChannelConnectionHandler
   * @param error Error
   */
  public void connectionClosed(ChannelConnectionHandler handler, com.webperfcenter.util.Error error) {
    // The guard keeps the open count from going below zero, for example when a close arrives for a
    // connection initiated before started() reset the counts.
    if (_open_connections > 0) {
      _open_connections--;
    }
    // A close with an error counts toward the same total as HTTP error responses.
    if (error != null) {
      _num_errors++;
    }
    this.updateStatus();
    handler.removeTransactionListener(this);
  }

  /**
   * Called by recorder when a transaction is restarted.
   * @param txn HttpTransaction
   * @param handler ChannelConnectionHandler
   */
  public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
  }

  /**
   * Called by recorder when a request begins to be sent.
   * @param txn HttpTransaction
   * @param handler ChannelConnectionHandler
   */
  public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
    // A handler moves from sending to waiting to receiving and is then removed. The sets count a
    // handler once per phase.
    _num_sending.add(handler);
    this.updateStatus();
  }

  /**
   * Called when the last byte of a request is sent.
   * @param txn HttpTransaction
   * @param handler ChannelConnectionHandler
   */
  public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
    _num_sending.remove(handler);
    _num_waiting.add(handler);
    this.updateStatus();
  }

  /**
   * Called when the response begins to return.
   * @param txn HttpTransaction
   * @param handler ChannelConnectionHandler
   */
  public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
    _num_waiting.remove(handler);
    _num_receiving.add(handler);
    this.updateStatus();
  }

  /**
   * Called when the last byte of the response for the current command is received.
   * @param txn HttpTransaction
   * @param handler ChannelConnectionHandler
   */
  public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
    _num_receiving.remove(handler);
    this.updateStatus();
  }

  /**
   * Called by recorder when an error is encountered during a transaction.
   * @param txn HttpTransaction
   * @param handler ChannelConnectionHandler
   * @param error Error
   */
  public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler,
                                 com.webperfcenter.util.Error error) {
    // Removing from all three sets clears the handler whichever phase it failed in. Removing an
    // absent element does nothing.
    _num_sending.remove(handler);
    _num_receiving.remove(handler);
    _num_waiting.remove(handler);
    this.updateStatus();
  }

  //fields
  private AsyncUpdater _updater;
  private Label _pages_label;
  private String _pages_text;
  private Label _time_label;
  private Label _urls_label;
  private String _urls_text;
  private Label _bytes_label;
  private String _bytes_text;
  private Label _connections_label;
  private String _connections_text1;
  private String _connections_text2;
  private Label _errors_label;
  private String _errors_text;
  private Label _receive_label;
  private Image _receive_on;
  private Image _receive_off;
  private Label _send_label;
  private Image _send_on;
  private Image _send_off;
  private Label _wait_label;
  private Image _wait_on;
  private Image _wait_off;
  private int _num_pages = 0;
  private int _num_urls = 0;
  private int _bytes = 0;
  private int _num_connections = 0;
  private int _open_connections = 0;
  private int _num_errors = 0;
  private long _start_time;
  /**
   * These sets hold the handlers currently in each phase, and their sizes drive the icons.
   */
  private Set<ChannelConnectionHandler> _num_sending = new HashSet<ChannelConnectionHandler> ();
  private Set<ChannelConnectionHandler> _num_waiting = new HashSet<ChannelConnectionHandler> ();
  private Set<ChannelConnectionHandler> _num_receiving = new HashSet<ChannelConnectionHandler> ();
  private RecordClockUpdater _clock_updater;
}
