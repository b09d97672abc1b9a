package com.dalvinia.plugin.wpicore.status;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.repository.OpenProgressListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncUpdater;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.ViewPart;

/**
 * The StatusView displays messages about the current status of the application. The status
 * changes as the application switches between the states recording, replaying, loading a file,
 * saving a file, etc. The switches between the recording/replaying/etc. states time out,
 * after which the view reverts to showing the program's memory use.
 *
 * Use the StatusView method isTopControl() to determine which panel is currently displayed.
 */
public class StatusView extends ViewPart implements AppStateListener {
	public static final String ID = "com.dalvinia.plugin.wpicore.status.StatusView";

    private FileSaveStatusActivator _file_save_activator = null;
    private LoadtestStatusPanel _load_panel;
    private DiagnosticStatusPanel _diagnostic_panel;
    /**
     * The top-level control for this view
     */
    private Composite _body;
    private Font _title_font;
    StackLayout _layout;
    private MemoryStatusPanel _memory_panel;
    private ReplayStatusPanel _replay_panel;
    private RecordStatusPanel _record_panel;
    private FileOpenStatusPanel _file_open_panel;
    FileSaveStatusPanel _file_save_panel;
    /**
     * The timer is a daemon, so it never keeps the JVM alive. Its tasks run on the timer thread,
     * not the UI thread, so they return to the memory panel through showMemory and its
     * asynchronous layout.
     */
    private Timer _timer = new Timer("StatusView timer", true);
    private TimerTask _timer_task;
    private OpenListener _open_listener;

    /**
     * Default constructor for the status view class. Constructed automatically by the Eclipse framework.
     */
    public StatusView() {
        // Registered before any controls exist. It is removed again as the first step of
        // dispose().
        AppStateMonitor.getInstance().addAppStateListener(this);
    }

	/**
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() {
		_body.setFocus();
	}

/**
 * Initialize the view
 *
 * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
 */
	public void createPartControl(Composite parent) {
		_body = new Composite(parent, SWT.NONE);

        // create a larger font to use with the title labels
        Label title = new Label(_body, SWT.CENTER);
        // A throwaway label supplies the platform default font. Each FontData entry grows by 4 in
        // height, so 9 becomes 13. The label is disposed straight away, but the font is not: every
        // panel is built with it, and dispose() releases it.
        Font font = title.getFont();
        FontData[] font_data = font.getFontData();
        for (int i = 0; i < font_data.length; ++i) {
            font_data[i].setHeight(font_data[i].getHeight() + 4);
        }
        _title_font = new Font(parent.getDisplay(), font_data);
        title.dispose();

        _layout = new StackLayout();
        _body.setLayout(_layout);

        _memory_panel = new MemoryStatusPanel(_body, _title_font);

        _replay_panel = new ReplayStatusPanel(_body, _title_font);
        _record_panel = new RecordStatusPanel(_body, _title_font);

        _file_open_panel = new FileOpenStatusPanel(_body, _title_font);
        // Only the activator exists from the start. The file save panel itself is created on first
        // use in switchToFileSave.
        _file_save_activator = new FileSaveStatusActivator(this);
        _load_panel = new LoadtestStatusPanel(_body, _title_font);
        _diagnostic_panel = new DiagnosticStatusPanel(_body, _title_font);

        // Start on the file open panel. The timer below switches to memory after 3000 ms.
        _layout.topControl = _file_open_panel;

        // set an initial task to bring us back to memory after we start up and are waiting for
        // something to happen
        _timer_task = new TimerTask() {public void run() {showMemory(); _timer_task = null;}};

        // after only three seconds go back to showing memory
        _timer.schedule(_timer_task, 3000);

        _open_listener = new OpenListener();

        // help context
        Workbench.getInstance().getHelpSystem().setHelp(_body,
            "com.dalvinia.analyzer.help.status_view");
	}

    /**
     * Report whether the currently displayed panel is of the given type, such as
     * the recording or replaying panel
     */
    public synchronized boolean isTopControl(Class control_class) {
        // Returns false before createPartControl has run and after dispose(), because _layout is
        // null at both times.
        return _layout != null && control_class.isInstance(_layout.topControl);
    }

/**
 * Dispose of internal resources
 * 
 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
 */
    public void dispose() {
        // Both listeners are removed before the timer is cancelled. Otherwise a late callback
        // could schedule onto a cancelled Timer, which throws IllegalStateException.
        AppStateMonitor.getInstance().removeAppStateListener(this);
        _open_listener.dispose();
        // get rid of the file save activator
        _file_save_activator.dispose();
        _file_save_activator = null;

        super.dispose();
        _title_font.dispose();

        if (null != _timer) {
            _timer.cancel();
        }

        // A null _layout marks the view as disposed; isDisposed and isTopControl both read it.
        _layout = null;
    }

    public boolean isDisposed() {
        return _layout == null;
    }

