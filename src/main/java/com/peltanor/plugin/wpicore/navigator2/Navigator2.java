/*
 * Shows the open repositories as a tree in an Eclipse view, swapping through a StackLayout between
 * a white placeholder panel with new and open buttons and the toolbar-plus-tree panel. The view is
 * the site's selection provider: tree selection changes go to its own listener set and, when the
 * navigator is linked, also bring the matching open editor to the front; workbench selections come
 * back the other way. Repository list changes, repository item events, replay stops and the
 * RefreshManager all end in refresh(), which merges bursts of requests into one display-thread
 * pass that expands newly added resources and picks the visible panel. createPartControl must run
 * first, since every other method relies on the fields it sets.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.actions.CleanupRepositoryAction;
import com.peltanor.plugin.wpicore.navigator2.actions.ExportDatasetAction;
import com.peltanor.plugin.wpicore.navigator2.actions.ExportReportAction;
import com.peltanor.plugin.wpicore.navigator2.actions.ExportReportMetricsAction;
import com.peltanor.plugin.wpicore.navigator2.actions.ImportDatasetAction;
import com.peltanor.plugin.wpicore.navigator2.actions.ImportServerMonitorLogsAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorCopyAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorDeleteAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorEditAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorMenus;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorPasteAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorPropertiesAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorRenameAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorRunTestsAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorSelectAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NewRepositoryFileAction;
import com.peltanor.plugin.wpicore.navigator2.actions.OpenInFileSystemAction;
import com.peltanor.plugin.wpicore.navigator2.actions.OpenRepositoryFileAction;
import com.peltanor.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;
import com.peltanor.plugin.wpicore.navigator2.actions.UploadTestResultsAction;
import com.peltanor.plugin.wpicore.navigator2.resources.BrowserTestcaseResource;
import com.peltanor.plugin.wpicore.navigator2.resources.DataSetResource;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadProfileResource;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadtestResultResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.RepositoryResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.analyzer.replay.BaseReplayListener;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.jface.MenuManagerMenuCreator;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.playback.actions.StartLoadTestAction;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.wizards.configurator.ConfigureTestcaseOptions;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.ListObserver;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.UndoRedoActionGroup;
import org.eclipse.ui.part.ViewPart;

/**
 * Keeps its own listener set instead of passing the viewer through as provider, so selections that
 * are not NavigatorSelections can still be sent to listeners without touching the tree.
 */
