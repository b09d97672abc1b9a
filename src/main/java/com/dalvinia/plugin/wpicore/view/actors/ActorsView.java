/*
 * Lists the actors attached to the HTTP transactions in the current workbench selection, with one
 * tab per actor kind, and offers add, edit, remove, copy, cut and paste on them. The constructor
 * builds the actions. createView builds the tab folder from DEFAULT_ACTOR_TYPES and then fires a
 * tab selection. TableActivator reacts by pointing the shared ActorsTableHandler at that tab's
 * provider and rebuilding the table. showSelection stores an accepted selection in
 * _selected_elements, and refreshTable walks it to fill the table and reset action enablement. The
 * actions all read _selected_elements and _table_handler, so createView must run before any
 * selection or refresh call.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.BaseMenuCreator;
import com.dalvinia.jface.CompoundAction;
import com.dalvinia.jface.RunnerAction;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.plugin.wpicore.clipboard.ObjectTransfer;
import com.dalvinia.plugin.wpicore.selections.CanTransactionSelection;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;

import java.lang.reflect.Array;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Implements RefreshManager.Refreshable so the manager can call refreshNow against the root
 * composite registered in createView.
 */
public class ActorsView extends TestcaseSelectionView implements RefreshManager.Refreshable {
    /**
     * Creates a new instance of this class.
     */
    public ActorsView() {
        super();
        // The plain button press uses the first creation option the current provider offers for
        // the target transaction; the drop-down from AddMenuCreator lists every option.
        _add_action = new RunnerAction (new Runnable() {
            public void run() {
                ActorCreationOption<?> aco = _table_handler.getListProvider().
                    getFirstCreationOption (getActorCreationTarget());
                if (aco != null) {
                    openCreateActor (aco);
                }
            }
        });
        initAction (_add_action, "Add", "add_button.gif", "add_button-disabled.gif");
        _add_action.setMenuCreator (new AddMenuCreator());
        _del_action = new RunnerAction (new Runnable() {
            public void run() {
                _table_handler.removeSelectedAssignments();
            }
        });
        initAction (_del_action, "Remove", "delete_button.gif", "delete_button-disabled.gif");
        _edit_action = new EditAction();
        initAction (_edit_action, "Edit", "edit.gif", null);
        _copy_action = new CopyAction();
        // Cut is composed from the copy and remove actions instead of having its own logic, so it
        // shares their table-selection handling.
        _cut_action = new CompoundAction (_copy_action, _del_action);
        _paste_action = new PasteAction();
    } //()

    /**
     * Returns {@code true} to indicate that this view should use a selection border.
     */
    protected boolean shouldUseSelectionBorder() {
        return true;
    } //shouldUseSelectionBorder()

    /**
     * Returns the view's tooltip.
     *
     * @return the view's tooltip.
     */
    public String getToolTipForTitle() {
        return _title_tooltip;
    } //getToolTipForTitle()
    
