package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.VUEventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Status panel for replay.
 */
public class ReplayStatusPanel
    extends Composite
    implements ReplayerListener, VUEventListener {
  /**
   * Constructor for ReplayStatusPanel.
   * @param parent Composite
   * @param title_font Font
   */
  public ReplayStatusPanel(Composite parent, Font title_font) {
    super(parent, SWT.NONE);
    // Two equal columns. The title spans both, then each row pairs a label with its value or bar.
    GridLayout layout = new GridLayout(2, true);
    this.setLayout(layout);
    Label title = new Label(this, SWT.CENTER);
    title.setText(TextFactory.getText("Replay"));
    title.setFont(title_font);

    GridData layout_data = new GridData(GridData.FILL_HORIZONTAL);
    layout_data.grabExcessHorizontalSpace = true;
    layout_data.grabExcessVerticalSpace = false;
    layout_data.horizontalSpan = 2;
    title.setLayoutData(layout_data);

    // Each widget below takes one column and has its own GridData with these same settings.
    layout_data = new GridData(GridData.FILL_HORIZONTAL);
    layout_data.grabExcessHorizontalSpace = true;
    layout_data.grabExcessVerticalSpace = false;
    _status = new Label(this, SWT.LEFT);
    _status.setText("");
    _status.setLayoutData(layout_data);
    _time_label = new Label(this, SWT.RIGHT);
    _time_label.setText("");
    _time_label.setLayoutData(newCellData());

    _page_status_label = new Label(this, SWT.LEFT); //change this label if this is a step
    _page_status_label.setText(STATUS_PAGE);
    _page_status_label.setLayoutData(newCellData());

    _page_progress = new ProgressBar(this, SWT.SMOOTH | SWT.HORIZONTAL);
    _page_progress.setMinimum(0);
    // A range of 0 to 1 with selection 0 keeps each bar empty until aboutToStartReplay sets the
    // real range.
    _page_progress.setMaximum(1);
    _page_progress.setSelection(0);
    _page_progress.setLayoutData(newCellData());

    _url_status_label = new Label(this, SWT.LEFT);
    _url_status_label.setText(STATUS_URL);
    _url_status_label.setLayoutData(newCellData());

    _url_progress = new ProgressBar(this, SWT.SMOOTH | SWT.HORIZONTAL);
    _url_progress.setMinimum(0);
    _url_progress.setMaximum(1);
    _url_progress.setSelection(0);
    _url_progress.setLayoutData(newCellData());

    // The dispose listener below removes this registration so the replayer stops calling a
    // disposed panel.
    Replayer.getInstance().addReplayerListener(this);

    this.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        Replayer.getInstance().removeReplayerListener(ReplayStatusPanel.this);
      }
    });

    _updater = AsyncUpdater.getInstance();
  }

  /**
   * Called when replay has started.
   */
  public void replayStarted() {
    _updater.updateLabel(_status, STATUS_PLAYING);
  }

  /**
   * Called when testcase is thinking.
   * @param b boolean
   */
  public void isThinking(boolean b) {}

  /**
   * Called when a web page completes playback.
   * @param id
   */
  public void pageCompleted(Object id) {}

  /**
   * Called when replay has paused.
   */
  public void replayPaused() {
    _updater.updateLabel(_status, STATUS_PAUSED);
  }

  /**
   * Called by replayer before replay is about to begin.
   */
  public void aboutToStartReplay() {
    // The virtual user is fetched on every replay and listened to until replayStopped removes this
    // listener.
    _vuser = Replayer.getInstance().getVirtualUser();
    _vuser.addVUEventListener(this);
    ITestcase testcase = _vuser.getTestCase();
    //is the teststep stepped or linear
    if (testcase instanceof SteppedTestcase) {
      _stepped_testcase = (SteppedTestcase) testcase;
    } else {
      _stepped_testcase = null;
    }
    // A stepped test case counts every step id as a page and hides the URL row. Per-URL counts are
    // only set for HTTP test cases in pageStarted.
    boolean stepped = testcase instanceof SteppedTestcase;
    if (stepped == true) {
      _num_pages = ( ( (SteppedTestcase) testcase).toStep()).getAllIds().size();
    } else {
      _num_pages = testcase.getNumberPages();
    }
    _current_page = 0;
    _start_time = System.currentTimeMillis();
    if (stepped == true) {
      _updater.updateLabel(_page_status_label, STATUS_STEP);
    } else {
      _updater.updateLabel(_page_status_label, STATUS_PAGE);
    }
    _updater.updateProgress(_page_progress, 0, _num_pages);
    _updater.updateLabel(_url_status_label, STATUS_URL);
    _updater.updateVisibility(_url_status_label, !stepped);
    _updater.updateProgress(_url_progress, 0, 1);
    _updater.updateVisibility(_url_progress, !stepped);
    _updater.updateLabel(_status, STATUS_PLAYING);
    // Any clock from an earlier replay is shut down before a new one starts, so only one thread
    // writes the time label.
    if (_clock_updater != null) {
      _clock_updater.shutdown();
    }
    _clock_updater = new ReplayClockUpdater(_start_time, _time_label, _vuser, _updater);
    _clock_updater.start();
  }

  /**
   * Called by replayer after replay stops.
   */
  public void replayStopped() {
    _updater.updateLabel(_status, STATUS_STOPPED);
    if (_vuser != null) {
      _vuser.removeVUEventListener(this);
      _vuser = null;
    }
    if (_clock_updater != null) {
      _clock_updater.shutdown();
      _clock_updater = null;
    }
    // Written after the clock stops, so the label keeps the total replay duration.
    _updater.updateLabel(_time_label, DateUtil.toDurationString(System.currentTimeMillis() - _start_time, 0));
  }

  /**
   * Called when virtual user has been started.
   */
  public void started() {}

  /**
   * Called when virtual user has paused.
   */
  public void paused() {}

  /**
   * Call when virtual user stops.
   */
  public void stop() {}

  /**
   * Called by virtual user with indicator when thinking.
   * @param b boolean
   */
  public void thinking(boolean b) {
    if (b) {
      _updater.updateLabel(_status, STATUS_THINKING);
    } else {
      _updater.updateLabel(_status, STATUS_PLAYING);
    }
  }

  /**
   * Called when an error is encounted.
   * @param err Error
   */
  public void errorRecorded(com.webperfcenter.util.Error err) {}

  /**
   * Called when testcase is iterating through business cycle.
   */
  public void loopStarted() {}

  /**
   * Called when testcase iteration is over.
   * @param b boolean
   */
  public void loopEnded(boolean b) {}

  /**
   * Called when business cycle has started.
   */
  public void bcStarted() {}

  /**
   * Called when business cycle has ended.
   * @param b boolean
   */
  public void bcEnded(boolean b) {}

  /**
   * Called when a page is over.
   * @param id Object
   * @param b boolean
   */
  public void pageEnded(Object id, boolean b) {}

  //--------

  /**
   * Called when vuser has received connection initiated.
   * @param handler ChannelConnectionHandler
   */
  public void connectionInitiated(ChannelConnectionHandler handler) {}

  /**
   * Called when vuser has received connection opened.
   * @param handler ChannelConnectionHandler
   */
  public void connectionOpened(ChannelConnectionHandler handler) {}

  /**
   * Called when vuser has received connection closed.
   * @param handler ChannelConnectionHandler
   * @param error Error
   */
  public void connectionClosed(ChannelConnectionHandler handler, com.webperfcenter.util.Error error) {}

  /**
   * Called when vuser has received requestStarted.
   * @param txn HttpTransaction
   * @param handler ChannelConnectionHandler
   */
  public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}

  /**
   * Called when vuser has received requestCompleted.
   * @param txn HttpTransaction
   * @param handler ChannelConnectionHandler
   */
  public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {}

  /**
   * Called when vuser has received responseStarted.
   * @param txn HttpTransaction
   * @param handler ChannelConnectionHandler
   */
  public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}

  /**
   * Called when vuser has received transactionRestartedForCAN.
   * @param txn HttpTransaction
   * @param handler ChannelConnectionHandler
   */
  public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {}

  /**
   * Called when a new page is being sent.
   * @param id Object
   */
  public void pageStarted(Object id) {
    // Integer ids are zero-based page indexes shown one-based, so id 0 shows page 1. For a StepID
    // the number is the step's position among all descendants of the root step plus one. A step
    // that is not found gives 0. This branch needs _stepped_testcase set by aboutToStartReplay.
    if (id instanceof Integer) {
      _current_page = ( (Integer) id).intValue() + 1;
    } else if (id instanceof StepID) {
      _current_page = Steps.getAllDescendants(_stepped_testcase.toStep()).indexOf(_stepped_testcase.getStep( (StepID) id)) + 1;
    }
    String status = STATUS_PAGE + _current_page + STATUS_OF + _num_pages;
    _updater.updateLabel(_page_status_label, status);
    ITestcase testcase = _vuser.getTestCase();
    // For HTTP test cases the page bar advances only when all URLs of the page have finished, in
    // responseCompleted or transactionFailure. Other test cases advance it as soon as the page
    // starts.
    if (testcase instanceof HTTPTestCase) {
      // Converts the one-based page number back to the zero-based child index.
      WebPage page = (WebPage) ( (HTTPTestCase) testcase).childAt(_current_page - 1);
      _num_urls = page.getCompositeSize();
      _current_url = 0;
      status = STATUS_URL + 0 + STATUS_OF + _num_urls;
      _updater.updateLabel(_url_status_label, status);
      _updater.updateProgress(_url_progress, _current_url, _num_urls);
    } else {
      _updater.updateProgress(_page_progress, _current_page, _num_pages);
    }
  }

  /**
   * Called when the last byte of the response for the current command is received.
   * @param txn HttpTransaction
   * @param handler ChannelConnectionHandler
   */
  public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
    _current_url++;
    String status = STATUS_URL + _current_url + STATUS_OF + _num_urls;
    _updater.updateLabel(_url_status_label, status);
    _updater.updateProgress(_url_progress, _current_url, _num_urls);
    // The page bar updates only when the count exactly reaches the page's URL total. Responses
    // past that total do not update it again.
    if (_current_url == _num_urls) {
      _updater.updateProgress(_page_progress, _current_page, _num_pages);
    }
  }

  /**
   * Called when vuser has received transactionFailure.
   * @param txn HttpTransaction
   * @param handler ChannelConnectionHandler
   * @param error Error
   */
  public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler,
                                 com.webperfcenter.util.Error error) {
    // A failed transaction counts as a finished URL, so the page bar still advances when the last
    // URL of a page fails.
    _current_url++;
    String status = STATUS_URL + _current_url + STATUS_OF + _num_urls;
    _updater.updateLabel(_url_status_label, status);
    _updater.updateProgress(_url_progress, _current_url, _num_urls);
    if (_current_url == _num_urls) {
      _updater.updateProgress(_page_progress, _current_page, _num_pages);
    }
  }

  private int _num_pages = 0;
  private int _current_page = 0;
  private int _num_urls = 0;
  private int _current_url = 0;
  private long _start_time;
  private IVirtualUser _vuser;
  private AsyncUpdater _updater;
  private String STATUS_PLAYING = TextFactory.getText("playing");
  private String STATUS_PAUSED = TextFactory.getText("paused");
  private String STATUS_STOPPED = TextFactory.getText("stopped");
  private String STATUS_THINKING = TextFactory.getText("thinking");
  /**
   * The trailing and leading spaces keep the numbers apart when these are joined, as in
   * STATUS_PAGE + 3 + STATUS_OF + 10.
   */
  private String STATUS_PAGE = TextFactory.getText("Page") + " ";
  private String STATUS_STEP = TextFactory.getText("Step") + " ";
  private String STATUS_URL = TextFactory.getText("URL") + " ";
  private String STATUS_OF = " " + TextFactory.getText("of") + " ";
  private Label _status;
  private Label _time_label;
  private Label _page_status_label;
  private Label _url_status_label;
  private ProgressBar _page_progress;
  private ProgressBar _url_progress;
  private ReplayClockUpdater _clock_updater;
  private SteppedTestcase _stepped_testcase = null;

  private static GridData newCellData() {
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    data.grabExcessHorizontalSpace = true;
    data.grabExcessVerticalSpace = false;
    return data;
  }
}
