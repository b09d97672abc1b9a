package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.Timer;
import com.webperfcenter.util.TimerListener;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.ElapsedTimer;
import com.dalvinia.util.StringUtils;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.ViewPart;

/**
 * This class displays progression information during the playing of
 * a test case.
 */
public class ReplayView extends ViewPart implements ReplayerListener, VUEventListener, TimerListener {
	public static final String ID = "com.dalvinia.plugin.wpicore.playback.ReplayView";

	public ReplayView() {
		// Registered with the shared Replayer for the life of the view. dispose() removes it.
		Replayer.getInstance().addReplayerListener(this);
		
		_updater = AsyncUpdater.getInstance();
		STATUS_PLAYING = TextFactory.getText("playing");
		STATUS_PAUSED = TextFactory.getText("paused");
		STATUS_STOPPED = TextFactory.getText("stopped");
		STATUS_THINKING = TextFactory.getText("thinking");
		// Padded with spaces so counts read as "3 of 7".
		STATUS_OF = " " + TextFactory.getText("of") + " ";
	}

	@Override
	public void init(IViewSite iViewSite) throws PartInitException {
		super.init(iViewSite);
		
		setTitleToolTip(TextFactory.getText("ReplayView.tooltip"));
	}
	
	/**
	 * Manually build the display.
	 */
	public void createPartControl(Composite body) {
		body.setLayout(new BorderLayout());
		createStatusSection(body);
		createTabbedSection(body);
		createMenu();
		body.forceFocus();

		// register our help topic with the help system.
        Workbench.getInstance().getHelpSystem().setHelp(body,"com.dalvinia.analyzer.help.replay_view");
	}
	
	/**
	 * Create pieces of the UI.
	 */
	private Composite createStatusSection(Composite parent) {
		_body = new Composite(parent, SWT.NULL);
		_body.setLayoutData(BorderLayout.NORTH);
		_body.setLayout(new GridLayout(6, false));

		// row 1
		Label testcase_caption = new Label(_body, SWT.NULL);
		testcase_caption.setText(TextFactory.getText("Testcase:"));
		_testcase_label = new Label(_body, SWT.NULL);
		_testcase_label.setText("");
		_testcase_label.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label duration_caption = new Label(_body, SWT.NULL);
		duration_caption.setText(TextFactory.getText("Duration:"));
		_duration_field = new Label(_body, SWT.NULL);
		_duration_field.setText("");
		_duration_field.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label pages_caption = new Label(_body, SWT.NULL);
		pages_caption.setText(TextFactory.getText("Pages:"));
		_page_progress = new Label(_body, SWT.NULL);
		// Label sizes come from their initial text. The padding reserves room for later counts
		// without a new layout.
		_page_progress.setText(EMPTY_STRING);
		_page_progress.setLayoutData(new GridData(GridData.FILL_BOTH));

		// row 2
		Label status_caption = new Label(_body, SWT.NULL);
		status_caption.setText(TextFactory.getText("Status:"));
		_status = new Label(_body, SWT.NULL);
		_status.setText("");
		_status.setLayoutData(new GridData(GridData.FILL_BOTH));

		_errors_label = new Label(_body, SWT.NULL);
		_errors_label.setText(TextFactory.getText("Errors:"));
		_errors_field = new Label(_body, SWT.NULL);
		_errors_field.setText("");
		_errors_field.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label urls_caption = new Label(_body, SWT.NULL);
		urls_caption.setText(TextFactory.getText("URLs:"));
		_url_progress = new Label(_body, SWT.NULL);
		_url_progress.setText("");
		_url_progress.setLayoutData(new GridData(GridData.FILL_BOTH));

		// row 3
		Label current_page_caption = new Label(_body, SWT.NULL);
		current_page_caption.setText(TextFactory.getText("Current_Page:"));
		_current_page = new Label(_body, SWT.NULL);
		// Reserves width for long step descriptions.
		_current_page.setText(LONG_EMPTY_STRING);
		GridData current_page_layout_data = new GridData(SWT.FILL, GridData.CENTER, true, false);
		// Spans the remaining five columns of the six-column grid.
		current_page_layout_data.horizontalSpan = 5;
		_current_page.setLayoutData(current_page_layout_data);

		_body.layout();
		
		return _body;
	}
	
