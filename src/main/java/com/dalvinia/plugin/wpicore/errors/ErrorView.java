/*
 * Shows errors for a replayed testcase or a load-test result in an ErrorListPanel, following the
 * workbench selection, and also acts as a selection provider for the error the user picks in that
 * panel. The constructor registers with the Replayer singleton and loads or creates its
 * dialog-settings section. createView builds the toolbar actions and the panel, subscribes to the
 * selection service and shows the current selection at once. showSelection resets the published
 * error, hands the selection to the panel and points the export action at load-test selections.
 * setSelectedError broadcasts to listeners, replay start and stop are forwarded to the panel on
 * the UI thread, and dispose unregisters everything.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.jface.ShowInAction;
import com.dalvinia.jface.ShowInViewAction;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareOptions;
import com.dalvinia.plugin.wpicore.editors.testcase.ShowInTestcaseEditorAction;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * 
 * View for displaying the errors panel.
 */
public class ErrorView extends WPSelectionView implements IPropertyChangeListener, ReplayerListener, ISelectionProvider
{
	/**
	 * Also compared in validateId against a selection's source, so selections this view published
	 * itself are rejected.
	 */
	public static final String ID = "com.dalvinia.plugin.wpicore.errors.ErrorView";
	
	private String unselected;
	/**
	 * Returned by getNoDisplayMessage when nothing is shown.
	 */
	private String singleUnselected;
	/**
	 * Set by subscribeListeners, which clears _selected_results whenever it sets this, and vice
	 * versa; elementRemoved compares against both to decide on a reset.
	 */
	public HTTPTestCase _selected_testcase;

	private LoadtestResult _selected_results;
	/**
	 * Defaults to true and is replaced by the stored VIEW_URL value only when the settings section
	 * already existed; getViewURLText picks its label from it.
	 */
	private boolean _viewingURL = true;

	public static boolean _debug_progress = DebugProperties.getDebugState("ErrorView.progress");
	private IDialogSettings _settings;
	public static final String SETTINGS_GROUP = "ErrorView.SETTINGS";
	public static final String VIEW_URL = "view_url";

	private TransactionCompareOptions _txn_compare;
	private ShowInViewAction _show_in_contentview_action;
	private ShowScreenshotAction _show_screenshot_action;
	private ShowHTMLAction _show_html_action;
	private MenuManager _context_menu;

	private Action view_all;

	private StackLayout _layout;
	private ErrorListPanel _record_error_panel;
	private Composite _content_area;

	/**
	 * The error selection returned by getSelection; it is null after showSelection until the panel
	 * calls setSelectedError.
	 */
	private ISelection _errSelection;
	/**
	 * Listeners registered through ISelectionProvider; set to null in dispose.
	 */
	private ListenerList changeListeners;

    private LoadtestErrorExportAction _export_errors_action;
    
	/**
	 * Constructs a new instance of this view. The view is initially
	 * unpopulated, and takes no parameters.
	 */

	public ErrorView()
	{
		super();
		unselected = TextFactory.getText("ErrorView.unselected");
		singleUnselected = TextFactory.getText("ErrorView.single.unselected");
		changeListeners = new ListenerList();
		// Paired with the removal at the end of dispose; from here on replay callbacks reach this
		// view.
		Replayer.getInstance().addReplayerListener(this);

		// A missing section is created and added to the plugin settings so later puts are kept;
		// only an existing section is read, and getBoolean parses an absent key as false.
		_settings = WpiCore.getDefault().getDialogSettings().getSection(SETTINGS_GROUP);
		if(_settings == null)
		{
			_settings = new DialogSettings(SETTINGS_GROUP);
			WpiCore.getDefault().getDialogSettings().addSection(_settings);
		}
		else
		{
			_viewingURL = _settings.getBoolean(VIEW_URL);
		}
	}

	/**
	 * This view draws a border around the selection.
	 */
	protected boolean shouldUseSelectionBorder()
	{
		return true;
	}