    /**
     * Called to render any GUI elements for this view.
     *
     * @param parent the view's parent Composite.
     * @return the view's UI root control.
     */
    public Control createView (Composite parent) {
        // Wraps the given parent in an own composite so BorderLayout can be applied; this
        // composite is both the returned root and the control registered with RefreshManager.
        parent = new Composite (parent, SWT.NULL);
        parent.setLayout (new BorderLayout (0, 2));
        _heading_label = new Label (parent, SWT.LEFT);
        _heading_label.setLayoutData (BorderLayout.NORTH);
        // Created before the tabs because the synthetic tab selection fired by selectDefaultTab
        // immediately sets its list provider and builds its table.
        _table_handler = new ActorsTableHandler (_edit_action);
        // Must exist before selectDefaultTab, since TableActivator ends by calling
        // _paste_action.updateEnabledState, which reads the clipboard contents.
        _clipboard = new Clipboard (parent.getDisplay());
        CTabFolder tabber = new CTabFolder (parent, SWT.BOTTOM);
        _tab_folder = tabber;
        tabber.setLayoutData (BorderLayout.CENTER);
        for (ActorListProvider<? extends Actor> alp : DEFAULT_ACTOR_TYPES) {
            createTab (tabber, alp);
        }
        // All listeners are added before selectDefaultTab so the startup event reaches them just
        // like a user tab click.
        tabber.addSelectionListener (new TableActivator());
        tabber.addSelectionListener (new ActionTipper (_edit_action, "edit"));
        tabber.addSelectionListener (new ActionTipper (_add_action, "add"));
        tabber.addSelectionListener (new ActionTipper (_del_action, "delete"));
        selectDefaultTab (tabber);
        IActionBars actionbars = getViewSite().getActionBars();
        IToolBarManager toolbar = actionbars.getToolBarManager();
        toolbar.add (_edit_action);
        toolbar.add (_add_action);
        toolbar.add (_del_action);
        actionbars.setGlobalActionHandler (ActionFactory.DELETE.getId(), _del_action);
        actionbars.setGlobalActionHandler (ActionFactory.COPY.getId(), _copy_action);
        actionbars.setGlobalActionHandler (ActionFactory.CUT.getId(), _cut_action);
        actionbars.setGlobalActionHandler (ActionFactory.PASTE.getId(), _paste_action);
        // Shows the current workbench selection right away so the view is filled without waiting
        // for the next selection change.
        showSelection (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection());
        RefreshManager.getInstance().addRefreshable (this, parent);
        return parent;
    } //createView()

	@Override
	public String getHelpContextId() {
		return "com.dalvinia.analyzer.help.actors_view";
	}
    
    /**
     * Called when the "add" button is pressed, this launches the option's creation sequence.
     *
     * @param opt the creation option to use.
     */
    void openCreateActor (ActorCreationOption<?> opt) {
        // The target transaction may be null, for instance when the selection holds several
        // elements; test case and repository come from the stored selection and are null when it
        // was rejected.
        _table_handler.createActor (getViewSite(), getActorCreationTarget(), getSelectedTestCase(), 
                                    getSelectedRepository(), opt);
    } //openCreateActor()

    /**
     * Called to launch the editor for a source actor assignment.
     *
     * @param saa the SourceActorAssignment to edit.
     */
    void openEditActor (SourceActorAssignment saa) {
        // Editing uses the transaction stored on the assignment itself, not the current creation
        // target, so actors found on child transactions of a page are edited where they live.
        _table_handler.editActor (getViewSite(), saa._transaction, getSelectedTestCase(), getSelectedRepository(),
                                  _table_handler.getListProvider().getEditOptionFor (saa), saa);
    } //openEditActor()

    /**
     * The provider is stored as the tab's data; TableActivator and showTab read it back to know
     * which actor kind the tab shows.
     */
    private static void createTab (CTabFolder folder, ActorListProvider<?> alp) {
        CTabItem ti = new CTabItem (folder, SWT.NULL);
        ti.setImage (alp.getBaseIconImage());
        ti.setText (alp.getName());
        ti.setData (alp);
    } //createTab()

    /**
     * Display the tab with the actortype provided.
     * @param actortype some actor list provider's type
     */
    public void showTab (ActorListProvider<?> actortype) {
    	// Matches the given provider against each tab's stored provider with equals. If none
    	// matches, nothing changes.
    	CTabItem[] items = _tab_folder.getItems();
    	for (int i = 0; i < items.length; i++) {
			CTabItem item = items[i];
			if (actortype.equals(item.getData())) {
				_tab_folder.setSelection(i);
				// SWT's setSelection does not notify selection listeners, so the event is fired by
				// hand to rebuild the table and update the actions.
				fireSelectionEvent(item);
				return;
			}
		}
    }
    
    /**
     * Index 0 always exists because DEFAULT_ACTOR_TYPES always holds at least validators,
     * extractors and processors.
     */
    private static void selectDefaultTab (CTabFolder ti) {
        ti.setSelection (0);
        fireSelectionEvent (ti.getItem (0));
    } //selectDefaultTab()

    /**
     * Builds a synthetic SWT.Selection event whose item is the tab and whose widget is the folder,
     * so listeners see the same fields as on a real click.
     */
    private static void fireSelectionEvent (CTabItem item) {
        Event e = new Event();
        e.type = SWT.Selection;
        e.item = item;
        e.widget = item.getParent();
        e.widget.notifyListeners (e.type, e);
    } //fireSelectionEvent()