	private Composite createTabbedSection(Composite parent) {
		_folder = new CTabFolder(parent, SWT.BOTTOM);

		// create the tabs
		createConnectionsTab();
		createDatasetStateTab();

		// Selects the connections tab, which is created first.
		_folder.setSelection(0);
		
		return parent;
	}
	
	private void createConnectionsTab() {
		ScrolledComposite connection_scroller = new ScrolledComposite(_folder, SWT.NULL | SWT.H_SCROLL | SWT.V_SCROLL);
		connection_scroller.setLayoutData(BorderLayout.CENTER);

		_connection_list = new ConnectionTable(connection_scroller, null);

		// ScrolledTable superclass - defeat
		connection_scroller.setContent(_connection_list.getTable());
		connection_scroller.setExpandHorizontal(true);
		connection_scroller.setMinWidth(100);
		connection_scroller.setExpandVertical(true);
		connection_scroller.setMinHeight(50);

		CTabItem item = new CTabItem(_folder, SWT.NULL);
		item.setText(TextFactory.getText("ReplayView.tab.connection.label"));
		item.setToolTipText(TextFactory.getText("ReplayView.tab.connection.tooltip"));
		item.setControl(connection_scroller);
	}

	private void createDatasetStateTab() {
		_param_tree = new ParameterProviderStateTree(_folder);
		
		CTabItem item = new CTabItem(_folder, SWT.NULL);
		item.setText(TextFactory.getText("ReplayView.tab.dataset.label"));
		item.setToolTipText(TextFactory.getText("ReplayView.tab.dataset.tooltip"));
		item.setControl(_param_tree.getControl());
	}
	
	private void createMenu() {
		IMenuManager menu = getViewSite().getActionBars().getMenuManager();
		
		_remember_dataset_action = new RememberDatasetStateAction(TextFactory.getText("ReplayView.menu.remember_dataset"), TextFactory.getText("ReplayView.menu.remember_dataset.tooltip"), this);
		_remember_dataset_action.setChecked(SystemProperties.getInstance().isRememberDatasetStateEnabled());
		menu.add(_remember_dataset_action);
		
		ResetDatasetStateAction reset_dataset_action = new ResetDatasetStateAction(TextFactory.getText("ReplayView.menu.reset_dataset"), TextFactory.getText("ReplayView.menu.reset_dataset.tooltip"), this);
		menu.add(reset_dataset_action);
	}
	
	/**
	 * Callback for the reset dataset action.
	 */
	public void resetDatasetState() {
		Replayer.getInstance().resetParameterProvider();
	}
	
	/**
	 * Callback for the remember dataset action.
	 */
	public void toggleRememberDatasetState () {
		// Reads the checked state the action already holds and stores it as the system setting.
		boolean new_state = _remember_dataset_action.isChecked();
		_remember_dataset_action.setChecked(new_state);
		SystemProperties.getInstance().setRememberDatasetStateEnabled(new_state);
	}
	
	/**
	 * Handler of the focus request.
	 */
	public void setFocus() {
		_connection_list.getTable().setFocus();
	}

	
	/**
	 * Removes itself as a listener so that the Replayer won't hold onto unecessary references.
	 */
	public void dispose() {
		Replayer.getInstance().removeReplayerListener(this);
		if (_vuser != null) {
			_vuser.removeVUEventListener(this);
			_vuser.getUserState().getParameterProvider().removeListener(_param_tree);
			_vuser = null;
		}
		if (_duration_updater != null) {
			_duration_updater.stopTimer();
			_duration_updater = null;
		}
		super.dispose();
	}

	
	/**
	 * Ignore.
	 */
	public void replayStarted() {
	}
	
	/**
	 * Ignore.
	 */
	public void replayStopped() {
	}
	