	/**
	 * Builds the toolbar actions and the error list panel, then shows the
	 * current workbench selection.
	 */
	public Control createView(Composite parent)
	{
		if(_debug_progress)
		{
			Debug.log.out("ErrorView.createView() -");
		}
		// Must come before the listener hookup below, so getSelectionProvider() returns this view
		// and _txn_compare hears errors published by setSelectedError.
		getSite().setSelectionProvider(this);

		IToolBarManager toolbar = this.getViewSite().getActionBars().getToolBarManager();

		_txn_compare = new TransactionCompareOptions();
		_export_errors_action = new LoadtestErrorExportAction(getSite());
		getSite().getSelectionProvider().addSelectionChangedListener(_txn_compare);

		ShowInTestcaseEditorAction show_in_wpeditor_action = new ShowInTestcaseEditorAction(this);
		ShowInAction.redecorateAsGenericDisplayIn(show_in_wpeditor_action);

		toolbar.add(_export_errors_action);
		toolbar.add(_txn_compare.getAction());
		toolbar.add(show_in_wpeditor_action);
		
		_show_in_contentview_action = ShowInViewAction.showContentViewAction(this);
		_show_screenshot_action = new ShowScreenshotAction(this);
		_show_html_action = new ShowHTMLAction(this);

		getViewSite().getActionBars().getMenuManager();
		
		getViewSite().getActionBars().updateActionBars();

		// A StackLayout with the error panel as its only and top control.
		_content_area = new Composite(parent, SWT.NULL);
		_layout = new StackLayout();
		_content_area.setLayout(_layout);

		_record_error_panel 	= new ErrorListPanel(_content_area, this);

		_layout.topControl = _record_error_panel;

		IWorkbenchWindow win = getViewSite().getWorkbenchWindow();
		win.getSelectionService().addSelectionListener(this);

		// Feeding the current selection through selectionChanged fills the view immediately
		// instead of waiting for the next selection change.
		if(win.getSelectionService() != null)
		{
			ISelection currentSel = win.getSelectionService().getSelection();
			selectionChanged(this, currentSel);
		}
		return _content_area;
	}

	public IAction getShowInContentViewAction()
	{
		return _show_in_contentview_action;
	}
	
	public IAction getShowScreenshotAction()
	{
		return _show_screenshot_action;
	}

	public IAction getShowHTMLAction()
	{
		return _show_html_action;
	}


	/**
	 * Built once on first use and cached; it holds a show-in submenu with four actions, the
	 * compare submenu and the screenshot and HTML actions, and it needs createView to have set
	 * _txn_compare.
	 */
	MenuManager getContextMenu()
	{
		if(_context_menu == null)
		{
			_context_menu = new MenuManager();
	    	MenuManager showin = new MenuManager(TextFactory.getText("Show_in..."));
	    	showin.add(getShowInContentViewAction());
	    	showin.add(ShowInViewAction.showHeadersViewAction(this));
	    	showin.add(ShowInViewAction.showFieldsViewAction(this));
	    	showin.add(new ShowInTestcaseEditorAction(this));
	    	_context_menu.add(showin);
			_context_menu.add(_txn_compare.asSubMenu());
			_context_menu.add(getShowScreenshotAction());
			_context_menu.add(getShowHTMLAction());
			getSite().registerContextMenu(_context_menu, this);
		}
		return _context_menu;
	}

	/**
	 * Creates a new Menu widget attached to _content_area on each call.
	 */
	Menu getContextMenuWidget()
	{
		return getContextMenu().createContextMenu(_content_area);
	}