    /**
     * One left-aligned column of width 100 holds the actor title.
     */
    static ColumnData[] createColumnData() {
        return new ColumnData[] {
            new ColumnData (TextFactory.getText ("ActorsView.actor_title"), false, 100, false, true, true, SWT.LEFT)
        };
    } //createColumnData()

    public boolean validateId (Object selection) {
        return selection instanceof ISingleTestcaseMultipleElementsSelection;
    } //validateId()

    /**
     * Returns the transaction to which new actors should be tied.  This is {@code null}
     * unless the selection is a transaction or a web page.
     *
     * @return the transaction to which new actors should be tied.
     */
    HttpTransaction getActorCreationTarget() {
        // Checks the whole stored selection object, not its elements. A web page selection yields
        // the page's transaction; a multi-element selection yields null, which disables add and
        // paste.
        if (_selected_elements instanceof TransactionSelection) {
            return ((TransactionSelection) _selected_elements).getTransaction();
        } else if (_selected_elements instanceof WebPageSelection) {
            return ((WebPageSelection) _selected_elements).getPageTransaction();
        } else {
            return null;
        }
    } //getActorCreationTarget()
	
    /**
     * Other selection types are ignored without touching the current state. An accepted type first
     * clears the stored state, then is valid only if it has at least one element and no element is
     * a replay, a CanTransactionSelection or an ErrorSelection. For example, an empty element list
     * leaves valid false, so title and elements stay null and the table is emptied.
     */
    public boolean showSelection (Object selection) {
        if (! (selection instanceof ISingleTestcaseMultipleElementsSelection)) {
            return false;
        }
        _selection_title = null;
        _selected_elements = null;
        boolean valid = false;
        List<String> titles = new ArrayList<String>();
        ISingleTestcaseMultipleElementsSelection elements_selection = (ISingleTestcaseMultipleElementsSelection) selection;
        for (ISingleTestcaseElementSelection element : elements_selection.getSelectedElements()) {
        	if (element.isReplay() || element instanceof CanTransactionSelection || element instanceof ErrorSelection) {
        		// One disallowed element rejects the whole selection even if earlier elements were
        		// fine.
        		valid = false;
        		break;
        	} 
        	titles.add (element.getTitle());
        	valid = true;
        }
        if (valid) {
        	_selection_title = StringUtils.formatForHumans (titles);
        	_selected_elements = elements_selection;
        }
        // Runs even for a rejected selection, so actors from the previous selection are cleared
        // and the actions are disabled.
        refreshTable();
        _paste_action.updateEnabledState();
        return valid;
    } //showSelection()

	public void refreshNow() {
		// Refresh callbacks can arrive after the view's widgets are disposed; the label serves as
		// the disposal check.
		if (!_heading_label.isDisposed()) {
			refreshTable();
		}
	}

    void refreshTable() {
        // The table input is reset below, which drops its selection, so edit and remove start
        // disabled; selectionChanged enables them again when rows are selected.
        _edit_action.setEnabled (false);
        // Disposing the menu creator discards the cached drop-down so it is rebuilt from the
        // current provider and target.
        _add_action.getMenuCreator().dispose();
        // Add needs a creation option for the target, a selected repository and write access to
        // it.
        _add_action.setEnabled (_table_handler.getListProvider().getFirstCreationOption (getActorCreationTarget()) != null
        		&& getSelectedRepository() != null && getSelectedRepository().isWriteEnabled());
        _del_action.setEnabled (false);
        // Reset, then collect from the selection, then refresh; skipping the reset would leave
        // actors from the previous selection or tab mixed in.
        _table_handler.resetInput();
        processTestElement(_selected_elements);
        _table_handler.refreshInput();
        // The heading pattern gets the provider name as argument 0 and the formatted selection
        // titles as argument 1, which is null when the selection was rejected.
        _heading_label.setText (_heading_format.format (new Object[] {_table_handler.getListProvider().getName(), _selection_title}));
    } //refreshTable()
    
