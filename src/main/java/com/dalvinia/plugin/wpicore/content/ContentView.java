/*
 * Shows the request and response content of a selected HTTP transaction in two panels that sit
 * side by side in a horizontal sash. createView builds a title bar with a mode toolbar, a title
 * label and an action toolbar, creates both panels, restores saved settings and shows a
 * placeholder transaction. showSelection receives new selections; in auto mode it picks the
 * visible panels from which message bodies are non-empty, and only the panels for the current mode
 * load the transaction. The mode buttons, the auto button and the other toolbar items all go
 * through shared state (_show_mode, _auto_mode, _selection), and dispose writes that state back to
 * the settings store. The inner FindSupport class follows which text viewer has focus so that the
 * workbench find action and text-editor key bindings target it.
 */
package com.dalvinia.plugin.wpicore.content;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.prefs.PropertiesStoreToIDialogSettingsAdapter;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.PropertiesStore;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

/**
 * A view that shows the request and/or the response content of the current {@link HttpTransaction}
 */
public class ContentView extends TestcaseSelectionView implements SelectionListener, IContentView {

    public static final String ID = "com.dalvinia.plugin.wpicore.content.ContentView";

    /**
     * The request panel is the left child of the sash and the response panel the right one; both
     * are built in createView and are also referenced from _panels_by_mode.
     */
    private ContentViewPanel _request_panel;
    private ContentViewPanel _response_panel;

    /**
     * Latest selection accepted by showSelection; it is null after a testcase or repository
     * closes, and the export, auto and mode-switch handlers check for that before using it.
     */
    private iTransactionSelection _selection;

    /**
     * Holds the two panels; its weights are copied into _sash_sizes whenever the request panel is
     * resized.
     */
    private LiveSashForm _sash;

    /**
     * Radio items on the left toolbar; SWT keeps only one of the four selected because they share
     * a toolbar.
     */
    private ToolItem _request_button;
    private ToolItem _response_button;
    private ToolItem _both_button;
    private ToolItem _auto_button;
    private ToolItem _hex_button;
    private ToolItem _lock_button;

    /**
     * Export items whose enabled state follows which panel is visible, set in updateControlPane.
     */
    private ToolItem _export_request_button;
    private ToolItem _export_response_button;

    private Label _title;
    /**
     * Manages the action-based items (find, beautify) on the right toolbar and is disposed
     * together with the view.
     */
    private ToolBarManager _right_toolbar;

    @Override
    protected boolean shouldUseSelectionBorder() {
        return true;
    }

    @Override
    public void dispose() {
        // Persists the view state under SETTINGS_GROUP so that initSettings can restore it next
        // time; this runs before super.dispose while the fields still hold their values.
        PropertiesStore settings = new PropertiesStoreToIDialogSettingsAdapter(WpiCore.getDefault().getSettings(SETTINGS_GROUP));

        settings.setBooleanProperty(SETTING_AUTO, _auto_mode);
        settings.setIntProperty(SETTING_MODE, _show_mode);
        settings.setBooleanProperty(SETTING_HEX, _show_hex);
        settings.setBooleanProperty(SETTING_LOCK, _lock_tabs);
        if (_format_action != null) {
            settings.setBooleanProperty(SETTING_BEAUTIFY, _format_action.isChecked());
        }
        // These weights are the ones the request panel's resize listener last copied from the
        // sash, or the restored values if no resize happened.
        settings.setIntProperty(SETTING_REQ_WEIGHT, _sash_sizes[0]);
        settings.setIntProperty(SETTING_RES_WEIGHT, _sash_sizes[1]);
        settings.setBooleanProperty(SETTING_SHOW_HIDDEN, _show_links_to_hidden_action.isChecked());

        if (_hider != null) {
            _hider.dispose();
        }

        _right_toolbar.dispose();

        super.dispose();
    }

    @Override
    public String getHelpContextId() {
        return "com.dalvinia.analyzer.help.content_view";
    }
    
    @Override
    public String getToolTipForTitle() {
        return TextFactory.getText("ContentView.tooltip");
    }

