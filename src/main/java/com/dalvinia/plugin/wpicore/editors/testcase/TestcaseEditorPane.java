/*
 * Builds the main pane of a testcase editor. The pane is a three-column SWT composite with replay
 * controls, a replay selection bar and an actions area on top, and below them a stacked URL viewer
 * that switches between a recorded-order tree, a grouped view and a flat list. The constructor
 * relies on its order: viewer factories are configured before the stacked viewer is built, and
 * columns are registered before stored preferences are applied. The selection adapter also exists
 * before any action or menu listens to it. A single TestcaseSelectionContext is the shared state
 * that the facade, the selection adapter, the synchronizers and the menu visibility listeners all
 * follow. Context menus and command handlers are set up by createContextMenu and registerHandlers,
 * which the constructor does not call.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ShowInViewAction;
import com.dalvinia.jface.viewers.ICellEditorCommandRedirectionHandler;
import com.dalvinia.jface.viewers.KeyFilterDisabler;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareOptions;
import com.dalvinia.plugin.wpicore.editors.OperationHelper;
import com.dalvinia.plugin.wpicore.editors.actions.EditorUndoSupport;
import com.dalvinia.plugin.wpicore.editors.testcase.cookies.CookiesColumn;
import com.dalvinia.plugin.wpicore.editors.testcase.performancegoals.EditDurationGoalHandler;
import com.dalvinia.plugin.wpicore.editors.testcase.thinktime.EditThinkTimeHandler;
import com.dalvinia.plugin.wpicore.editors.testcase.transfer.ImportTransactionAction;
import com.dalvinia.plugin.wpicore.editors.testcase.transfer.StartNewPageAction;
import com.dalvinia.plugin.wpicore.editors.testcase.transfer.TestcaseStructuralModificationCommandManager;
import com.dalvinia.plugin.wpicore.playback.actions.ReplayControlPanel;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.FlatUrlViewerFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTreeFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.StackedSelectableUrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroupViewerFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroupingParameters;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewerFactory;
import com.dalvinia.plugin.wpicore.workbench.commands.OpenReportHandler;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.events.DisposePropogater;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.SubMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

/**
 * Implements Refreshable so that RefreshManager can call refreshNow; the constructor registers the
 * pane as its very last step.
 */
public class TestcaseEditorPane implements RefreshManager.Refreshable {