    /**
     * Transaction selections contribute their actors directly; any other element is expanded
     * through its inherent selections recursively. For example, a page selection expands to its
     * transaction selections, and each of those adds its actors.
     */
    private void processTestElement(IMultipleTestcasesMultipleElementsSelection selection) {
    	if (selection == null)
    		return;
    	for (ISingleTestcaseElementSelection element : selection.getSelectedElements()) {
    		if (element instanceof TransactionSelection) {
            	_table_handler.includeActors(((TransactionSelection)element).getTransaction());
            } else {
            	for (ISingleTestcaseElementSelection child : element.getInherentSelections()) {
            		processTestElement(child);
            	}
            }
    	}
    }

    Repository getSelectedRepository() {
    	// No accepted selection means no repository, which keeps add disabled.
    	if (_selected_elements == null)
    		return null;
        return _selected_elements.getRepository();
    } //getSelectedRepository()

    HTTPTestCase getSelectedTestCase() {
    	// Returns the root or replay test case of the accepted selection, or null when there is
    	// none.
    	if (_selected_elements == null)
    		return null;
        return _selected_elements.getRootOrReplayTestcase();
    } //getSelectedTestCase()

    public String getNoDisplayMessage() {
        return _no_display_message;
    } //getNoDisplayMessage()

    public void dispose() {
        _selected_elements = null;
        if (_clipboard != null) {
            // The SWT Clipboard holds native resources and is owned by this view, so it is
            // released here before the superclass disposal.
            _clipboard.dispose();
            _clipboard = null;
        }
        super.dispose();
    } //dispose()

    private static void initAction (Action a, String name, String enabled_image, String disabled_image) {
        // The name serves both as the text key and as the suffix of the action id; every action
        // starts disabled until a selection or table change enables it.
        a.setText (TextFactory.getText (name));
        a.setId ("com.dalvinia.plugin.wpicore.actors.ActorsView#" + name);
        a.setImageDescriptor (getImageDescriptor (enabled_image));
        if (disabled_image != null) {
            a.setDisabledImageDescriptor (getImageDescriptor (disabled_image));
        }
        a.setEnabled (false);
    } //initAction()

    private static ImageDescriptor getImageDescriptor (String img) {
        return ImageDescriptor.createFromImage (WPImageCache.getInstance().getImage (img));
    } //getImageDescriptor()

    private final MessageFormat _heading_format = new MessageFormat (TextFactory.getText ("ActorsView.heading_format"));
    private final String _title_tooltip = TextFactory.getText ("ActorsView.title_tooltip");
    private final String _no_display_message = TextFactory.getText ("ActorsView.no_display");
    private Label _heading_label;
    private String _selection_title;
    /**
     * Holds the last accepted selection, or null; it is read by the target, repository and test
     * case getters and by every action.
     */
    private ISingleTestcaseMultipleElementsSelection _selected_elements;
    public static final String ID =  "com.dalvinia.plugin.wpicore.actors.ActorsView";
    public static final String ACTOR_ANNOTATION_TYPE = "com.dalvinia.plugin.wpicore.view.actors.ActorsView.ActorAnnotation";
    /**
     * Filters are registered with no creation options.
     */
    public static final ActorListProvider<HttpFilter> FILTERS = new ActorListProvider<HttpFilter> ("filter.gif", ActorListAccessor.FILTERS, 
            Collections.<ActorCreationOption<HttpFilter>>emptyList());
    public static final ActorListProvider<HttpValidator> VALIDATORS = new ActorListProvider<HttpValidator> ("validators.gif", ActorListAccessor.VALIDATORS, 
            new ContentValidatorCreationOption(), new FreeformStatusValidatorCreationOption(), new SizeValidatorCreationOption());
    public static final ActorListProvider<HttpExtractor> EXTRACTORS = new ExtractorListProvider();
    public static final ActorListProvider<TransactionProcessor> PROCESSORS;
    static {
        // The page refresh option is always offered; the cookie option is added only when system
        // properties report it available.
        ArrayList<ActorCreationOption<TransactionProcessor>> processor_options = new ArrayList<ActorCreationOption<TransactionProcessor>> (2);
        processor_options.add (new ReflectiveCreationOption<TransactionProcessor> (PageRefreshProcessorCreationDialog.class));
        if (SystemProperties.getInstance().isCookieProcessorAvailable()) {
            processor_options.add (new CookieProcessorCreationOption());
        }
        PROCESSORS = new ActorListProvider<TransactionProcessor> ("txn-processor.gif", 
            ActorListAccessor.TRANSACTION_PROCESSORS, processor_options);
    } //static
    public static final List<ActorListProvider<? extends Actor>> DEFAULT_ACTOR_TYPES;
    static {
        // List order is tab order, so the first tab, which is selected at startup, is filters
        // unless they are excluded, and validators otherwise. The list is made unmodifiable
        // because it is public.
        List<ActorListProvider<? extends Actor>> actor_types = new ArrayList<ActorListProvider<? extends Actor>> (4);
        //// Filters are left out when virtual users run with datasources.
        if (!(SystemProperties.getInstance().getVirtualUserRunWithDatasources())) {
        	actor_types.add (FILTERS);
        }
        actor_types.add (VALIDATORS);
        actor_types.add (EXTRACTORS);
        actor_types.add (PROCESSORS);
        DEFAULT_ACTOR_TYPES = Collections.unmodifiableList (actor_types);
    } //static