    /**
     * Puts the find and beautify actions on the toolbar through a manager, then adds the lock, hex
     * and export items directly; all of the direct items report to widgetSelected in this class.
     */
    private void createRightToolbarItems(ToolBar toolbar) {
        _right_toolbar = new ToolBarManager(toolbar);

        // Find is added before format, so it comes first on the toolbar
        IAction finder = getViewSite().getActionBars().getGlobalActionHandler(ActionFactory.FIND.getId());

        if (finder != null) {
            _right_toolbar.add(finder);
        }

        if (_format_action != null) {
            _right_toolbar.add(_format_action);
        }
        // update(false) creates the action items now, before the plain ToolItems below are added,
        // so find and beautify come first on the toolbar.
        _right_toolbar.update(false);

        _lock_button = new ToolItem(toolbar, SWT.CHECK);
        _lock_button.setImage(WPImageCache.getInstance().getImage("lock.gif"));
        _lock_button.setToolTipText(TextFactory.getText("ContentView.lock_button"));
        _lock_button.addSelectionListener(this);

        _hex_button = new ToolItem(toolbar, SWT.CHECK);
        _hex_button.setImage(WPImageCache.getInstance().getImage("content-hex-mode.gif"));
        _hex_button.setToolTipText(TextFactory.getText("ContentView.hex_view_button"));
        _hex_button.addSelectionListener(this);

        _export_request_button = new ToolItem(toolbar, SWT.PUSH);
        _export_request_button.setImage(WPImageCache.getInstance().getImage("export-request.gif"));
        _export_request_button.setToolTipText(TextFactory.getText("ContentView.export_req_button"));
        _export_request_button.addSelectionListener(this);

        _export_response_button = new ToolItem(toolbar, SWT.PUSH);
        _export_response_button.setImage(WPImageCache.getInstance().getImage("export-response.gif"));
        _export_response_button.setToolTipText(TextFactory.getText("ContentView.export_res_button"));
        _export_response_button.addSelectionListener(this);
    }

    /**
     * Builds the mode selector: the request, both and response items each get a ShowModeChanger
     * for a fixed mode, while the auto item is handled by widgetSelected.
     */
    private ToolBar createLeftTopToolBar(Composite parent) {
        ToolBar left_toolbar = new ToolBar(parent, SWT.FLAT | SWT.HORIZONTAL);

        _request_button = new ToolItem(left_toolbar, SWT.RADIO);
        _request_button.setImage(WPImageCache.getInstance().getImage("content-show-left.png"));
        _request_button.setToolTipText(TextFactory.getText("ContentView.request_button"));
        _request_button.addSelectionListener(new ShowModeChanger(SHOW_MODE_REQUEST));

        _both_button = new ToolItem(left_toolbar, SWT.RADIO);
        _both_button.setImage(WPImageCache.getInstance().getImage("content-show-both.png"));
        _both_button.setToolTipText(TextFactory.getText("ContentView.both_button"));
        _both_button.addSelectionListener(new ShowModeChanger(SHOW_MODE_BOTH));

        _response_button = new ToolItem(left_toolbar, SWT.RADIO);
        _response_button.setImage(WPImageCache.getInstance().getImage("content-show-right.png"));
        _response_button.setToolTipText(TextFactory.getText("ContentView.response_button"));
        _response_button.addSelectionListener(new ShowModeChanger(SHOW_MODE_RESPONSE));

        _auto_button = new ToolItem(left_toolbar, SWT.RADIO);
        _auto_button.setImage(WPImageCache.getInstance().getImage("content-show-auto.png"));
        _auto_button.setToolTipText(TextFactory.getText("ContentView.auto_button"));
        _auto_button.addSelectionListener(this);

        return left_toolbar;
    }
    
    /**
     * Settings menu drop-down items
     */
    private void configureMenuDropDown() {
        getViewSite().getActionBars().getMenuManager().add(_show_links_to_hidden_action);
    }