public class Navigator2 extends ViewPart implements ISelectionProvider,ISelectionListener {
    public void createPartControl(Composite parent) {


        // load the currently open repositories
        RepositoryManager.getInstance().openAll(RecentlyUsedSupport.getCurrentlyUsedInstance().getList(),NavigatorUtils.getOpenRepositoryListener());

        // Other parts then see the navigator's selection through getSelection; the workbench
        // listener added next is removed again in the dispose listener below.
        getSite().setSelectionProvider(this);
        getSite().getWorkbenchWindow().getSelectionService().addSelectionListener(this);





        // The placeholder layer is built first and shown at first; refresh() switches to the tree
        // panel once the repository list is non-empty.
        _viewer_layer = parent;
        _stack = new StackLayout();
        _viewer_layer.setLayout(_stack);


        _stack.topControl = createNoOpenRepositoriesLayer();




        
        // construct all of our controls
        _some_open_repositories = new Composite(_viewer_layer,SWT.NONE);


        {
            // Two columns with every margin and spacing at zero, so the toolbar and tree, each
            // spanning both columns, sit flush against the view's edges.
            GridLayout layout = new GridLayout(2,false);
            layout.verticalSpacing = 0;
            layout.horizontalSpacing = 0;
            layout.marginTop = 0;
            layout.marginBottom = 0;
            layout.marginRight = 0;
            layout.marginLeft = 0;
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            _some_open_repositories.setLayout(layout);
        }

        ToolBar tb = createNavigatorToolbar(_some_open_repositories);
        

        tb.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,2,1));
        

        // SWT.MULTI lets several nodes be selected, and NavigatorSelection wraps the resulting
        // TreeSelection.
        _viewer = new TreeViewer(_some_open_repositories,SWT.BORDER | SWT.MULTI);
        _viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,2,1));

       
        // Needed for tooltips from the label provider to show on tree items.
        ColumnViewerToolTipSupport.enableFor(_viewer);
        

        _viewer.setContentProvider(new NavigatorContentProvider());
        NavigatorLabelProvider labeler = new NavigatorLabelProvider();
        // The label provider is also registered as a tree listener, so it receives expand and
        // collapse events as well as supplying labels.
        _viewer.addTreeListener(labeler);
        _viewer.setLabelProvider(labeler);
        _viewer.setSorter(new NavigatorSorter());
        _viewer.setInput(NavigatorContentProvider.root());
        _viewer.addOpenListener(createOpenListener());
        _viewer.addSelectionChangedListener(createTreeViewerSelectionChangedListener());



        
        MenuManager menu_manager = new MenuManager();
        // The menu is emptied before each showing and rebuilt by the menu listener, so
        // fillContextMenu always works from the selection at the moment of the right-click.
        menu_manager.setRemoveAllWhenShown(true);
        menu_manager.addMenuListener(createMenuListener());

        Menu menu = menu_manager.createContextMenu(_viewer.getControl());
        _viewer.getControl().setMenu(menu);
        // Registering the menu lets other plugins contribute to it; the "additions" group marker
        // added in fillContextMenu is where those items go.
        getSite().registerContextMenu(menu_manager,this);
     

        
        // The list observer only hears about later changes, so each repository already open is
        // registered by hand here; registerWith skips entries that are not Repository objects.
        RepositoryManager.getInstance().getRepositoryList().addObserver(getRefreshObserver());
        for (Object r: RepositoryManager.getInstance().getRepositoryList()) {
            getRefreshObserver().registerWith(r);
        }

        // Hands the same observer to the RefreshManager, tied to the tree control; its refreshNow
        // call leads into refresh().
        RefreshManager.getInstance().addRefreshable(getRefreshObserver(),_viewer.getControl());


        createActionContributions();
        
        // Undoes the workbench selection listener and the observer registrations on the repository
        // list and each repository, using the same lazily created observer so the removals match
        // the additions.
        _viewer_layer.addDisposeListener( new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(Navigator2.this);
                RepositoryManager.getInstance().getRepositoryList().removeObserver(getRefreshObserver());
                for (Object r: RepositoryManager.getInstance().getRepositoryList()) {
                    ((Repository) r).removeRepositoryListener(getRefreshObserver());
                }
            }
        });
        // Refreshes the tree each time a replay stops.
        Replayer.getInstance().addReplayerListener(new BaseReplayListener() {
            public void replayStopped() {
                refresh();
            }
        });


        // Queued rather than run directly, so the first refresh happens after createPartControl
        // returns; it picks the correct stack layer and expands anything queued during startup.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run() {
                refresh();
            }
        });

        // Puts Expand All and Collapse All into the view's pull-down menu.
        populateExpanders(getViewSite().getActionBars().getMenuManager());

        MyRecordingsAutoOpener.startAutoOpener();
    }


    /**
     * Both actions act on the whole tree, not on the selection.
     */
    private void populateExpanders(final IContributionManager menu) {
        menu.add(new Action(TextFactory.getText("Expand_All"),WPImageCache.getInstance().getImageDescriptor("tree_expand.gif")) {
            public void run() {
                _viewer.expandAll();
            }
        });
        menu.add(new Action(TextFactory.getText("Collapse_All"), WPImageCache.getInstance().getImageDescriptor("tree_collapse.gif")) {
            public void run() {
                _viewer.collapseAll();
            }
        });
    }

    /**
     * Builds the tree panel's toolbar: the factory is bound to this view's live selection, so the
     * toolbar items follow later selection changes, and MODE_FORCE_TEXT shows labels next to the
     * images. Navigator items come first, then a separator, then the recording items; the caller
     * sets the layout data on the returned control.
     */
    private ToolBar createNavigatorToolbar(Composite viewer_composite) {
        ToolBarManager navi_toolbar = new ToolBarManager(SWT.FLAT | SWT.WRAP);

        SelectionAttachment selection = SelectionAttachment.attachedTo(this);
        ActionContributionItemFactory factory = new ActionContributionItemFactory();
        factory.setSelectionAttachment(selection);
        factory.setMode(ActionContributionItem.MODE_FORCE_TEXT);


        NavigatorMenus.fillNavigatorToolbar(navi_toolbar,factory);

        navi_toolbar.add(new Separator());

        NavigatorMenus.fillRecordingToolbar(navi_toolbar,factory);

        return navi_toolbar.createControl(viewer_composite);
    }

    /**
     * Builds the panel shown when no repository is open: a white composite holding a centered,
     * wrapping message and a vertical toolbar with new-repository and open-repository buttons, all
     * set to the same white background.
     */
    private Composite createNoOpenRepositoriesLayer() {
        _no_open_repositories = new Composite(_viewer_layer,SWT.NONE);
        _no_open_repositories.setBackground(ColorCache.WHITE);

        GridLayout grid = new GridLayout(1,false);
        grid.marginTop = 25;
        grid.marginBottom = 25;
        grid.marginLeft = 0;
        grid.marginRight = 0;
        grid.verticalSpacing = 25;
        _no_open_repositories.setLayout(grid);

        Label text = new Label(_no_open_repositories,SWT.CENTER | SWT.WRAP);
        text.setLayoutData(new GridData(SWT.CENTER,SWT.BEGINNING,true, false));
        text.setText(TextFactory.getText("Navigator2.no_open_repositories"));
        text.setBackground(ColorCache.WHITE);

        ToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.VERTICAL);

        NewRepositoryFileAction new_repo_action = new NewRepositoryFileAction(48);
        // Pads the label with four spaces on each side, which makes the button wider.
        new_repo_action.setText("    " + new_repo_action.getText() + "    ");

        OpenRepositoryFileAction open_repo_action = new OpenRepositoryFileAction(48);
        // The open button gets a drop-down of recently used repositories.
        open_repo_action.setMenuCreator(new MenuManagerMenuCreator(RecentlyUsedSupport.getRecentlyUsedInstance().createMenu()));

        ActionContributionItem new_repo = new ActionContributionItem(new_repo_action);
        ActionContributionItem open_repo = new ActionContributionItem(open_repo_action);

        new_repo.setMode(ActionContributionItem.MODE_FORCE_TEXT);
        open_repo.setMode(ActionContributionItem.MODE_FORCE_TEXT);

        toolbar.add(new_repo);
        toolbar.add(open_repo);

        toolbar.createControl(_no_open_repositories);
        toolbar.getControl().setLayoutData(new GridData(SWT.CENTER,SWT.BEGINNING,true, false));
        toolbar.getControl().setBackground(ColorCache.WHITE);

        return _no_open_repositories;
    }

    /**
     * Sets up the view's global handlers: undo and redo for the navigator's undo context, plus
     * copy, paste, delete, rename and properties attached to the live selection, so the
     * workbench's standard commands run them while this view is active. These instances are
     * separate from the ones fillContextMenu creates for each menu.
     */
    private void createActionContributions() {
        

        SelectionAttachment selection = SelectionAttachment.attachedTo(this);
        IActionBars action_bars = this.getViewSite().getActionBars();

        UndoRedoActionGroup undo_actions = new UndoRedoActionGroup(getSite(), NavigatorUtils.getNavigatorViewUndoContext(), true);
        undo_actions.fillActionBars(action_bars);

        NavigatorCopyAction copy = new NavigatorCopyAction();

        NavigatorPasteAction paste = new NavigatorPasteAction();
        NavigatorDeleteAction delete = new NavigatorDeleteAction();
        NavigatorRenameAction rename = new NavigatorRenameAction();
        NavigatorPropertiesAction properties = new NavigatorPropertiesAction();

        selection.attach(copy);
        selection.attach(paste);
        selection.attach(delete);
        selection.attach(rename);
        selection.attach(properties);

        

        action_bars.setGlobalActionHandler(ActionFactory.COPY.getId(), copy);
        action_bars.setGlobalActionHandler(ActionFactory.PASTE.getId(), paste);
        action_bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), delete);
        action_bars.setGlobalActionHandler(ActionFactory.RENAME.getId(), rename);
        action_bars.setGlobalActionHandler(ActionFactory.PROPERTIES.getId(), properties);
    }

    private IMenuListener createMenuListener() {
        return new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                fillContextMenu(manager);
            }
        };
    }

    /**
     * Adds the "open" entries. The default entry covers resources openable with their default
     * editor (getOpenableWith(null)). Each OpenWith value except REPORT_CONVENIENCE then adds a
     * named entry for its own openable set, and when that set equals the default set the default
     * entry is removed, because the named entry opens the same resources. For example, if both
     * selected resources are openable both by default and with one named editor, only the named
     * entry is left. Entries that are permanently disabled are hidden.
     */
    private void populateShowInMenu(IMenuManager menu) {
        // first the default-based open thing
        NavigatorSelection default_openables = getNavigatorSelection().getOpenableWith(null);
        SelectionAttachment selection  = SelectionAttachment.fixedSelection(default_openables);
        ActionContributionItemFactory factory = new ActionContributionItemFactory();
        factory.setSelectionAttachment(selection);
        factory.setShouldHidePermanentlyDisabled(true);

        IContributionItem default_open_action = factory.wrap(new NavigatorEditAction(null));
        if (default_openables.size() > 0) {
            menu.add(default_open_action);
        }

        // then the proper ones that display the actual editor name
        for (NavigatorResource.OpenWith open_with: NavigatorResource.OpenWith.values()) {
            if (open_with == NavigatorResource.OpenWith.REPORT_CONVENIENCE) continue;
            NavigatorSelection openables = getNavigatorSelection().getOpenableWith(open_with);
            if (openables.size() > 0) {
                selection  = SelectionAttachment.fixedSelection(openables);
                factory.setSelectionAttachment(selection);
                menu.add(factory.wrap(new NavigatorEditAction(open_with)));
                if (openables.equals(default_openables)) menu.remove(default_open_action);
            }
        }

        // then the file system location
        selection  = SelectionAttachment.fixedSelection(getNavigatorSelection());
        factory.setSelectionAttachment(selection);
        factory.setShouldHidePermanentlyDisabled(true);
        menu.add(factory.wrap(new OpenInFileSystemAction()));
    }


    /**
     * Import items are wrapped by the caller's factory and so follow its fixed selection; the
     * export items in createExportMenu instead receive the current selection through their
     * constructors.
     */
    private MenuManager createImportMenu(ActionContributionItemFactory factory) {
        MenuManager menu = new MenuManager(TextFactory.getText("Import"));
        menu.add(factory.wrap(new ImportDatasetAction()));
        menu.add(factory.wrap(new ImportServerMonitorLogsAction()));
        return menu;
    }


    private MenuManager createExportMenu() {
        MenuManager menu = new MenuManager(TextFactory.getText("Export"));
        menu.add(new ExportDatasetAction(getNavigatorSelection()));
        menu.add(new ExportReportMetricsAction(getNavigatorSelection()));
        menu.add(new ExportReportAction(getNavigatorSelection()));

        return menu;
    }

    private void fillContextMenu(IMenuManager menu) {
        SelectionAttachment selection  = SelectionAttachment.fixedSelection(getNavigatorSelection());
        ActionContributionItemFactory factory = new ActionContributionItemFactory();
        factory.setSelectionAttachment(selection);
        factory.setShouldHidePermanentlyDisabled(false);


        // new
        menu.add(NavigatorMenus.createNewMenu(factory));
            
        menu.add(new Separator());


        // run tests
        menu.add(factory.wrap(new NavigatorRunTestsAction()));
        menu.add(factory.wrap(new StartLoadTestAction(16)));

        menu.add(new Separator());

        // open with
        this.populateShowInMenu(menu);

        menu.add(new Separator());

        // open repositories
        NavigatorMenus.createRepositoryFileMenuItems(menu,factory);

        // recently used
        menu.add(RecentlyUsedSupport.getRecentlyUsedInstance().createMenu());

        menu.add(new Separator());

        // select
        if (getNavigatorSelection().getResources().size() > 0) {
            menu.add(factory.wrap(new NavigatorSelectAction()));
        }

        menu.add(new Separator());
        menu.add(factory.wrap(new NavigatorCopyAction()));
        menu.add(factory.wrap(new NavigatorPasteAction()));
        menu.add(factory.wrap(new NavigatorDeleteAction()));

        menu.add(new Separator());

        // rename
        menu.add(factory.wrap(new NavigatorRenameAction()));
        factory.setShouldHidePermanentlyDisabled(true);

        menu.add(new Separator());

        // edit things
        if (getNavigatorSelection().getSelectedHttpTestcases().size() > 0) {
            ConfigureTestcaseOptions configure = new ConfigureTestcaseOptions();
            configure.setSelection(getNavigatorSelection());
            menu.add(configure.asSubMenu());
        }

        menu.add(new Separator());

        // clean up
        if (getNavigatorSelection().getSelectedRepositories().size() > 0) {
            // The clean-up action uses the tree's shell as its parent window.
            menu.add(new CleanupRepositoryAction(_viewer.getTree().getShell(),getNavigatorSelection()));
        }

        // import / export
        menu.add(new Separator());

        if (getNavigatorSelection().getSelectedRepositories().size() > 0) {
            menu.add(createImportMenu(factory));
            menu.add(createExportMenu());
        }

        // The upload action appears only when at least one load test result is selected.
        int selected_results = getNavigatorSelection().getSelectedLoadtestResults().size();
        if (selected_results > 0) {
            menu.add(new UploadTestResultsAction(getNavigatorSelection()));
        }

        menu.add(new Separator());
        
        // Slot for items contributed by other plugins through the menu registered in
        // createPartControl.
        menu.add(new GroupMarker("additions"));

        menu.add(new Separator());
        
        // properties
        if (getNavigatorSelection().getResources().size() > 0) {
            menu.add(factory.wrap(new NavigatorPropertiesAction()));
        }
    }

    /**
     * True from the moment refresh() queues its runnable until that runnable starts, so calls in
     * between only skip. For example, three itemAdded events before the display thread runs
     * produce one queued refresh, not three.
     */
    private final AtomicBoolean _refresh_flag = new AtomicBoolean(false); 
    /**
     * Every tree update is done inside asyncExec, so it runs on the display thread whatever thread
     * calls refresh().
     */
    private void refresh() {
        if (_viewer.getTree().isDisposed()) return;
        
        // only iff _refresh_flag is false it is set to true and we go into here.  Otherwise, it is already true and we'll skip
        if (_refresh_flag.compareAndSet(false,true)) { 
            _viewer.getTree().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    // Cleared before the work rather than after, so a request that arrives during
                    // this pass queues another pass instead of being lost.
                    _refresh_flag.set(false);
                    // The view may have been closed between queuing and running, so disposal is
                    // checked again.
                    if (_viewer.getTree().isDisposed()) return;
                    // The first refresh puts the new elements into the tree so that expandToLevel
                    // can find them; the second shows the tree after expansion.
                    _viewer.refresh();
                    // Drains the expansion queue: each queued resource is fully expanded and
                    // removed, and if nothing is selected yet, its repository becomes the
                    // selection.
                    for (Iterator<NavigatorResource> i = _things_to_expand.iterator(); i.hasNext() ; ) {
                        NavigatorResource nr = i.next();
                        _viewer.expandToLevel(nr, TreeViewer.ALL_LEVELS);
                        // select the repository if nothing else is selected
                        i.remove();
                        if (nr.getRepository() != null) {
                            setSelectionIfEmpty(nr.getRepository());
                        }
                    }
                    _viewer.refresh(); // refresh again after expanding

                    Control new_top_control;
                    // An empty repository list shows the placeholder, otherwise the tree panel;
                    // layout() runs only when the top control actually changes.
                    if (RepositoryManager.getInstance().getRepositoryList().size() == 0) {
                        new_top_control = _no_open_repositories;
                    } else {
                        new_top_control = _some_open_repositories;
                    }
                    if (_stack.topControl != new_top_control) {
                        _stack.topControl = new_top_control;
                        _viewer_layer.layout();
                    }
                }
            });
        }
        // Runs on every call, including ones that skipped scheduling, and on the caller's thread;
        // it stores the current repository file paths in the same currently-used list that
        // createPartControl hands to openAll.
        RecentlyUsedSupport.getCurrentlyUsedInstance().setList(RepositoryManager.getInstance().getRepositoryFilePaths());
    }

    /**
     * Created once and reused, because dispose removes it from the list and repositories by
     * identity with the same object that was added.
     */
    private RefreshObserver getRefreshObserver() {
        if (_refresh_observer == null) _refresh_observer = new RefreshObserver();
        return _refresh_observer;
    }

    public void setFocus() {
        _viewer.getControl().setFocus();
    }

    
    /**
     * Opens each selected resource with the given editor, or with its own default editor when
     * open_with is null. The non-short-circuit |= tries every resource and returns true if at
     * least one opened; an empty selection returns false.
     */
    public static boolean open(NavigatorSelection selection, NavigatorResource.OpenWith open_with) {
        boolean anything_opened = false;
        for (NavigatorResource selected_element: selection.getResources()) {
            anything_opened |= selected_element.open(open_with == null ? selected_element.defaultEditor() : open_with);
        }
        return anything_opened;
    }

    /**
     * Acts only when exactly one resource is selected: if that resource already has an editor on
     * the active page, the editor is brought to the front and the resource's selection is sent to
     * this view's listeners. With no editor open, nothing happens.
     */
    public void raise(NavigatorSelection selection) {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        if (selection.getResources().size() == 1) {
            for (NavigatorResource selected_element: selection.getResources()) {
                IEditorPart editor = selected_element.findEditor(page);
                if (editor != null) {
                    page.bringToTop(editor);
                    this.fireSelectionChangedEvent(selected_element.getSelection());
                }
            }

        }
    }

    /**
     * On double-click or Enter, opens the selection with default editors; if nothing opened, the
     * first selected element's expanded state is toggled instead, so nodes that cannot be opened
     * still expand or collapse.
     */
    private IOpenListener createOpenListener() {
        return new IOpenListener() {
            public void open(OpenEvent event) {
                boolean anything_opened = Navigator2.open(new NavigatorSelection((TreeSelection) event.getSelection()),null);
                if (!anything_opened) {
                    TreeSelection ts = (TreeSelection) _viewer.getSelection();
                    Object elem = ts.getFirstElement();
                    if (elem != null) {
                        _viewer.setExpandedState(elem,!_viewer.getExpandedState(elem));
                    }
                }
            }
        };
    }

    /**
     * True while setViewerSelection pushes a selection into the tree, so the tree's own selection
     * event is neither passed on nor used to raise an editor; setSelection fires the event itself
     * afterward.
     */
    private boolean _internal_set_selection = false;
    private ISelectionChangedListener createTreeViewerSelectionChangedListener() {
        return new ISelectionChangedListener() {
            // A user-made tree selection goes to listeners, and with linking on, an editor already
            // open for it is raised.
            public void selectionChanged(SelectionChangedEvent event) {
                if (_internal_set_selection) return;
                fireSelectionChangedEvent(getNavigatorSelection());
                if (SystemProperties.getInstance().getNavigatorLinked()) {
                    raise(new NavigatorSelection((TreeSelection) event.getSelection()));
                }
            }
        };
    }

    /**
     * Anything that does not resolve to a NavigatorSelection is left out of the tree; the finally
     * block resets the guard even if the viewer throws.
     */
    private void setViewerSelection(ISelection iSelection) {
        iSelection = NavigatorSelection.resolveAsNavigatorSelection(iSelection);
        if (!(iSelection instanceof NavigatorSelection)) return;
        try {
            _internal_set_selection = true;
            _viewer.setSelection(iSelection);
        } finally {
            _internal_set_selection = false;
        }
    }

    

    /**
     * Before createPartControl has made the viewer, an empty selection is returned, so
     * getSelection is usable from the start.
     */
    public NavigatorSelection getNavigatorSelection() {
        if (_viewer != null) return new NavigatorSelection((TreeSelection) _viewer.getSelection());
        else return new NavigatorSelection(new TreeSelection());
    }

    /**
     * Guards against re-entry: if a listener triggers another selection event while firing, the
     * nested event is dropped instead of firing again. Each listener gets its own event object,
     * and an exception from one is logged so the others still receive it.
     */
    private boolean _is_firing = false;
    private void fireSelectionChangedEvent(ISelection selection) {
        if (_is_firing) return;
        try {
            _is_firing = true;
            for (ISelectionChangedListener listener : _selection_listeners) {
                try {
                    listener.selectionChanged(new SelectionChangedEvent(this, selection));
                } catch(Exception e) {
                    Debug.log.out("Exception while firing a SelectionChangedEvent - ",e);
                }
            }
        } finally {
            _is_firing = false;
        }
    }

    /**
     * Null is ignored. Navigator selections are stripped with stripDuds and then compared with the
     * tree's current, equally stripped selection; an equal one returns early, so a listener that
     * echoes the selection back does not cause a loop. Selections of other kinds are not put into
     * the tree but are still sent to listeners.
     */
    public void setSelection(ISelection selection) {
        if (selection == null) return;
        if (selection instanceof NavigatorSelection) selection = ((NavigatorSelection) selection).stripDuds();
        if (selection.equals(getNavigatorSelection().stripDuds())) return; // do loopcheck
        
        if (selection instanceof NavigatorSelection) setViewerSelection(selection);
        
        fireSelectionChangedEvent(selection);
    }

    /**
     * Listeners are kept in a HashSet, so adding the same one twice registers it once and
     * notification order is unspecified.
     */
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        _selection_listeners.remove(listener);
    }

    public ISelection getSelection() {
        return getNavigatorSelection();
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        _selection_listeners.add(listener);
    }

    /**
     * Workbench selections are followed only when the navigator is linked. Anything that does not
     * resolve to a NavigatorSelection is ignored; the rest becomes the navigator's selection, of
     * which its listeners (its actions too) are told.
     */
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        if (SystemProperties.getInstance().getNavigatorLinked()) {
            selection = NavigatorSelection.resolveAsNavigatorSelection(selection);
            if (selection instanceof NavigatorSelection) {
                setSelection(selection);
                // A testcase just added (a recording's) is not in the tree before its refresh, and
                // that refresh would select the repository instead: the tree shows and selects it now.
                if (!selection.equals(getNavigatorSelection())) {
                    _viewer.refresh();
                    setViewerSelection(selection);
                }
            }
        }
    }

    /**
     * A single object that receives repository list changes, item additions and removals, open
     * results and RefreshManager calls; every callback ends in refresh(), and the callbacks for
     * additions and opened repositories first queue resources for expansion.
     */
    private class RefreshObserver implements ListObserver,RepositoryListener,OpenRepositoryListener, RefreshManager.Refreshable {

        /**
         * Only Repository objects are registered. A repository holding at least one browser
         * testcase also gets an RBSupportDiscontinuedDialog, opened later on the display thread
         * rather than inside this callback.
         */
        private void registerWith(Object o) {
            if (o instanceof Repository) {
                Repository repository = (Repository) o;
                repository.addRepositoryListener(this);
                if (repository.getBrowserTestcaseList().size() > 0) {
                    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            new RBSupportDiscontinuedDialog(getSite().getShell()).open();
                        }
                    });
                }
            }
        }

        /**
         * Registers each newly added element, e.g. start_index 3 and num_added 2 register list
         * entries 3 and 4, then queues the list's entries for expansion before refreshing.
         */
        public void elementsAdded(List list,int start_index,int num_added) {
            for (int i = 0; i < num_added; i++) {
                registerWith(list.get(start_index + i));
            }
            addThingsToExpand(list);
            refresh();
        }
        public void elementRemoved(List list,Object element,int index) {
            refresh();
        }
        public void elementsRemoved(List list) {
            refresh();
        }
        public void elementsRemoved(List list,Collection c) {
            refresh();
        }
        public void elementsRetained(List list,Collection c) {
            refresh();
        }
        public void elementReplaced(List list,int index) {
            refresh();
        }
        public void error(List list,String s,int type) {
            refresh();
        }
        /**
         * Queues the added item's resource so it shows up expanded after the refresh.
         */
        public void itemAdded(Repository repo, Object item) {
            addThingsToExpand(repo,item);
            refresh();
        }
        public void itemRemoved(Repository repo, Object item) {
            refresh();
        }
        public void repositoryOpened(Repository repository) { 
            registerWith(repository);
            addThingsToExpand(repository);
            refresh();
        }
        /**
         * A failed open still refreshes, so the stack layer matches the repository list.
         */
        public void repositoryOpenFailed(String name,int reason) { 
            refresh();
        } 
        public void refreshNow() {
            refresh();
        }
    }


    /**
     * Queues resources for the next refresh pass: collections are unpacked recursively, a
     * Repository is wrapped in a RepositoryResource, and NavigatorResources are added directly.
     * Anything else throws IllegalArgumentException, so the repository list handed to
     * elementsAdded may hold only these kinds of values; a list [repoA, repoB] queues two
     * RepositoryResources.
     */
    private void addThingsToExpand(Object o) {
        if (o instanceof Collection) {
            for (Object p: (Collection) o) addThingsToExpand(p);
        } else {
            if (o instanceof NavigatorResource) {
                _things_to_expand.add((NavigatorResource) o);
            } else if (o instanceof Repository) {
                addThingsToExpand(new RepositoryResource((Repository) o));
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Wraps a newly added repository item in the matching resource type; items of other types
     * queue nothing. The checks are separate ifs, so an object of several of these types queues
     * one resource for each.
     */
    private void addThingsToExpand(Repository repo, Object o) {
        if (o instanceof HTTPTestCase) {
            addThingsToExpand(new TestcaseResource(repo, (HTTPTestCase) o));
        }
        if (o instanceof SteppedTestcase) {
            addThingsToExpand(new BrowserTestcaseResource(repo, (SteppedTestcase) o));
        }
        if (o instanceof DataSet) {
            addThingsToExpand(new DataSetResource(repo,(DataSet) o));
        }
        if (o instanceof LoadProfile) {
            addThingsToExpand(new LoadProfileResource(repo,(LoadProfile) o));
        }
        if (o instanceof LoadtestResult) {
            addThingsToExpand(new LoadtestResultResource(repo, (LoadtestResult) o));
        }
    }


    /**
     * Goes through setSelection, so the repository is put into the tree and the view's listeners
     * are told as well.
     */
    private void setSelectionIfEmpty(Repository repo) {
        if (getSelection().isEmpty()) {
            setSelection(new NavigatorSelection(Collections.singleton(new RepositoryResource(repo))));
        }
    }

    /**
     * Null until createPartControl runs; getNavigatorSelection checks for this.
     */
    private TreeViewer _viewer = null;
    private RefreshObserver _refresh_observer = null;
    /**
     * Its topControl is either _no_open_repositories or _some_open_repositories, and it is
     * switched only inside refresh().
     */
    private StackLayout _stack;
    private Composite _no_open_repositories;
    private Composite _some_open_repositories;
    private Composite _viewer_layer;
    private final Set<ISelectionChangedListener> _selection_listeners = new HashSet<ISelectionChangedListener>();
    /**
     * Filled by addThingsToExpand and emptied by the next refresh pass.
     */
    private final Set<NavigatorResource> _things_to_expand = new HashSet<NavigatorResource>();
    /**
     * Identifier of this view.
     */
    public static String ID = "com.dalvinia.plugin.wpicore.navigator.NavigatorView";
}