    /**
     * Package visible so the inner classes and actions can reach the handler and actions directly.
     */
    ActorsTableHandler _table_handler;
    final Action _add_action;
    final Action _del_action;
    final EditAction _edit_action;
    final CopyAction _copy_action;
    final PasteAction _paste_action;
    final Action _cut_action;
    Clipboard _clipboard;
    private CTabFolder _tab_folder;

    /**
     * Each tab switch disposes the previous table and builds a new one inside the selected tab,
     * then listens for row selection on the new viewer.
     */
    class TableActivator extends SelectionAdapter implements ISelectionChangedListener {
        //// Pick up the new selected provider, then replace the table widget.
        public void widgetSelected (SelectionEvent evt) {
            if (_last_table != null) {
                _last_table.dispose();
            }
            // The provider comes from the tab data set in createTab.
            _table_handler.setListProvider ((ActorListProvider) evt.item.getData());
            CTabItem tab_item = (CTabItem) evt.item;
            // Full-row, multiple selection so several assignments can be removed or copied at
            // once.
            _last_table = _table_handler._table_manager.createTable (tab_item.getParent(), createColumnData(), SWT.FULL_SELECTION | SWT.MULTI, false);
            tab_item.setControl (_last_table);
            ISelectionProvider selectable = _table_handler._table_manager.getViewer();
            refreshTable();
            // Pushes an empty selection through the handler so edit, remove and copy match the
            // fresh table, which has no rows selected.
            selectionChanged (new SelectionChangedEvent (selectable, StructuredSelection.EMPTY)); //// sync tab selection with toolbar enablement
            selectable.addSelectionChangedListener (this);
            _paste_action.updateEnabledState();
        } //widgetSelected()

        //// Based on selection, enable the edit, delete and copy actions.
        public void selectionChanged (SelectionChangedEvent evt) {
            IStructuredSelection selection = (IStructuredSelection) evt.getSelection();
            int size = selection.size();
            // Edit needs exactly one row, and the provider must have an edit option for that
            // assignment.
            _edit_action.setEnabled (size == 1 && _table_handler.getListProvider().
                                        getEditOptionFor ((SourceActorAssignment) selection.getFirstElement()) != null);
            // Remove and copy accept any non-empty selection, but remove also requires write
            // access to the repository.
            _del_action.setEnabled (size >= 1 && getSelectedRepository().isWriteEnabled());
            _copy_action.setEnabled (size >= 1);
        } //selectionChanged()

        private Table _last_table = null;
    } //class TableActivator