	/**
	 * Ignore.
	 */
	public void replayPaused() {
	}


	/**
	 * Ignore this event signal.
	 */
	public void thinking(boolean thinking) {
	}

	/**
	 * Ignore.
	 */
	public void pageCompleted(Object id) {
	}

	/**
	 * Update heading information that does not change, and initialize other fields.
	 */
	public void aboutToStartReplay() {
		// The virtual user is fetched anew for each replay. Listeners added here are removed in
		// stop().
		_vuser = Replayer.getInstance().getVirtualUser();
		_vuser.addVUEventListener(this);
		_vuser.getUserState().getParameterProvider().addListener(_param_tree);
		
		_connection_list.clear();

		// reset the error count
		_error_count = 0;

		// TODO: reset progress status (correct? user may be manipulating another tab)
		_updater.updateLabel(_page_progress, EMPTY_STRING);
		_updater.updateLabel(_url_progress, "");
		_updater.updateLabel(_current_page, LONG_EMPTY_STRING);
		_updater.updateLabel(_errors_field, Integer.toString(_error_count));
		_updater.updateLabel(_errors_field, ColorCache.BLACK);
		_updater.updateLabel(_errors_label, ColorCache.BLACK);
		_updater.layout(_body);

		// set up the state tree
		_param_tree.clear();
		_param_tree.setProvider(_vuser.getUserState().getParameterProvider());
		
		// start clocks
		_duration_timer.reset();
		_duration_timer.start();
		// A new update timer is made each replay. stop() halts it and drops it.
		_duration_updater = new Timer(100);
		_duration_updater.setListener(this);
		_duration_updater.start();
	}
	
	
	/**
	 * Ignore. 
	 *  
	 * @param  thinking Indicates if the state has started or stopped.
	 */
    public void isThinking(boolean thinking) {
    }
	
	/**
	 * Ignore. 
	 *  
	 * @param  error The error thrown by the replayer.
	 */

	public void errorRecorded(final com.webperfcenter.util.Error error) {
	}

	
	/**
	 * Update status relevant to beginning the test playback. 
	 */
	public void started() {
		_updater.updateLabel(_testcase_label, Replayer.getInstance().getTestcase().getName());
		_updater.updateLabel(_status, STATUS_PLAYING);
	}
	
	
	/**
	 * Update status
	 */
	public void paused() {
		_updater.updateLabel(_status, STATUS_PAUSED);
	}

	public void stop() {
		// Listener removal happens only once per replay, because _vuser is cleared afterwards.
		if (_vuser != null) {
			_vuser.removeVUEventListener(this);
			_vuser.getUserState().getParameterProvider().removeListener(_param_tree);
			_vuser = null;
		}
		
		// stop the clock
		_duration_timer.stop();
		_duration_updater.stopTimer();
		_duration_updater = null;
		
		// recount the errors from the replay result
		_error_count = Replayer.getInstance().getResult().getErrors().size();
		updateErrorCount();

		// update the duration display
		updateClocks();
		// written after the clocks, whose end of a think time would show the replay as playing
		_updater.updateLabel(_status, STATUS_STOPPED);
	}
	