    @Override
    public Control createView(Composite parent) {

        Composite body = new Composite(parent, SWT.NONE);
        BorderLayout body_layout = new BorderLayout(0, 2);
        body_layout.setInsets(0, 5, 5, 5);
        body.setLayout(body_layout);

        Composite title_bar = new Composite(body, SWT.NONE);
        title_bar.setLayoutData(BorderLayout.NORTH);
        // Three columns: left toolbar, title label (the only column that grabs extra width) and
        // right toolbar.
        GridLayout title_bar_layout = new GridLayout(3, false);
        // Eliminate any GAP between the standard GridLayout and the ToolBars
        title_bar_layout.marginBottom = 0;
        title_bar_layout.marginTop = 0;
        title_bar_layout.marginLeft = 0;
        title_bar_layout.marginRight = 0;
        title_bar_layout.marginHeight = 0;
        title_bar_layout.marginWidth = 0;
        title_bar.setLayout(title_bar_layout);

        createLeftTopToolBar(title_bar).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, SWT.FILL, false, false));

        _title = new Label(title_bar, SWT.NONE);
        _title.setText(_title_blank);
        _title.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

        // The beautify action is created here and added to the right toolbar after the find action
        _format_action = ContentViewerFactory.createBeautifyAction(this);

        ToolBar right_toolbar = new ToolBar(title_bar, SWT.FLAT | SWT.HORIZONTAL);
        right_toolbar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, SWT.FILL, false, false));

        _sash = new LiveSashForm(body, SWT.HORIZONTAL);
        _sash.setLayoutData(BorderLayout.CENTER);

        attachFindSupport();

        IExtensionRegistry registry = Platform.getExtensionRegistry();

        _request_panel = new ContentViewPanel(_sash, this, registry.getExtensionPoint("com.dalvinia.wpicore.requestContentViewer"));
        // The flag tells each panel which message of the transaction it renders.
        _request_panel.setShowReponse(false);

        _response_panel = new ContentViewPanel(_sash, this, registry.getExtensionPoint("com.dalvinia.wpicore.responseContentViewer"));
        _response_panel.setShowReponse(true);

        // Indexed by the SHOW_MODE constants; selectShowMode and widgetSelected compare these
        // arrays to find the panels that enter or leave view.
        _panels_by_mode[SHOW_MODE_REQUEST] = new ContentViewPanel[] { _request_panel };
        _panels_by_mode[SHOW_MODE_RESPONSE] = new ContentViewPanel[] { _response_panel };
        _panels_by_mode[SHOW_MODE_BOTH] = new ContentViewPanel[] { _request_panel, _response_panel };

        _sash.setChildBorder(_request_panel, 16);
        _sash.setChildBorder(_response_panel, 16);

        createRightToolbarItems(right_toolbar);

        initSettings();
        configureMenuDropDown();

        // Keeps _sash_sizes up to date whenever the sash is dragged or the view is resized, so
        // that dispose saves the latest split.
        _request_panel.addControlListener(new ControlListener() {
            @Override
            public void controlMoved(ControlEvent e) {
            }

            @Override
            public void controlResized(ControlEvent e) {
                _sash_sizes = _sash.getWeights();
            }
        });

        // The hider is registered with the browser launch synchronizer and disposed in dispose.
        _hider = new ViewHider(this);
        BrowserLaunchSynchronizer.addListener(_hider);

        // Fills the view with a placeholder transaction until a real selection arrives.
        setDefaultSelection();

        return body;
    }

    private void initSettings() {
        // Restores the saved state and applies it to the buttons and panels. The defaults are auto
        // mode on, both panels, lock off, hex on, beautify off, hidden links shown and weights
        // 1:3, so the request panel takes a quarter of the width.
        PropertiesStore settings = new PropertiesStoreToIDialogSettingsAdapter(WpiCore.getDefault().getSettings(SETTINGS_GROUP));

        _auto_mode = settings.getBooleanProperty(SETTING_AUTO, true);

        _show_mode = settings.getIntProperty(SETTING_MODE, SHOW_MODE_BOTH);

        _lock_tabs = settings.getBooleanProperty(SETTING_LOCK, false);
        _lock_button.setSelection(_lock_tabs);
        _request_panel.setManualMode(_lock_tabs);
        _response_panel.setManualMode(_lock_tabs);

        _show_hex = settings.getBooleanProperty(SETTING_HEX, true);
        _hex_button.setSelection(_show_hex);
        if (_format_action != null) {
            _format_action.setChecked(settings.getBooleanProperty(SETTING_BEAUTIFY, false));
        }
        _request_panel.setHexView(_show_hex);
        _response_panel.setHexView(_show_hex);
        
        _show_links_to_hidden_action.setChecked(settings.getBooleanProperty(SETTING_SHOW_HIDDEN, true));

        _sash_sizes = new int[2];
        _sash_sizes[0] = settings.getIntProperty(SETTING_REQ_WEIGHT, 1); // request small by default
        _sash_sizes[1] = settings.getIntProperty(SETTING_RES_WEIGHT, 3);
        _sash.setWeights(_sash_sizes);

        // In auto mode only the auto item is checked and both panels stay visible until
        // showSelection decides. Otherwise the saved mode checks its button and maximizes a single
        // panel directly; a saved value outside 1..3 checks no button.
        if (_auto_mode) {
            _auto_button.setSelection(true);
        } else {
            switch (_show_mode) {
                case SHOW_MODE_REQUEST:
                    _request_button.setSelection(true);
                    _sash.setMaximizedControl(_request_panel);
                    break;
                case SHOW_MODE_RESPONSE:
                    _response_button.setSelection(true);
                    _sash.setMaximizedControl(_response_panel);
                    break;
                case SHOW_MODE_BOTH:
                    _both_button.setSelection(true);
                    break;
            }
        }
    }

    /**
     * Called with each viewer and its control; it does nothing when find support could not be
     * created.
     */
    public void attachControlListeners(final TypedContentViewer viewer, Control viewerControl) {
        if (_find_support != null) {
            _find_support.attachControlListeners(viewer, viewerControl);
        }
    }

    /**
     * Create the find actions and, if available, the find support
     */
    private void attachFindSupport() {
        // The returned task refreshes the find actions; a null result means find is not available,
        // and then getAdapter and attachControlListeners fall through without doing anything.
        Runnable findupdate = TextEditorPluginBridge.createFindActions(this, getViewSite().getActionBars());
        if (findupdate != null) {
            _find_support = new FindSupport(findupdate);
        }
    }

    public void setDefaultSelection() {
        // Builds a standalone repository, testcase, page and transaction (a GET to example.com
        // answered with a short body) so that the view shows sample content before anything is
        // selected.
        Repository repo = new WptRepository();

        HTTPTestCase tc = new HTTPTestCase("Content View");

        HttpTransaction txn = new HttpTransaction();
        WebPage wp = new WebPage(txn);
        tc.add(wp);

        repo.addTestcase(tc);

        txn.setRequest(HttpRequestFactory.createGET("http://www.example.com"));
        txn.setResponse(HttpResponseFactory.createOkBody("This is the Content View.".getBytes()));

        showSelection(new TransactionSelection(txn, wp, tc, repo, "example"));
    }

    /**
     * Returns false and leaves everything as is for objects that are not transaction selections. A
     * selection without a request still replaces _selection and sets the no-content message, but
     * the panels are not touched. A selection whose request and response are the same objects as
     * before returns true without reloading. Otherwise auto mode may change the mode first, then
     * only the panels for the mode load the transaction.
     */
    public boolean showSelection(Object oselect) {
        if (!(oselect instanceof iTransactionSelection)) {
            return false;
        }

        iTransactionSelection previous_selection = _selection;
        _selection = (iTransactionSelection) oselect;

        // Error selections switch the title to the replay wording in updateTitle.
        _isError = _selection instanceof ErrorSelection;

        if (_selection.getRequest() == null) {
            _no_show_message = TextFactory.getText("ContentView.noselect_message");
            return false;
        } else if (isSameContent(previous_selection, _selection)) {
            return true;
        }

        if (_auto_mode) {
            selectContentPanelsVisibility();
        }

        if (_show_mode == SHOW_MODE_REQUEST || _show_mode == SHOW_MODE_BOTH) {
            _request_panel.showTransaction(_selection);
        }

        if (_show_mode == SHOW_MODE_RESPONSE || _show_mode == SHOW_MODE_BOTH) {
            _response_panel.showTransaction(_selection);
        }

        updateTitle();

        return true;
    }

    /**
     * @return TRUE if two selections are effectively showing the same content
     */
    public static boolean isSameContent(iTransactionSelection a, iTransactionSelection b) {
        // Both null counts as the same and one null as different. Otherwise the request and
        // response are compared by reference, so a copy with identical bytes counts as different
        // content and is reloaded.
        if (a == null) {
            return b == null;
        } else if (b == null) {
            return false;
        }
        
        return a.getRequest() == b.getRequest() && a.getResponse() == b.getResponse();
    }

    /**
     * @return the transaction's request or response entity body
     */
    private static MessageBody getBody(HttpMessage message) {
        // Treats a missing message, a missing body and a zero-length body all as null, so callers
        // need only one check.
        if (message == null) {
            return null;
        }
        MessageBody body = message.getBody();
        if (body != null && body.getLength() == 0) {
            body = null;
        }
        return body;
    }

    /**
     * Choose which content panels should be visible, depending on the state of the
     * request or response.
     */
    private void selectContentPanelsVisibility() {
        // Decision rule: no request body shows the response alone, even if the response body is
        // empty too; a request body without a response body shows the request alone; otherwise
        // both are shown. For example, a GET answered with HTML shows only the response, and a
        // POST with a form body and an empty response shows only the request.
        MessageBody req_body = getBody(_selection.getRequest());
        MessageBody res_body = getBody(_selection.getResponse());

        if (req_body == null) {
            _show_mode = SHOW_MODE_RESPONSE;
            updateControlPane(_response_panel);
        } else if (res_body == null) {
            _show_mode = SHOW_MODE_REQUEST;
            updateControlPane(_request_panel);
        } else {
            _show_mode = SHOW_MODE_BOTH;
            updateControlPane(null);
        }
    }

    /**
     * Update the sash so that only one of the contents panel is visible, or both when
     * ctrl is null.
     */
    private void updateControlPane(Control ctrl) {
        // Goes through AsyncUpdater for the sash and button changes. A null ctrl shows both panels
        // and enables both exports. Passing _request_panel maximizes it, keeps request export
        // enabled and disables response export; passing _response_panel does the reverse.
        AsyncUpdater updater = AsyncUpdater.getInstance();
        updater.maximizeSashControl(_sash, ctrl);
        updater.updateEnabledState(_export_request_button, ctrl != _response_panel);
        updater.updateEnabledState(_export_response_button, ctrl != _request_panel);
    }

    public String getNoDisplayMessage() {
        return _no_show_message;
    }

    private void updateTitle() {
        // The title prefix depends on the mode and on whether the selection is an error. The label
        // gets the prefix, a space and the testcase title for the transaction, together with the
        // request's full URL built with the transaction's secure flag. It falls back to the blank
        // text when there is no selection or request, or when the mode matches none of the cases.
        String start_text = null;

        switch (_show_mode) {
            case SHOW_MODE_REQUEST:
                if (_isError) {
                    start_text = _title_replay_request;
                } else {
                    start_text = _title_request;
                }
                break;
            case SHOW_MODE_RESPONSE:
                if (_isError) {
                    start_text = _title_replay_response;
                } else {
                    start_text = _title_response;
                }
                break;
            case SHOW_MODE_BOTH:
                if (_isError) {
                    start_text = _title_replay_error;
                } else {
                    start_text = _title_both;
                }
                break;
        }

        if (start_text == null || _selection == null || _selection.getRequest() == null) {
            AsyncUpdater.getInstance().updateLabel(_title, _title_blank);
        } else {
            AsyncUpdater.getInstance().updateLabel(_title, start_text + " "
                                                           + _selection.getRootOrReplayTestcase().getTitle(_selection.getTransaction()),
                                                   _selection.getRequest().getFullURL(_selection.getTransaction().isSecure()));

        }
    }

    @Override
    protected void testcaseClosed() {
        // Closing the testcase or the repository empties both panels and drops the selection, so
        // exports and mode changes do nothing until a new selection arrives.
        clearViewers();
    }

    @Override
    protected void repositoryClosed() {
        clearViewers();
    }

    private void clearViewers() {
        _request_panel.clearViewers();
        _response_panel.clearViewers();
        _selection = null;
    }

    /**
     * Bound to one target mode. It acts only when its item has become selected, so events from a
     * radio item that is being deselected are ignored.
     */
    class ShowModeChanger extends SelectionAdapter {
        private final int _target_mode;

        ShowModeChanger(int target) {
            _target_mode = target;
        }

        public void widgetSelected(SelectionEvent evt) {
            if (((ToolItem)evt.widget).getSelection()) {
                selectShowMode(_target_mode);
            }
        }
    }

    void selectShowMode(int target_mode) {
        // Choosing a mode by hand always leaves auto mode, even when the mode does not change.
        _auto_mode = false;
        if (_show_mode == target_mode) {
            return;
        }

        // Only panels that leave view are cleared and only panels that enter view load the
        // selection; a panel in both sets keeps its content. For example, going from BOTH to
        // REQUEST clears the response panel and leaves the request panel alone, while going from
        // REQUEST to BOTH loads the response panel.
        ContentViewPanel[] active_panels = _panels_by_mode[_show_mode];
        ContentViewPanel[] target_panels = _panels_by_mode[target_mode];

        for (final ContentViewPanel cvp : active_panels) {
            if (ArrayUtils.indexOf(target_panels, cvp) < 0) {
                cvp.clearViewers();
            }
        }

        if (_selection != null) {
            for (final ContentViewPanel cvp : target_panels) {
                if (ArrayUtils.indexOf(active_panels, cvp) < 0) {
                    cvp.showTransaction(_selection);
                }
            }
        }

        _show_mode = target_mode;
        
        Control target_panel = null;
        // A single target panel is maximized; a null control restores both.
        if (target_panels.length == 1) {
            target_panel = target_panels[0];
        }

        updateControlPane(target_panel);
        updateTitle();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    public void widgetSelected(SelectionEvent e) {
        // Auto mode recomputes the mode from the current selection's bodies and loads only the
        // panels that were not visible in the previous mode. Panels that drop out of view are not
        // cleared here.
        if (e.getSource() == _auto_button) {
            _auto_mode = true;
            if (_selection != null) {
                int previous_mode = _show_mode;
                selectContentPanelsVisibility();
                for (final ContentViewPanel cvp : _panels_by_mode[_show_mode]) {
                    if (ArrayUtils.indexOf(_panels_by_mode[previous_mode], cvp) < 0) {
                        cvp.showTransaction(_selection);
                    }
                }
            }
            updateTitle();
        } else if (e.getSource() == _export_request_button) {
            if (_selection != null) {
                // The export uses the toolbar's shell together with the current selection.
                _request_panel.exportContent(((ToolItem)e.widget).getParent().getShell(), _selection);
            }
        } else if (e.getSource() == _export_response_button) {
            if (_selection != null) {
                _response_panel.exportContent(((ToolItem)e.widget).getParent().getShell(), _selection);
            }
        } else if (e.getSource() == _hex_button) {
            // Hex and lock settings are pushed to both panels, including one that is hidden at the
            // moment.
            _show_hex = _hex_button.getSelection();
            _request_panel.setHexView(_show_hex);
            _response_panel.setHexView(_show_hex);
        } else if (e.getSource() == _lock_button) {
            _lock_tabs = _lock_button.getSelection();
            _request_panel.setManualMode(_lock_tabs);
            _response_panel.setManualMode(_lock_tabs);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getAdapter(Class c) {
        // Hands the workbench the find/replace target of the text viewer that last had focus. When
        // there is none, or find support is absent, the superclass decides.
        if (c == IFindReplaceTarget.class && _find_support != null) {
            final ISourceViewer viewer = _find_support._active_source_viewer;
            if (viewer != null) {
                return viewer.getFindReplaceTarget();
            }
        }

        return super.getAdapter(c);
    }

    /**
     * May return null when the factory created no beautify action; this class checks for null
     * before each use.
     */
    public IBeautifyAction getBeautifyAction() {
        return _format_action;
    }
    
    public IAction getShowHiddenResourcesAction() {
        return _show_links_to_hidden_action;
    }

    /**
     * Tracks the focused source viewer. While a text viewer is active it holds one activation of
     * the text-editor key context, and it gives that activation up when focus moves to a non-text
     * viewer or the active viewer is disposed. The update task runs after every change so the find
     * actions refresh.
     */
    private class FindSupport {
        private final Runnable _update_task;

        FindSupport(Runnable update) {
            _update_task = update;
        }

        void changeViewer(ISourceViewer viewer) {
            // At most one context activation is held: switching between two text viewers keeps the
            // existing activation, and clearing the viewer releases it. An activation is only made
            // when the context service is present.
            _active_source_viewer = viewer;
            if (viewer == null && _last_activation != null) {
                _context_service.deactivateContext(_last_activation);
                _last_activation = null;
            } else if (viewer != null && _last_activation == null && _context_service != null) {
                _last_activation = _context_service.activateContext(TEXT_EDITOR_KEY_CONTEXT);
            }
            _update_task.run();
        }

        public void attachControlListeners(final TypedContentViewer viewer, Control viewerControl) {
            // For non-text viewers, focus on the control or any descendant clears the active
            // viewer, which disables find. For text viewers, focus makes that viewer active and
            // disposal clears it only if it is still the active one.
            if (!(viewer instanceof TextContentViewer)) {
                SwtUtils.addListenerRecursive(viewerControl, SWT.FocusIn, _disable_search_event_listener);
                return;
            }
            final ISourceViewer sv = ((TextContentViewer)viewer)._text_viewer;

            Listener sync = new Listener() {
                public void handleEvent(Event event) {
                    switch (event.type) {
                        case SWT.Dispose:
                            if (sv == _active_source_viewer) {
                                changeViewer(null);
                            }
                            break;
                        case SWT.FocusIn:
                            changeViewer(sv);
                            break;
                    }

                }
            };

            // The given control is replaced by the source viewer's text widget, because that
            // widget is what receives focus and gets disposed.
            viewerControl = sv.getTextWidget();
            viewerControl.addListener(SWT.FocusIn, sync);
            viewerControl.addListener(SWT.Dispose, sync);

            // A viewer that reports createOnSelect becomes active immediately, without waiting for
            // focus.
            if (viewer.createOnSelect()) {
                changeViewer(sv);
            }
        }

        /**
         * Package-visible so that getAdapter can read the active viewer.
         */
        ISourceViewer _active_source_viewer = null;
        /**
         * Looked up from the site when FindSupport is constructed; it may be null, which
         * changeViewer allows for.
         */
        private final IContextService _context_service = getSite().getService(IContextService.class);
        private IContextActivation _last_activation = null;
        private final Listener _disable_search_event_listener = new Listener() {
            public void handleEvent(Event event) {
                changeViewer(null);
            }
        };

        /**
         * The standard Eclipse text-editor scope; activating it enables text-editing key bindings
         * while a text viewer is active.
         */
        static final String TEXT_EDITOR_KEY_CONTEXT = "org.eclipse.ui.textEditorScope";
    }

    private boolean _isError = false;
    /**
     * Current mode, one of the SHOW_MODE constants and the index into _panels_by_mode;
     * initSettings overwrites this initial value.
     */
    private int _show_mode = SHOW_MODE_BOTH;
    private boolean _auto_mode = false;
    private boolean _show_hex = false;
    private boolean _lock_tabs = false;
    /**
     * Request and response weights. Allocated in initSettings, then replaced with the sash's own
     * array on each resize.
     */
    private int[] _sash_sizes = null;
    private FindSupport _find_support = null;
    private ViewHider _hider = null;
    private IBeautifyAction _format_action;

    /**
     * Text returned by getNoDisplayMessage; showSelection sets it again whenever a selection has
     * no request.
     */
    private String _no_show_message = TextFactory.getText("ContentView.noselect_message");
    private final String _title_blank = TextFactory.getText("No_Content");
    private final String _title_both = TextFactory.getText("Content_for:");
    private final String _title_request = TextFactory.getText("Request_content_for:");
    private final String _title_response = TextFactory.getText("Response_content_for:");
    private final String _title_replay_error = TextFactory.getText("ContentView.replayError");
    private final String _title_replay_request = TextFactory.getText("ContentView.replayError.request");
    private final String _title_replay_response = TextFactory.getText("ContentView.replayError.response");
    
    /**
     * Checkbox without its own run behaviour; its checked state is exposed through
     * getShowHiddenResourcesAction, shown in the view menu and saved in dispose.
     */
    private final IAction _show_links_to_hidden_action = new Action(TextFactory.getText("ContentView.showHiddenLinks"), IAction.AS_CHECK_BOX) {
    };

    /**
     * These values double as indexes into _panels_by_mode.
     */
    private static final int SHOW_MODE_REQUEST = 1;
    private static final int SHOW_MODE_RESPONSE = 2;
    private static final int SHOW_MODE_BOTH = 3;

    private final ContentViewPanel[][] _panels_by_mode = new ContentViewPanel[4][]; // first (0) element unused

    /**
     * dispose writes these keys and initSettings reads them back; renaming a key loses the stored
     * value and falls back to the default.
     */
    public static final String SETTINGS_GROUP = "view.ContentView";
    private static final String SETTING_HEX = "hex";
    private static final String SETTING_LOCK = "lock";
    private static final String SETTING_AUTO = "auto";
    private static final String SETTING_MODE = "mode";
    private static final String SETTING_REQ_WEIGHT = "req_weight";
    private static final String SETTING_RES_WEIGHT = "res_weight";
    private static final String SETTING_BEAUTIFY = "beautify";
    private static final String SETTING_SHOW_HIDDEN = "show_hidden";
}