    class AddMenuCreator extends BaseMenuCreator {
        /**
         * Builds one item per creation option of the current provider. Items the option rejects
         * for the target transaction stay visible but disabled, and the first enabled one becomes
         * the menu's default.
         */
        protected void populateMenu (Menu menu) {
            ActorListProvider alp = _table_handler.getListProvider();
            Collection<ActorCreationOption<?>> options = alp.getCreationOptions();
            MenuItem def_item = null;
            HttpTransaction txn = getActorCreationTarget();
            for (ActorCreationOption<?> opt : options) {
                MenuItem mi = new MenuItem (menu, SWT.NULL);
                mi.setData (opt);
                mi.setText (opt.getDescription().toString());
                mi.setEnabled (opt.isEnabledFor (txn));
                if (def_item == null && mi.isEnabled()) {
                    def_item = mi;
                }
                mi.addSelectionListener (_menu_launcher);
            }
            if (def_item != null) {
            	menu.setDefaultItem (def_item);
            }
            
        } //populateMenu()

        /**
         * A single listener serves every item; it reads the creation option back from the clicked
         * item's data.
         */
        private final SelectionListener _menu_launcher = new SelectionAdapter() {
            public void widgetSelected (SelectionEvent evt) {
                openCreateActor ((ActorCreationOption) evt.widget.getData());
            } //widgetSelected()
        };
    } //class AddMenuCreator

    class EditAction extends Action {
        public void run() {
            // Only the first selected assignment is edited; enablement already limits edit to a
            // one-row selection.
            edit (_table_handler.getSelectedAssignments()
                                .getFirstElement());
        } //run()

        //// Opens the editor for the given assignment.
        public void edit (Object o) {
            openEditActor ((SourceActorAssignment) o);
        } //edit()
    } //class EditAction

    class CopyAction extends Action {
        public void run() {
            IStructuredSelection selection = _table_handler.getSelectedAssignments();
            // The array is created with the provider's actor type as its component type, so
            // PasteAction can later check that clipboard contents fit the current tab. For
            // example, two selected validators give an array of length 2 of the validator type.
            Actor[] actors = (Actor[]) Array.newInstance (
                _table_handler.getListProvider().getListAccessor().getActorType(),
                selection.size()
            );
            Iterator<? extends ActorAssignment<?>> it = selection.iterator();
            int index = 0;
            while (it.hasNext()) {
                actors[index++] = it.next()._actor;
            }
            // The text form holds one actor description per line, for pasting into plain-text
            // targets.
            StringBuilder description = new StringBuilder (100);
            for (Actor a : actors) {
                description.append (a.getDescription())
                           .append (Utils.EOL);
            }
            // Both the text and the actor array are offered, and each format is registered with
            // its matching transfer at the same index.
            _clipboard.setContents(
                new Object[] {description.toString(), actors},
                new Transfer[] {TextTransfer.getInstance(), ObjectTransfer.getInstance()}
            );
            // Copying can make paste usable in the same view, so paste is enabled at once when
            // there is a target and write access.
            if (getActorCreationTarget() != null) {
            	_paste_action.setEnabled (getSelectedRepository().isWriteEnabled());
            }
        } //run()
    } //class CopyAction

    class PasteAction extends Action {
        //// Adds the actors on the clipboard to the current creation target.
        public void run() {
            // Adds the actor array on the clipboard to the current creation target through the
            // table handler.
            _table_handler.addActors (
                getActorCreationTarget(),
                (Actor[]) _clipboard.getContents (ObjectTransfer.getInstance())
            );
        } //run()

        //// Paste is only enabled when we have a valid target transaction, matching actors on the clipboard
        //// and a writable repository.
        public void updateEnabledState() {
            setEnabled (shouldBeEnabled());
        } //updateEnabledState()

        /**
         * Paste needs a target transaction, an object on the clipboard, an array whose component
         * type fits the current provider's actor type, and write access. For example, a copied
         * validator array is refused while the extractors tab is shown, because its component type
         * is not assignable to the extractor type.
         */
        private boolean shouldBeEnabled() {
            if (getActorCreationTarget() == null) {
                return false;
            }
            Object data = _clipboard.getContents(ObjectTransfer.getInstance());
            if (data == null) {
                return false;
            }
            Class<?> datatype = data.getClass();
            if (datatype.isArray()
                && _table_handler.getListProvider().getListAccessor()
                    .getActorType()
                        .isAssignableFrom (datatype.getComponentType())) {
                return getSelectedRepository().isWriteEnabled();
            } else {
                return false;
            }
        } //shouldBeEnabled()
    } //class PasteAction
} //class ActorsView