	/**
	 * Update the clock displays.
	 */
	private void updateClocks() {
		// check to see if the timer is running first (if not skip the thinking status)
		if (!_duration_timer.isRunning()) return;
		
		// The overall elapsed time
		String duration = DateUtil.toDurationString(_duration_timer.getElapsedTime(), 0);
		_updater.updateLabel(_duration_field, duration);

		// The user's think-time clock
		if (_vuser != null  &&  _vuser.isThinking()) {
			// Capacity leaves room for the separating space and a short duration.
			StringBuffer thinking = new StringBuffer(STATUS_THINKING.length() + 10);
			thinking.append(STATUS_THINKING).append(' ');
			// Remaining think time, e.g. a wake-up 3500 ms after now gives 3500.
			long thinking_millis = _vuser.getThinkWakeupTime() - System.currentTimeMillis();
			DateUtil.toDurationString(thinking_millis, 0, thinking);
			_updater.updateLabel(_status, thinking);
			_was_thinking = true;
		}
		else if (_was_thinking) {
			_was_thinking = false;
			_updater.updateLabel(_status, STATUS_PLAYING);
		}
	}

	
	/**
	 * Ignore
	 */
	public void bcStarted() {
		if (_debug_progress) Debug.log.out("ReplayView.bcStarted() - ");
	}

	
	/**
	 * Ignore
	 */
	public void loopStarted() {
	}

	
	/**
	 * Ignore
	 */
	public void loopEnded(boolean loop_complete) {
	}

	
	/**
	 * Ignore
	 */
	public void bcEnded(boolean business_component_complete) {
		if (_debug_progress) Debug.log.out("ReplayView.bcEnded() - ");
	}

	
	/**
	 * Update the current step locator text, which may be the id of the step.
	 */
	public void pageStarted(Object page_obj) {
		if (_debug_progress) Debug.log.out("ReplayView.pageStarted() - ");
		
		//  show the step description as the current page
		_updater.updateLabel(_current_page, StringUtils.escapeStringForSwtWidget(_vuser.getCurrentStepDescription()));
		
		// reset the counts for the new page
		ITestcase testcase = _vuser.getTestCase();
		String page_status;
		// For a SteppedTestcase, page_obj must be a StepID. Any other testcase expects an Integer,
		// and the casts fail otherwise.
		if (testcase instanceof SteppedTestcase) {
			_updater.updateLabel(_page_progress, "Step: " + ((SteppedTestcase)testcase).getStep((StepID)page_obj).getDescription());
		}
		else {
			// adjust so that it counts from 1, from 0
			int page_num = ((Integer)page_obj).intValue() + 1;
			// For a paged testcase, page_obj is a zero-based Integer. For example, 0 with 5 pages
			// shows "1 of 5".
			int total_pages = testcase.getNumberPages();
			page_status = page_num + STATUS_OF + total_pages;
			_updater.updateLabel(_page_progress, page_status);
			// The first page replaces the padded placeholder with real text, so the status row is
			// laid out again once per replay.
			if (page_num == 1) _updater.layout(_body);
		}
		
		if (_vuser instanceof VirtualUser) {
			// update the number of URLs processed
			VirtualUser vu = (VirtualUser)_vuser;
			// Each new page restarts the URL count at zero against the size of the current step,
			// e.g. "0 of 12".
			int url_num = 0;
			int total_urls = vu.getCurrentTestcaseStep().getCompositeSize();
			page_status = url_num + STATUS_OF + total_urls;
			_updater.updateLabel(_url_progress, page_status);
		}
	}
	
	
	/**
	 * Ignore
	 */
	public void pageEnded(Object  o, boolean successful) {
		if (_debug_progress) Debug.log.out("ReplayView.pageEnded() - ");
	}