	public String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.errors_view";
	}

	/**
	 * Disposes owned actions and the menu before super.dispose, then drops state and detaches from
	 * the selection service and Replayer; changeListeners becomes null, which
	 * removeSelectionChangedListener checks for.
	 */
	public void dispose()
	{
		if(_debug_progress)
		{
			Debug.log.out("ErrorView.dispose() -");
		}
		if(_txn_compare != null)
		{
			_txn_compare.dispose();
			_txn_compare = null;
		}
		if(_show_in_contentview_action != null)
		{
			_show_in_contentview_action.dispose();
			_show_in_contentview_action = null;
		}
		if(_context_menu != null)
		{
			_context_menu.dispose();
			_context_menu = null;
		}
		_export_errors_action = null;
		
		super.dispose();
		changeListeners = null;
		
		_selected_testcase = null;
		_selected_results = null;

		_errSelection = null;
		
		getViewSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(this);
		Replayer.getInstance().removeReplayerListener(this);
	}

	public String getUpdatePendingMessage()
	{
		return TextFactory.getText("TestcaseSelectionView.update_message");
	}

	public String getToolTipForTitle()
	{
		return TextFactory.getText("ErrorView.tooltip");
	}

	public String getNoDisplayMessage()
	{
		return singleUnselected;
	}

	private void clearSelection()
	{
		super.clearSel();
		_selected_testcase = null;
		_selected_results = null;
	}

	/**
	 * After the superclass subscribes, caches either the root or replay testcase or the load-test
	 * result from _selection; other selection kinds leave both fields unchanged.
	 */
	public void subscribeListeners()
	{
		super.subscribeListeners();
		if(_selection != null)
		{
			if( _selection instanceof ISingleTestcaseElementSelection) 
			{
				_selected_testcase = ((ISingleTestcaseElementSelection) _selection).getRootOrReplayTestcase();
				_selected_results = null;
			}
			else if(_selection instanceof iLoadtestSelection) 
			{
				_selected_results = ((iLoadtestSelection) _selection).getResult();
				_selected_testcase = null;
			}
		}
	}

	@Override
	public void elementRemoved(List list, Object element, int index)
	{
		super.elementRemoved(list, element, index);
		// Identity comparison: a reset happens only when the removed element is the exact cached
		// testcase or result object.
		if(element == _selected_testcase || element == _selected_results)
		{
			reset();
		}
	}

	protected void profileClosed()
	{
		reset();
	}

	protected void testcaseClosed()
	{
		reset();
	}

	protected void repositoryClosed()
	{
		reset();
	}

	/**
	 * Drops the cached selection and shows the no-display message; shared by the close callbacks
	 * and elementRemoved.
	 */
	private void reset()
	{
		clearSelection();
		showMessage();
	}

	/**
	 * Returns false without changing the view for any selection other than the four listed kinds,
	 * and true once the panel has been given the selection.
	 */
	public boolean showSelection(Object selection)
	{
		if(_debug_progress)
		{
			Debug.log.out("ErrorView.showSelection() -");
		}
		
		HTTPTestCaseReplay replay = null;
		LoadtestResult result = null;
		if(selection instanceof TransactionSelection)
		{
			TransactionSelection txn_selection = (TransactionSelection) selection;
			if(txn_selection._replay != null)
				replay = txn_selection._replay;
		}
		else if(selection instanceof WebPageSelection)
		{
			WebPageSelection page_selection = (WebPageSelection) selection;
			if(page_selection._replay != null)
				replay = page_selection._replay;
		}
		else if(selection instanceof TestcaseSelection)
		{
			TestcaseSelection case_selection = (TestcaseSelection) selection;
			if(case_selection._replay != null)
				replay = case_selection._replay;
		}
		else if(selection instanceof ResultsSelection)
		{
			ResultsSelection results_selection = (ResultsSelection) selection;
			result = results_selection.getResult();
		}
		else
		{
			// Any other kind of selection is not shown in this view.
			return false;
		}
		
		// Publishing an empty error selection first makes listeners drop the previously picked
		// error before the panel reloads.
		setSelectedError(StructuredSelection.EMPTY);
		_record_error_panel.showSelection(selection);
		
		if(selection instanceof iLoadtestSelection)
		{
		    // Only load-test selections reach the export action; every other kind clears it with
		    // null.
		    _export_errors_action.setSelection((iLoadtestSelection) selection);
		}
		else
		{
		    _export_errors_action.setSelection(null);
		}
		// Although listeners just received EMPTY, getSelection now returns null until an error is
		// picked.
		_errSelection = null;
		return true;
	}

	
	/**
	 * Stores the selection and notifies every listener synchronously; getListeners returns an
	 * array copy, so listeners added or removed during the loop don't affect this round.
	 */
	public void setSelectedError(ISelection selection) 
	{
		_errSelection = selection;

		Object[] listeners = changeListeners.getListeners();
		SelectionChangedEvent event = new SelectionChangedEvent(this, _errSelection);

		for (int i = 0; i < listeners.length; i++) {
			ISelectionChangedListener l = (ISelectionChangedListener) listeners[i];
			l.selectionChanged(event);
		}

	}

	private String getViewURLText()
	{
		if(_viewingURL)
		{
			return TextFactory.getText("TestcaseSelectionView.viewTransaction");
		}
		else
		{
			return TextFactory.getText("TestcaseSelectionView.viewURL");
		}
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) 
	{
		changeListeners.add(listener);	
	}

	public ISelection getSelection() 
	{
		return _errSelection;
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) 
	{
		// changeListeners is null after dispose, so late removals do nothing.
		if (changeListeners == null) return;
		changeListeners.remove(listener);
	}

	/**
	 * Ignored: the published selection changes only through setSelectedError.
	 */
	public void setSelection(ISelection selection) 
	{
	}

	public void propertyChange(PropertyChangeEvent event) 
	{
	}

	/**
	 * Example: a TestcaseSelection whose source equals ID gives false, as does any selection that
	 * is neither a single-testcase-element nor a load-test selection.
	 */
	public boolean validateId(Object selection)
	{
		if(selection instanceof ISingleTestcaseElementSelection)
		{
			return !((ISingleTestcaseElementSelection) selection).getSource().equals(ID);
		}
		else if(selection instanceof iLoadtestSelection)
		{
			return !((iLoadtestSelection) selection).getSource().equals(ID);
		}
		
		return false;
	}

	public void isThinking(boolean thinking) {
	}

	public void pageCompleted(Object id) {
	}

	public void replayStarted() {
	}

	public void replayPaused() {
	}

	/**
	 * asyncExec queues the panel update on the display thread whatever thread the Replayer calls
	 * from, and returns without waiting.
	 */
	public void aboutToStartReplay() {
		getSite().getShell().getDisplay().asyncExec(new Runnable(){
			public void run() {
				_record_error_panel.replayStarting();
			}});
	}

	/**
	 * Same UI-thread hand-off as aboutToStartReplay.
	 */
	public void replayStopped() {
		getSite().getShell().getDisplay().asyncExec(new Runnable(){
			public void run() {
				_record_error_panel.replayStopped();
			}});
	}
	
}