	/**
	 * Display the memory panel. The layout is done asynchronously.
	 */
    public void showMemory() {
        // Asynchronous layout
        _layout.topControl = _memory_panel;
        // Timer tasks call this from the timer thread. The layout pass therefore goes through
        // AsyncUpdater rather than _body.layout().
        AsyncUpdater.getInstance().layout(_body);
    }

    /**
     * Synchronously switch to the memory display.
     */
    synchronized void switchToMemory() {
        _layout.topControl = _memory_panel;
        _body.layout();
    }

	/**
	 * Display the replay panel
	 */
	public void showReplay() {
        // Asynchronous layout
        _layout.topControl = _replay_panel;
        AsyncUpdater.getInstance().layout(_body);
	}

	/**
	 * Display the record panel
	 */
	public void showRecord() {
        // Asynchronous layout
        _layout.topControl = _record_panel;
        AsyncUpdater.getInstance().layout(_body);
	}

	/**
	 * Display the file open panel
	 */
	public void showFileOpen() {
        // Asynchronous layout
        _layout.topControl = _file_open_panel;
        AsyncUpdater.getInstance().layout(_body);
	}

    /**
     * Show the file save panel. The switch is queued on the UI thread.
     */
    public void showFileSave() {
        // Make sure that this work gets done on the UI thread
        _body.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    switchToFileSave();
                }
            });
    }

    /**
     * Show the panel that indicates which diagnostic test is running.
     */
    public void showDiagnostic() {
        _body.getDisplay().asyncExec(new Runnable() {
            public void run() {
                switchToDiagnostic();
            }
        });
    }

    /**
     * Synchronous swap to the file save panel
     */
    synchronized void switchToFileSave() {
        // Created once on first use and reused afterwards.
        if (null == _file_save_panel) {
            _file_save_panel = new FileSaveStatusPanel(_body, _title_font, _file_save_activator);
        }
        _layout.topControl = _file_save_panel;
        _body.layout();
    }

    /**
     * Synchronous swap to the diagnostic panel
     */
    synchronized void switchToDiagnostic() {
        _layout.topControl = _diagnostic_panel;
        _body.layout();
    }

    /**
     * Display information about loading a performance test.
     */
    public void showLoadtest() {
        // Asynchronous layout
        _layout.topControl = _load_panel;
        AsyncUpdater.getInstance().layout(_body);
    }
    
    /**
     * IDLE schedules a return to memory after 15 seconds. The three active states first cancel any
     * pending return, so it cannot replace their panel. Any other state leaves the display as it
     * is.
     */
    public void applicationStateChanged(AppState state) {
        switch (state) {
        case IDLE:
            if (null != _timer_task) {
                _timer_task.cancel();
            }
            // set a timer task to bring us back to memory while we are waiting for
            // something to happen
            _timer_task = new TimerTask() {
                    public void run() {
                        showMemory();
                        // Clearing the field tells later cancel checks that no task is pending.
                        _timer_task = null;
                    }
            };

            // after fifteen seconds go back to showing memory
            _timer.schedule(_timer_task, 15000);
            break;
        case REPLAYING:
            if (null != _timer_task) {
                _timer_task.cancel();
                _timer_task = null;
            }
            _layout.topControl = _replay_panel;
            AsyncUpdater.getInstance().layout(_body);
            break;
        case RECORDING:
            if (null != _timer_task) {
                _timer_task.cancel();
                _timer_task = null;
            }
            _layout.topControl = _record_panel;
            AsyncUpdater.getInstance().layout(_body);
            break;
        case LOADTESTING:
            if (null != _timer_task) {
                _timer_task.cancel();
                _timer_task = null;
            }
            _layout.topControl = _load_panel;
            AsyncUpdater.getInstance().layout(_body);
            break;
        default:
            break;
        }
    }

    class OpenListener implements OpenProgressListener {
        public OpenListener() {
            RepositoryManager.getInstance().addOpenProgressListener(this);
        }
        public void dispose() {
            RepositoryManager.getInstance().removeOpenProgressListener(this);
        }
        public void openBytesProgress(int bytes_read, long total_bytes) {}
        public void fileError(Repository repo, IOException exception) {}
        /**
         * Any progress cancels a pending return to memory, so it cannot replace the file open
         * panel mid-load. Progress between the first and the last file changes nothing else.
         */
        public void fileProgress(int files_completed, int total_files) {

            if (null != _timer_task) {
                _timer_task.cancel();
                _timer_task = null;
            }

            // Zero completed files marks the start of an open. If total_files is also 0, this
            // branch is taken and no return to memory is scheduled.
            if (0 == files_completed) {
                // show the file open panel
                _layout.topControl = _file_open_panel;
                AsyncUpdater.getInstance().layout(_body);
            }

            else if (files_completed == total_files) {
                _timer_task = new TimerTask() {
                    public void run() {
                        showMemory();
                        _timer_task = null;
                    }
                };
                // keep showing the file open panel for ten seconds before going back to memory
                _timer.schedule(_timer_task, 10000);
            }
        }
    }
}