	/**
	 * Updates the label used to show connections.
	 *  
	 * @param  connection The relevant connection.
	 */
	public void connectionInitiated(ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.connectionInitiated() - ");
		_connection_list.connectionInitiated(connection);
	}

	
	/**
	 * Updates the label used to show connections.
	 *  
	 * @param  connection The relevant connection.
	 */
	public void connectionOpened(ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.connectionOpened() - ");
		_connection_list.connectionOpened(connection);
	}

	
	/**
	 * Updates the label used to show connections.
	 *  
	 * @param  connection The relevant connection.
	 * @param  error A de-referenced Error instance.  Can be null if the
	 * 			 connection closed without incident.
	 */
	public void connectionClosed(ChannelConnectionHandler connection, com.webperfcenter.util.Error error) {
		if (_debug_progress) Debug.log.out("ReplayView.connectionClosed() - ");
		_connection_list.connectionClosed(connection, error);
	}
	
	
	/**
	 * Updates the label used to show connections.
	 *  
	 * @param  transaction The transaction whose request is sent.
	 * @param  connection The connection over which the request is sent.
	 */
	public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.requestStarted() - ");
		_connection_list.requestStarted(transaction, connection);
	}
	
	
	/**
	 * Updates the label used to show connections.
	 *  
	 * @param  transaction The transaction whose request is completed.
	 * @param  connection The connection over which the request is sent.
	 */
	public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.requestCompleted() - ");
		_connection_list.requestCompleted(transaction, connection);
	}

	
	/**
	 * Updates the label used to show connections.
	 *  
	 * @param  transaction The transaction whose request was sent.
	 * @param  connection The connection over which the request was sent.
	 */
	public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.responseStarted() - ");
		_connection_list.responseStarted(transaction, connection);
	}


	/**
	 * Updates the label used to show connections.
	 *  
	 * @param  transaction The transaction whose response has been sent.
	 * @param  connection The connection over which the response was sent and 
	 * 			received.
	 */
	public void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.responseCompleted() - ");
		_connection_list.responseCompleted(transaction, connection);
		
		if (_vuser instanceof VirtualUser) {
			// update the number of URLs processed
			VirtualUser vu = (VirtualUser)_vuser;
			WebPage page = vu.getCurrentTestcaseStep();
			// Shows how many URLs of the current step have completed, e.g. "4 of 12".
			int url_num = vu.getBCState().getCompletedUrlCount();
			int total_urls = page.getCompositeSize();
			String page_status = url_num + STATUS_OF + total_urls;
			_updater.updateLabel(_url_progress, page_status);
		}

		// Only transactions that carry an error raise the count.
		if (transaction.getError() != null) {
			_error_count++;

			updateErrorCount();
		}
	}

	
	/**
	 * Ignore.
	 * 
	 * @param  transaction The relevant transaction.
	 * @param  connection The connection over which a transaction failure (invalid response) happened.
	 */
	public void transactionRestartedForCAN(HttpTransaction transaction, ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.transactionRestartedForCAN() - ");
	}

	
	/**
	 * Updates the label used to show connections.
	 *  
	 * @param  connection The connection over which a transaction failure (invalid response) happened.
	 * @param  error The error.
	 */
	public void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler connection, com.webperfcenter.util.Error error) {
		if (_debug_progress) Debug.log.out("ReplayView.transactionFailure() - ");
		_connection_list.transactionFailure(transaction, connection, error);

		if (transaction.getError() != null) {
			_error_count++;

			updateErrorCount();
		}
	}
	
	
	/**
	 * Updates the error count display.
	 */
	public void updateErrorCount() {
		// Only a positive count is written and turned red. The zero state and black colour are set
		// in aboutToStartReplay.
		if (_error_count > 0) {
			_updater.updateLabel(_errors_field, Integer.toString(_error_count));
			_updater.updateLabel(_errors_field, ColorCache.RED);
			_updater.updateLabel(_errors_label, ColorCache.RED);
		}
	}


	/**
	 * Receive a timer update.
	 */
	public void timeElapsed(Timer timer) {
		updateClocks();
	}

	
	/*
	 * Data members
	 */
	private IVirtualUser _vuser;
	private Label _testcase_label;
	private Label _status;
	private Label _duration_field;
	private Label _errors_field;
	private Label _current_page;
	private Label _page_progress;
	private Label _url_progress;
	private CTabFolder _folder;
	private ConnectionTable _connection_list;
	private AsyncUpdater _updater;
	private ElapsedTimer _duration_timer = new ElapsedTimer();
	private Timer _duration_updater;
	private boolean _was_thinking;
	private int _error_count;
	
	public static boolean _debug_progress = DebugProperties.getDebugState("ReplayView.progress");
	private String STATUS_PLAYING;
	private String STATUS_PAUSED;
	private String STATUS_STOPPED;
	private String STATUS_THINKING;
	private String STATUS_OF;
	private Composite _body;
	private static String EMPTY_STRING = "          ";
	private static String LONG_EMPTY_STRING = "                                                                                                                                         ";
	private ParameterProviderStateTree _param_tree;
	private RememberDatasetStateAction _remember_dataset_action;
	private Label _errors_label;
}