	public TestcaseEditorPane(TestcaseEditor2 editor, Composite parent,
			TestcaseEditorData tcdata) {
		_tcdata   = tcdata;
		_editor   = editor;
		// This context is built from the editor data. The facade, the selection adapter, the
		// synchronizer, the relayout listener and the configure submenu all observe this one
		// instance.
		_selected_testcase = new TestcaseSelectionContext(_tcdata);

		// Built from the editor site and handed to callers through getCellEditorActionHandler.
		_command_handler = new KeyFilterDisabler(editor.getSite());

		// The recorded-order factory is created and configured first, because the two
		// show-transaction actions below wrap it and the stacked viewer takes it as its first
		// factory.
		_recorded_viewer = new CustomOrderedUrlTreeFactory(this);
		initializeRecordedViewer();

		_show_can_transactions = new ShowCanTransactionsAction(_recorded_viewer);
		_show_pending_transactions =
				new ShowPendingTransactionsAction(_recorded_viewer);

		// The group and flat factories are already created by their field initializers, so these
		// calls only configure them.
		initializeGroupViewer();
		initializeFlatViewer();

		_control = new Composite(parent, SWT.NONE);
		// There are three columns: replay controls, replay bar and actions area. The stacked
		// viewer below spans all three.
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(_control);
		ReplayControlPanel replay_controls = new ReplayControlPanel();
		ActionContributionItemFactory factory = new ActionContributionItemFactory();
		factory.setSelectionAttachment(SelectionAttachment.attachedTo(getEditor()));
		Control ctrl = replay_controls.createControl(_control, factory);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Keeps the replay control strip at least 200 pixels wide while it still grabs the extra
		// horizontal space.
		gd.minimumWidth = 200;
		ctrl.setLayoutData(gd);
		_replay_bar = new ReplaySelectionBar(_control, this);
		_replay_bar.getControl().setLayoutData
		(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
		Composite actionsarea = new Composite(_control, SWT.NONE);
		actionsarea.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		// The factory order is recorded tree, grouped view, then flat list.
		_top_viewer = new StackedSelectableUrlViewer
				(_control,
						SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION,
						new UrlViewerFactory [] {
					_recorded_viewer,
					_group_viewer,
					_flat_viewer
				}, -1);

		_top_viewer.getControl().setLayoutData
		(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		_top_viewer.setColumnsMoveable(true);

		// The facade joins the selection context to the stacked viewer. It also listens to the
		// group factory, so changes in the grouped view reach it.
		_tc_element_facade = new TestcaseElementFacade(_selected_testcase,
				_top_viewer);
		_group_viewer.addListener(_tc_element_facade.getGroupListener());

		// The preference manager gets this pane first. applySelections then runs only after
		// addColumns has registered every column; swapping those two calls would apply the stored
		// choices before any column exists.
		EditorPreferencesManager prefmanager = _editor.getPreferenceManager();
		prefmanager.setEditor(this);
		_top_viewer.setCellLinesVisible(true);
		addColumns();
		prefmanager.applySelections();

		// Wraps the viewer's post-selection provider. It is seeded at once with the current
		// testcase selection, so the actions that addActions and the menus later attach start from
		// a real selection and not from an empty one.
		_selection_adapter = new TestcaseElementSelectionProviderAdapter(
				_selected_testcase, true, true, _top_viewer.getPostSelectionProvider());
		_selection_adapter.
			setSelection(_selection_adapter.createCurrentTestcaseSelection());

		// The synchronizer keeps the stacked viewer in line with the selection context. The second
		// listener relays out the whole pane whenever the shown testcase or replay changes.
		_selected_testcase.addListener(new TestcaseSelectionSynchronizer(_top_viewer));
		_selected_testcase.addListener(new TestcaseSelectionContext.TestcaseChangeListener(1) {
			@Override
			public void testcaseSelectionChanged(TestcaseSelectionContext context) {
				reLayout();
			}
		});

		_command_manager = new TestcaseStructuralModificationCommandManager(this);

		// Must come after the selection adapter is created, because the options action registers
		// with it.
		addActions(actionsarea);

		// The synchronizer is attached before RefreshManager registration because refreshReplays
		// uses it. Registering last means no refresh can arrive while fields are still unset.
		_replay_synchronizer=ReplayStatusSynchronizer.attach(this, _replay_bar);
		RefreshManager.getInstance().addRefreshable(this, parent);
	}

	void reLayout() {
		// Both flags are true, so cached sizes of all nested controls are flushed and recomputed,
		// not just those of the top composite's direct children.
		_control.layout(true, true);
	}

	private void addColumns() {
		// Every column goes through the editor's column preference handler. That handler later
		// builds the heading menu from whatever has been registered.
		ColumnPreferenceHandler column_handler
			= _editor.getPreferenceManager().getColumnHandler();
		
		column_handler.registerColumn
			(new UrlGroupDatasourceColumn(this), _group_viewer, true);
		
		column_handler.registerColumn
			(new UrlsColumn(_tc_element_facade), null, false);
		column_handler.registerColumn
			(new SizeComparisonColumn(TestcaseElementSizeType.SEND,
					_tc_element_facade), null, false);
		column_handler.registerColumn
			(new SizeComparisonColumn(TestcaseElementSizeType.RECEIVE,
					_tc_element_facade), null, false);
		column_handler.registerColumn
			(new SizeComparisonColumn(TestcaseElementSizeType.TOTAL,
					_tc_element_facade), null, true);
		column_handler.registerColumn(new MethodColumn(), null, false);
		column_handler.registerColumn(new StatusColumn(this), null, false);
		column_handler.registerColumn(new ResponseContentTypeColumn(), null, false);

		// ConnectionTimeColumn is registered only when the system property enabling all columns is
		// set; otherwise it is absent from the heading menu too.
		if (SystemProperties.getInstance().getEnableAllColumnsInTestcaseEditor())
			column_handler.registerColumn(new ConnectionTimeColumn(), null, false);
		
		column_handler.registerColumn
			(CookiesColumn.createCookiesSentColumn(_tc_element_facade), null, false);
		column_handler.registerColumn
			(CookiesColumn.createCookiesReceivedColumn(_tc_element_facade), null, false);
		column_handler.registerColumn(new TtfbColumn(), null, false);
		column_handler.registerColumn(new DurationColumn(_tc_element_facade), null, true);
		column_handler.registerColumn
			(new DurationGoalColumn(_tc_element_facade, this), null, true);
		column_handler.registerColumn
			(new FailureRateGoalColumn(_tc_element_facade, this), null, false);
		column_handler.registerColumn(new ThinkTimeColumn(this), _recorded_viewer, true);
		column_handler.registerColumn(new RecordedUrlColumn(this), _recorded_viewer, true);
		// Must follow every registerColumn call, since the menu lists only columns that are
		// already registered. The menu becomes the right-click menu on the column headings.
		MenuManager headingmanager = column_handler.createColumnSelections();

		Menu heading_menu = headingmanager.createContextMenu
				(_top_viewer.getControl());
		_top_viewer.setColumnHeadingContextMenu(heading_menu);
	}

	private void addActions(Composite actionarea) {
		actionarea.setLayout(new GridLayout());
		EditorOptionsAction options = new EditorOptionsAction(this);
		// The options action listens to the selection adapter, so its state follows the current
		// selection.
		_selection_adapter.addSelectionChangedListener(options);
		Control opt_button = addActionWithText(actionarea,
				options.getAction());
		opt_button.setLayoutData
			(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		Control view_modes = addViewModeSelector(actionarea);
		GridData modes_layout_data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// The toolbar is still hidden at this point, so exclude starts true and the toolbar takes
		// no grid space until its listener clears the flag.
		modes_layout_data.exclude = ! view_modes.getVisible();
		view_modes.setLayoutData(modes_layout_data);
	}

	/**
	 * The toolbar starts hidden and is shown the first time one of the
	 * view mode actions changes its checked state.
	 */
	private Control addViewModeSelector(Composite parent) {
		// A single listener instance is shared by all view mode actions, so its _made_visible flag
		// makes the reveal happen at most once for the whole toolbar.
		final ToolBar toolbar = new ToolBar(parent,
				SWT.FLAT | SWT.HORIZONTAL);
		IPropertyChangeListener make_visible_listener =
				new IPropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent event) {
						// Only changes to the checked state count; changes to text, enablement or
						// other properties leave the toolbar hidden.
						if (!"checked".equals(event.getProperty()))
							return;
						if (!_made_visible) {
							toolbar.setVisible(true);
							((GridData) toolbar.getLayoutData()).exclude = false;
							reLayout();
							_made_visible = true;
						}
					}

					private boolean _made_visible = false;
				};
		ToolBarManager manager = new ToolBarManager(toolbar);
		for (IAction action : _top_viewer.getSelectionActions()) {
			manager.add(action);
			action.addPropertyChangeListener(make_visible_listener);
		}
		// update(false) turns the added actions into toolbar items before the toolbar is hidden.
		manager.update(false);
		toolbar.setVisible(false);
		return toolbar;
	}

	/**
	 * Renders one action as a standalone widget. Forcing text mode shows the action's label even
	 * when it also has an image. The widget created by fill is returned so the caller can set its
	 * layout data.
	 */
	private static Control addActionWithText(Composite area, IAction action) {
		ActionContributionItem contrib = new ActionContributionItem(action);
		contrib.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		contrib.fill(area);
		return (Control) contrib.getWidget();
	}

	private void initializeRecordedViewer() {
		// The recorded tree opens two levels deep on its own and hides lonely transactions.
		initializeCommonFactoryProperties(_recorded_viewer);
		_recorded_viewer.setName(LABEL_STEPPED_ORDER);
		_recorded_viewer.setAutoExpansionLevel(2);
		_recorded_viewer.setHideLonelyTransactions(true);
	}

	/**
	 * Static and package-visible, so other classes in the package can build the same grouping.
	 * Paths are set not to match queries.
	 */
	static UrlGroupingParameters getEditorGroupingParameters() {
		UrlGroupingParameters params = new UrlGroupingParameters();
		params.setPathsMatchQueries(false);
		return params;
	}

	private void initializeGroupViewer() {
		initializeCommonFactoryProperties(_group_viewer);
		_group_viewer.setName(LABEL_URL_EDITOR);
		_group_viewer.setAutoExpansionLevel(2);
		// The grouped view uses the shared editor grouping parameters and, like the recorded tree,
		// opens two levels deep.
		_group_viewer.setGroupingParameters(getEditorGroupingParameters());
	}

	private void initializeFlatViewer() {
		initializeCommonFactoryProperties(_flat_viewer);
		_flat_viewer.setName(LABEL_FLAT_VIEWER);
	}

	/**
	 * @return the control
	 */
	public Control getControl() {
		return _control;
	}

	void registerHandlers(IHandlerService handlerservice) {
		// The same handler service is passed on to the stacked viewer and the command manager. The
		// command IDs below match the ones contributed as menu items in createContextMenu, so
		// those items run these handlers.
		_top_viewer.setHandlerService(handlerservice);
		_command_manager.attachHandlers(handlerservice);
		handlerservice.activateHandler("org.eclipse.ui.edit.rename",
				new  RenameHandler(this));
		handlerservice.activateHandler("org.eclipse.ui.file.properties",
				new  PropertiesHandler (this));
		handlerservice.activateHandler
			("com.dalvinia.plugin.wpicore.editors.testcase.performancegoals.EditPerformanceGoal",
				new  EditDurationGoalHandler(this));
		handlerservice.activateHandler
			("com.dalvinia.plugin.wpicore.editors.testcase.thinktime.EditThinkTime",
				new  EditThinkTimeHandler(this));
		OpenReportHandler.activateForPart(getEditor());
		// The toggle-replay handler gets the shared selection context along with the pane.
		handlerservice.activateHandler
			("com.dalvinia.editor.toggle-replay", new ToggleReplayHandler
					(this, _selected_testcase));
	}

	private void initializeCommonFactoryProperties(UrlViewerFactory factory) {
		factory.enableColumnToolTips();
		factory.getDefaultColumn();
	}

	public UrlViewer getUrlViewer() {
		return _top_viewer;
	}

	/**
	 * Items land in the order they are added. The two SubMenuManagers write into mm at the point
	 * where each of their add calls happens, not where they were created. So the interleaved calls
	 * below set the final menu order, and each submenu's visibility shows or hides only its own
	 * items.
	 */
	public void createContextMenu(IEditorSite site) {
		MenuManager mm = new MenuManager();
		Control hosting_control = _top_viewer.getControl();

		mm.add(createShowInViews());

		IAction search = _editor.getSearchAction();
		// The search entry appears only when the editor supplies a search action.
		if (search != null)
			mm.add(search);

		mm.add(createTransactionCompareOptions().asSubMenu());

		mm.add(new Separator(IWorkbenchActionConstants.UNDO_EXT));
		// Undo and redo assume the editor's action support is an EditorUndoSupport; any other type
		// makes the cast throw.
		mm.add(((EditorUndoSupport) _editor.getEditorActionSupport()).getUndoAction());
		mm.add(((EditorUndoSupport) _editor.getEditorActionSupport()).getRedoAction());

		// Stepped-only items are visible only while the recorded tree is the selected viewer.
		SubMenuManager steppedops = createSteppedSpecificActionManager(mm);
		mm.add(new Separator(IWorkbenchActionConstants.EDIT_START));
		_command_manager.addContributions(mm, site);

		// Added after the command manager's contributions, so "start new page" follows them in the
		// menu.
		steppedops.add(createStartNewPageAction());
		// These items are hidden while a replay is displayed.
		SubMenuManager configureops =
			createConfigurableTestcaseOptionsManager(mm);

		mm.add(new Separator(IWorkbenchActionConstants.IMPORT_EXT));
		configureops.add(createImportActions());
		mm.add(createExportActions());

		mm.add(new Separator());

		addCommandContribution
			(mm, site, "org.eclipse.ui.edit.rename");

		addCommandContribution
			(mm, site,
				"com.dalvinia.plugin.wpicore.editors.testcase.performancegoals.EditPerformanceGoal");

		addCommandContribution
			(configureops, site,
				"com.dalvinia.plugin.wpicore.editors.testcase.thinktime.EditThinkTime");

		configureops.add(createChangeProtocolAction().asSubMenu());

		steppedops.add(createChangePageTransactionAction());

		configureops.add(new Separator());

		addActorsMenus(configureops);

		steppedops.add(new Separator());

		CommandContributionItemParameter properties_params =
				new CommandContributionItemParameter
				(site, null,
						"org.eclipse.ui.file.properties", CommandContributionItem.STYLE_PUSH);
		// The properties item takes its label from the testcase properties dialog title rather
		// than the command's default name.
		properties_params.label = TextFactory.getText("TestcasePropertiesDialog.title");
		steppedops.add(new CommandContributionItem(properties_params));
		// Registering with the selection adapter as provider lets contributions declared elsewhere
		// join this menu against the editor's selection.
		site.registerContextMenu(mm, _selection_adapter);
		Menu menu = mm.createContextMenu(hosting_control);
		_top_viewer.setItemContextMenu(menu);
	}

	private IContributionItem createImportActions() {
		return listenInitializeAndWrapSelectionActions
			("Import", "import.gif", ImportTransactionAction.createImportActions(this));
	}

	private IContributionItem createExportActions() {
		return listenInitializeAndWrapSelectionActions
			("Export", "export.gif",
					new ExportTransactionAction(true, _editor.getSite()), 
					new ExportTransactionAction(false, _editor.getSite()));
	}

	private IMenuManager listenInitializeAndWrapSelectionActions
		(String name, String image,
				BaseSelectionListenerAction... actions) {

		// Any selection that is not structured is replaced by StructuredSelection.EMPTY, so each
		// action always receives an IStructuredSelection.
		ISelection selection = _selection_adapter.getSelection();
		IStructuredSelection struct_select;
		if (selection instanceof IStructuredSelection)
			struct_select = (IStructuredSelection) selection;
		else
			struct_select = StructuredSelection.EMPTY;

		// A null image name gives a submenu with no icon. The name is looked up as a TextFactory
		// key and not shown as given.
		ImageDescriptor imgdescriptor = null;
		if (image != null)
			imgdescriptor = WPImageCache.getInstance().getImageDescriptor(image);
		MenuManager menu = new MenuManager
				(TextFactory.getText(name), imgdescriptor, null);

		// Each action is registered for future selection changes and also handed the current
		// selection at once, so its enablement is right before the user changes anything.
		for (BaseSelectionListenerAction action : actions) {
			_selection_adapter.addSelectionChangedListener(action);
			action.selectionChanged(struct_select);
			menu.add(action);
		}
		return menu;
	}

	private IAction createStartNewPageAction() {
		StartNewPageAction newpage = new StartNewPageAction(_editor);
		_selection_adapter.addSelectionChangedListener(newpage);
		return newpage;
	}

	private SubMenuManager createSteppedSpecificActionManager(IMenuManager mm) {
		// The submenu's visibility follows the stacked viewer's choice of the recorded factory.
		final SubMenuManager moveops = new SubMenuManager(mm);
		_top_viewer.addViewerSelectionListener
			(new StackedSelectableUrlViewer.ViewerSelectionListener() {
				@Override
				public void viewerSelectionChanged(UrlViewerFactory viewer, boolean select) {
					moveops.setVisible(select);
				}
			}, _recorded_viewer);
		// The listener fires only on later changes, so the starting visibility is taken from the
		// viewer that is selected now.
		moveops.setVisible
		(_top_viewer.getSelectedViewer().contains(_recorded_viewer));
		return moveops;
	}

	private SubMenuManager createConfigurableTestcaseOptionsManager
	(IMenuManager mm) {
		final SubMenuManager configureops = new SubMenuManager(mm);
		// Hidden when a replay is displayed and shown when the testcase itself is displayed.
		_selected_testcase.addListener(new TestcaseSelectionContext.TestcaseChangeListener() {
			@Override
			public void testcaseSelectionChanged(TestcaseSelectionContext context) {
				configureops.setVisible(! context.isReplay());
			}
		});
		// The listener reacts only to future selection changes, so the starting state is set
		// directly from the context.
		configureops.setVisible(! _selected_testcase.isReplay());
		return configureops;
	}

	private IContributionItem createShowInViews() {
		MenuManager mm =
			new MenuManager(TextFactory.getText("Edit_/_View_In"));
		ShowInViewAction [] actions = {
				 ShowInViewAction.showContentViewAction(_editor),
				 ShowInViewAction.showFieldsViewAction(_editor),
				 ShowInViewAction.showHeadersViewAction(_editor)
		};
		// Each show-in action is added to the submenu and also tied to the pane control's disposal
		// through a DisposePropogater.
		for (ShowInViewAction action : actions) {
			mm.add(action);
			_control.addDisposeListener(new DisposePropogater(action));
		}
		return mm;
	}

	private void addActorsMenus(IContributionManager contributor) {
		// Each actor option becomes a submenu, follows the selection adapter and is tied to the
		// pane control's disposal.
		for (ActorsOptions<?> aa :
			ActorsOptions.createActions(this)) {
			contributor.add(aa.asSubMenu());
			_selection_adapter.addSelectionChangedListener(aa);
			_control.addDisposeListener(new DisposePropogater(aa));
		}
	}

	private TransactionCompareOptions createTransactionCompareOptions() {
		TransactionCompareOptions txncompare
			= new TransactionCompareOptions();
		// Follows the selection adapter and is tied to the pane's disposal; the caller adds it as
		// a submenu.
		_selection_adapter.addSelectionChangedListener(txncompare);
		_control.addDisposeListener(new DisposePropogater(txncompare));
		return txncompare;
	}

	private ChangeProtocolAction createChangeProtocolAction() {
		// Unlike the other actions here, this one is not registered with the selection adapter; it
		// is only tied to the pane's disposal.
		ChangeProtocolAction changeprot = new ChangeProtocolAction(_editor);
		_control.addDisposeListener(new DisposePropogater(changeprot));
		return changeprot;
	}

	private IAction createChangePageTransactionAction() {
		SetPageTransactionAction action = new SetPageTransactionAction(_editor);
		_selection_adapter.addSelectionChangedListener(action);
		_control.addDisposeListener(new DisposePropogater(action));
		return action;
	}

	private static void addCommandContribution
		(IContributionManager manager, IEditorSite site,
			String command) {
		// Builds a push item whose label and enablement come from the command registered under the
		// given ID.
		manager.add(new CommandContributionItem
			(new CommandContributionItemParameter
					(site, null, command, CommandContributionItem.STYLE_PUSH)));
	}

	/**
	 * @return the selection_adapter
	 */
	public ISelectionProvider getSelectionProvider() {
		return _selection_adapter;
	}

	/**
	 * @return the selected_testcase
	 */
	public TestcaseSelectionContext getTestcaseSelection() {
		return _selected_testcase;
	}

	public TestcaseEditor2 getEditor() {
		return _editor;
	}

	public OperationHelper getOperationHelper() {
		return _editor.getOperationHelper();
	}

	public boolean refreshReplays() {
		// Returns true when the displayed replay has disappeared from the testcase's replay list
		// and the view was switched back to the testcase. For example, if replay R is shown and
		// then deleted, getReplays no longer contains R, showTestcase runs and the result is true.
		// A null replay means the testcase itself is shown, so nothing is switched.
		boolean result = false;
		_replay_synchronizer.noticeAvailableReplays();
		HTTPTestCaseReplay active_replay = _selected_testcase.getDisplayedReplay();
		if ((active_replay != null)
				&& !getCoreData().testcase.getReplays().contains(active_replay)) {
			_selected_testcase.showTestcase();
			result = true;
		}
		_replay_bar.refresh();
		// The pane is relaid out only when no switch happened.
		if (!result)
			reLayout();
		return result;
	}

	public TestcaseEditorData getCoreData() {
		return _tcdata;
	}

	public void handleReceiveFocus() {
		_command_manager.refreshPasteState();
	}

	StackedSelectableUrlViewer getSelectableViewer() {
		return _top_viewer;
	}

	OrderedUrlTreeFactory getOrderedViewerFactory() {
		return _recorded_viewer;
	}


	public ICellEditorCommandRedirectionHandler getCellEditorActionHandler() {
		return _command_handler;
	}

	/**
	 * @return the _tc_element_facade
	 */
	TestcaseElementFacade getElementFacade() {
		return _tc_element_facade;
	}

	/**
	 * @return the editor's resource manager
	 */
	ResourceManager getEditorResourceManager() {
		return _editor.getResourceManager();
	}

	@Override
	public void refreshNow() {
		// A true result from refreshReplays ends the refresh early, so the facade reset and viewer
		// refresh are skipped in that case.
		if (refreshReplays())
			return;
		// The facade is reset to the current selection before the viewer refreshes, so the
		// refreshed rows read the facade's new state.
		_tc_element_facade.resetSelectedTestcase(_selected_testcase);
		_top_viewer.refresh();
	}

	/**
	 * The group and flat factories are built as field initializers, before the constructor body
	 * runs its initialize calls on them.
	 */
	private final UrlGroupViewerFactory _group_viewer
		= new UrlGroupViewerFactory();
	private final FlatUrlViewerFactory _flat_viewer
		= new FlatUrlViewerFactory(true);
	private final StackedSelectableUrlViewer _top_viewer;

	private final TestcaseElementFacade _tc_element_facade;

	private final TestcaseSelectionContext _selected_testcase;

	private final TestcaseEditorData _tcdata;
	private final OrderedUrlTreeFactory _recorded_viewer;
	/**
	 * Package-visible so other classes in this package can reach the pane's root composite.
	 */
	final Composite _control;
	private final TestcaseStructuralModificationCommandManager _command_manager;
	private final TestcaseElementSelectionProviderAdapter _selection_adapter;
	private final IReplaySelectionBar _replay_bar;
	private final ICellEditorCommandRedirectionHandler _command_handler;

	private final ReplayStatusSynchronizer _replay_synchronizer;
	private final TestcaseEditor2 _editor;

	/**
	 * Package-visible actions that wrap the recorded-order factory; the constructor creates them
	 * but does not add them to any menu.
	 */
	final ShowCanTransactionsAction _show_can_transactions;
	final ShowPendingTransactionsAction _show_pending_transactions;

	/**
	 * Resolved through TextFactory once, when the class is loaded. They are used as the names of
	 * the three viewer factories.
	 */
	static final String LABEL_URL_EDITOR =
		TextFactory.getText("TestcaseEditor.View.URL_Editor");
	static final String LABEL_STEPPED_ORDER =
			TextFactory.getText("TestcaseEditor.View.Stepped_Order");
	static final String LABEL_FLAT_VIEWER =
			TextFactory.getText("TestcaseEditor.View.Flat");
}
