/*
 * An XViewer tree that shows the parsed fields of HTTP transactions, turning a transaction, page
 * or testcase selection into field facades for either the request or the response, depending on
 * the context's show-request flag. Every show path ends in buildAndSetInputAsync, which cancels
 * earlier builder jobs, gets a FieldStructure from the structure factory and schedules a
 * FieldViewerInputBuilder. The builder reports back through inputBuildCompleted, which sets input,
 * expansion and selection through AsyncUpdater and then notifies listeners. Customization changes
 * rerun the same path with the current structure's fields. The repository, testcase and selection
 * kept from the last show call are passed along with selection, open and edit events to the
 * registered FieldViewerListeners.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpMessageFieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.xviewer.IXViewerFactory;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerTextFilter;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManager;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.ColumnFilterCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.ColumnsCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.FilterCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.SortCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.XViewerCustomizeDialog;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.services.IServiceLocator;

public class FieldViewer extends XViewer implements IOpenListener, ISelectionChangedListener, CustomizationChangeListener
  {
    public FieldViewer(Composite parent, FieldViewerContext context, IServiceLocator servicelocator, String namespace)
      {
        // Multi-select, scrollable tree with whole-row selection; the column factory is built from
        // the namespace and the viewer context.
        super(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION, new FieldViewerFactory(namespace, context));
        _context = context;
        _structure_factory = new FieldStructureFactory(_context);
        // The structure factory starts from whatever customization the manager holds now; later
        // changes reach it through customizationChanged.
        _structure_factory.setCustomizations(getFieldCustomizeMgr().getCurrentCustData());
        _service_locator = servicelocator;
        
        /**
         * Add content and label provider, based on the mode
         */
        setLabelProvider(new FieldLabelProvider(this, _context.isShowRequest()));
        setContentProvider(new FieldContentProvider());
        
        /**
         * Set up context
         */
        setSettings(context);
        // The viewer is its own open and selection listener and forwards both kinds of event to
        // the FieldViewerListener dispatcher.
        addOpenListener(this);
        addSelectionChangedListener(this);
        
        //Register as a customizations listener
        getFieldCustomizeMgr().addCustomizationChangeListener(this);
      }
    
    public void setSettings(FieldViewerContext viewer_settings)
      {
        // A tree-only view hides grid lines and column headers; any other view shows both.
        if (viewer_settings.isShowOnlyTree())
          {
            getTree().setLinesVisible(false);
            getTree().setHeaderVisible(false);
          }
        else
          {
            getTree().setLinesVisible(true);
            getTree().setHeaderVisible(true);
          }
      }
    
    @Override
    protected CustomizeManager initializeCustomizeManager(IXViewerFactory factory) throws XViewerException
      {
        // Supplies the field-specific manager that getFieldCustomizeMgr casts back to.
        return (new FieldViewerCustomizeManager(this, factory));
      }
    
  @Override  
    public XViewerTextFilter getXViewerTextFilter()
    {
      // A new filter object is returned on each call.
      return new FieldViewerFilter(this);
    }
    
  @Override
    public XViewerCustomizeDialog createCustomizeDialog()
    {
      // The two field-specific tabs come first, ahead of the standard XViewer tabs.
      return new XViewerCustomizeDialog(this, new CustomizeDialogUISection[] { 
          new StructureUISection(),
          new FieldTypeUISection(),
          // Provides Columns tab
          new ColumnsCustomUISection(),
          // Provides Sorter tab
          new SortCustomUISection(),
          // Provides Filter tab
          new FilterCustomUISection(),
          // Provides Column Filter TAB
          new ColumnFilterCustomUISection()
      });
    }
  
    public FieldViewerCustomizeManager getFieldCustomizeMgr()
      {
        return (FieldViewerCustomizeManager) getCustomizeMgr();
      }
    
    @Override
    public Control getControl()
      {
        return getTree();
      }
    
    public void setEditFieldOnDoubleclick(boolean edit_fields) 
      {
        _edit_on_doubleclick = edit_fields;
      }
    
    public void clear()
    {
      // Drops the repository and testcase of the last shown selection as well as the displayed
      // input.
      _repository = null;
      _testcase = null;
      clearInput();
    }
    
    /**
     * Clear the content from this viewer
     */
    public void clearInput() 
      {
        // Does nothing when no input was ever set; otherwise the input is replaced with an empty
        // structure rather than null, and only once a content provider is present.
        if (getInput() == null)
          {
            // already empty
            return;
          }
        else
          {
            if (getContentProvider() != null)
              {
                setInput(new EmptyStructure());
              }
          }
      }
    
    /**
     * Load field data into the viewer.
     * 
     * @param field_elements The fields to display
     * @param selected_field_elements The fields or field elements to select once displayed
     */
    public void show(IStructuredSelection field_elements, IStructuredSelection selected_field_elements) 
      {
        clearInput();
        // resolve FieldElements into FieldFacades
        List<Object> selected_nodes = new ArrayList<>();
        // Selected items may be FieldFacades or FieldElements; each is reduced to a facade,
        // unreachable ones are dropped, and name-value facades are replaced by their natural
        // value.
        if (selected_field_elements != null)
          {
            for (Object object : selected_field_elements.toArray())
              {
                FieldFacade field;
                if (object instanceof FieldFacade)
                  {
                    field = (FieldFacade)object;
                  }
                else
                  {
                    // Anything that is not a FieldFacade is treated as a FieldElement here.
                    field = ((FieldElement) object).getField();
                  }
                if (FieldFacades.isReachable(field))
                  {
                    // get NVP natural value instead
                    if (field instanceof NameValueFieldFacade)
                      {
                        selected_nodes.add(((NameValueFieldFacade) field).getNaturalValue());
                      }
                    else
                      {
                        selected_nodes.add(field);
                      }
                  }
              }
          }
        StructuredSelection viewer_selection = new StructuredSelection(selected_nodes);
        // The input is built asynchronously, and the selection is applied only when that build
        // completes.
        buildAndSetInputAsync(field_elements, viewer_selection);
      }
    
    /**
     * Show the fields associated with the given selection. Adds all the parsed fields
     * of the selected transaction.
     * @param selection The transaction selection.
     */
    public void show(iTransactionSelection selection)
      {
        // Recorded for the field editor dialog that editSelection opens.
        _testcase_selection = selection;
        HttpTransaction txn;
        // For a playback error, the failing transaction is shown rather than the selection's own
        // transaction.
        if (selection instanceof PlaybackErrorSelection)
          {
            txn = ((PlaybackErrorSelection) selection).getErrorTransaction();
          }
        else
          {
            txn = selection.getTransaction();
          }
        // With no transaction, this returns before the repository and testcase are updated, and
        // the current input stays displayed.
        if (txn == null)
          {
            Debug.log.out("FieldViewer.setInput() - ??");
            return;
          }
        _repository = selection.getRepository();
        _testcase = selection.getRootOrReplayTestcase();
        
        // A fresh parser registry is built for each show call and shared by every facade created
        // in that call.
        ParserRegistry registry = loadParserRegistry();
        HttpMessageFieldFacade root_field = toFieldFacade(txn, registry);
        show(new StructuredSelection(root_field), null);
      }
    
    /**
     * Show the fields associated with the given selection.  Adds all the transaction 
     * parsed fields from the selected page.
     * @param selection The page selection.
     */
    public void show(WebPageSelection selection)
      {
        _testcase_selection = selection;
        _repository = selection.getRepository();
        _testcase = selection.getRootOrReplayTestcase();

        WebPage page = selection.getWebPage();
        ParserRegistry parsers = loadParserRegistry();
        // Headers-only mode shows just the page's own transaction; otherwise one facade is created
        // for each of the page's transactions, in page order.
        if (_context.isShowOnlyHeaders())
          {
            // show headers only from the root transaction
            HttpMessageFieldFacade element = toFieldFacade(page.getPageTransaction(), parsers);
            show(new StructuredSelection(element), null);
          }
        else
          {
            List<FieldFacade> elements = new ArrayList<>(page.getCompositeSize());
            for (int i=0; i < page.getCompositeSize(); i++)
              {
                HttpTransaction txn = page.getTransaction(i);
                elements.add( toFieldFacade(txn, parsers) );
              }
            show(new StructuredSelection(elements), null);
          }
      }
    
    /**
     * Show the fields associated with the given selection.  Adds all transaction parsed 
     * fields from all pages of the testcase.
     * @param selection The testcase selection.
     */
    public void show(TestcaseSelection selection)
      {
        _testcase_selection = selection;
        List<Object> elements = new ArrayList<>();

        _repository = selection.getRepository();
        _testcase = selection.getRootOrReplayTestcase();

        ParserRegistry parsers = loadParserRegistry();
        // Walks every page and every transaction in it, so a testcase of 3 pages with 4
        // transactions each yields 12 root facades.
        for (int i=0; i < _testcase.getNumberPages(); i++)
          {
            WebPage page = _testcase.getPage(i);
            for (int j=0; j < page.getCompositeSize(); j++)
              {
                HttpTransaction txn = page.getTransaction(j);
                elements.add( toFieldFacade(txn, parsers) );
              }
          }
        show(new StructuredSelection(elements), null);
      }
    
    private static ParserRegistry loadParserRegistry()
      {
        return new ParserRegistryConfiguration().getParserRegistry();
      }
    
    /**
     * Request mode wraps the whole transaction; response mode wraps only its response.
     */
    private HttpMessageFieldFacade toFieldFacade(HttpTransaction txn, ParserRegistry parsers)
      {
        if (!_context.isShowRequest())
          {
            return new HttpMessageFieldFacade(txn.getResponse(), parsers);
          }
        else
          {
            return new HttpRequestFieldFacade(txn, parsers);
          }
      }
    
    public List<CustomizeData> getCustomizations() throws Exception
      {
        return (getCustomizeMgr().getSavedCustDatas());
      }
    
    public CustomizeData getTableDefaultCustomization()
      {
        return (getCustomizeMgr().getTableDefaultCustData());
      }
    
    public void setCustomization(CustomizeData customization)
      {
        getCustomizeMgr().loadCustomization(customization);
      }
    
    public void setReadOnly(boolean readonly)
    {
      _readonly = readonly;
    }
    
    public void editSelection(ISelection selection) 
      {
        // Listeners are told of any structured selection before the optional edit below.
        if (selection instanceof StructuredSelection)
          {
            // notify of the event
            _listener.onOpen((StructuredSelection) selection, _repository, _testcase);
          }
        
        // edit if in edit mode
        if (_edit_on_doubleclick)
          {
            // The dialog receives the selection recorded by the last show call and the viewer's
            // read-only flag.
            FieldEditorDialog dialog = new FieldEditorDialog(getControl().getShell(), (StructuredSelection) selection, _testcase_selection, _readonly);
            dialog.setServiceLocator(_service_locator);
            if (dialog.open() == Dialog.OK)
              {
                // On OK, only the changed fields are passed to the current structure, together
                // with this viewer.
                _current_structure.updateElements(dialog.getFieldChanges().values(), this);
              }
          }
      }
    
    /**
     * Open the given selection in an editor
     * @param selection the selection
     */
    public void showSelectionInEditor(ISelection selection) 
      {
        // Only forwards the request to listeners with the last shown repository and testcase; no
        // editor is opened here.
        _listener.onShowInEditor((StructuredSelection) selection, _repository, _testcase);
      }
    
    @Override
    protected boolean showAllItemsFilteredMessageInRed()
    {
      // Returning false keeps the all-items-filtered message out of red.
      return false;
    }
    
    @Override
    public void open(OpenEvent event)
      {
        // A double-click or Enter on a row goes through editSelection.
        editSelection(event.getSelection());
      }
    
    @Override
    public void selectionChanged(SelectionChangedEvent event)
      {
        ISelection selection = event.getSelection();
        if (selection instanceof StructuredSelection)
          {
            _listener.onSelection((StructuredSelection) selection, _repository, _testcase);
          }
      }
    
    public void addFieldViewerListener(FieldViewerListener listener)
      {
        _listener_manger.addTarget(listener);
      }

    public void removeFieldViewerListener(FieldViewerListener listener)
      {
        _listener_manger.removeTarget(listener);
      }
    
    public void launchCustomizeDialog()
      {
        getCustomizeMgr().handleTableCustomization();
      }
    
    /**
     * Set the input in a separate thread, opening a progress monitor and allowing the selected 
     * transactions to be highlighted when completed.
     * @param fields
     * @param selected_fields
     */
    public void buildAndSetInputAsync(IStructuredSelection fields, StructuredSelection selected_fields)
      {
        // The job list is created on first use.
        if (_active_builders == null)
          {
            _active_builders = new ArrayList<Job>();  
          }
        // cancel any active builders
        for (Job builder : _active_builders)
          {
            // Every earlier builder is cancelled and forgotten, so a newer show request supersedes
            // an older build still running.
            builder.cancel();
          }
        _active_builders.clear();

        // check if null
        if (fields == null)
          {
            clearInput();
            return;
          }
        
        // The factory chooses the structure from the current customizations and the last shown
        // testcase.
        FieldStructure structure = _structure_factory.getFieldStructure(fields, _testcase);

        // set up input builder job
        FieldViewerInputBuilder builder = new FieldViewerInputBuilder(this, selected_fields, structure);
        // With more than 100 root fields the job is also shown in a progress dialog; smaller
        // inputs build in the background only.
        if (fields.size() > 100)
          {
            // start with a progress dialog because of static caching
            IProgressService service = _service_locator.getService(IProgressService.class);
            service.showInDialog(getTree().getShell(), builder);
          }
        // Marks the job as long-running work for the job scheduler.
        builder.setPriority(Job.LONG);
        _active_builders.add(builder);
        builder.schedule();
      }
    
    public void inputBuildCompleted(FieldStructure structure, IStructuredSelection selected_fields, FieldViewerInputBuilder builder)
      {
        // Called when a builder finishes; it leaves the active list, and its structure becomes the
        // one that later edits and customization changes work on.
        _active_builders.remove(builder);
        _current_structure = structure;
        
        // finish the display on the UI thread
        AsyncUpdater.getInstance().setViewerInput(this, structure);
        // Expansion is chosen by priority: expand-all expands 100 levels; the headers view expands
        // 2 levels from the header-set root (the last one found, or null if none); NVP-children
        // mode expands 2 levels with no element given; otherwise nothing is expanded.
        if (_context.isExpandAll())
          {
            AsyncUpdater.getInstance().setViewerExpansion(this, 100, null);
          }
        else if (_context.isHeadersView())
          {
            // force headers to be expanded without other elements
            FieldElement headers_element = null;
            for (FieldElement element : structure.getRoots())
              {
                if (element.getField() instanceof HeaderSetFacade)
                  {
                    headers_element = element;
                  }
              }
            AsyncUpdater.getInstance().setViewerExpansion(this, 2, headers_element);
          }
        else if (_context.isShowNvpChildrenInTree())
          {
            AsyncUpdater.getInstance().setViewerExpansion(this, 2, null);
          }

        // match original selected fields to the new elements and select them
        Iterator<Object> selected_fields_iterator = selected_fields.iterator();
        // Each selected facade is looked up in the new structure and other kinds of object are
        // skipped; the viewer selection is set only when at least one facade was given.
        List<FieldElement> selected_field_elements = new ArrayList<FieldElement>();
        while (selected_fields_iterator.hasNext())
          {
            Object obj = selected_fields_iterator.next();
            if (obj instanceof FieldFacade)
              {
                FieldElement element = structure.findElement((FieldFacade)obj);
                selected_field_elements.add(element);
              }
          }
        if (selected_field_elements.size() > 0)
          {
            StructuredSelection selected_elements = new StructuredSelection(selected_field_elements.toArray());
            AsyncUpdater.getInstance().setViewerSelection(this, selected_elements);
          }
        
        // notify listeners that the display build is completed
        _listener.displayComplete();
      }


    /**
     * Rebuilds from the current structure's fields with the new customizations, and drops the
     * selection; before any build has finished, an empty selection is built instead.
     */
    @Override
  public void customizationChanged(FieldViewerCustomizeData customizations)
    {
      // select all fields so they are re-displayed and rebuild the input
      _structure_factory.setCustomizations(customizations);
      IStructuredSelection fields;
      if (_current_structure != null)
        {
          fields = _current_structure.getFields();
        }
      else
        {
          fields = new StructuredSelection();
        }
      buildAndSetInputAsync(fields, new StructuredSelection());
    }
    
    /**
     * Holds the registered FieldViewerListener targets, added and removed through
     * addFieldViewerListener and removeFieldViewerListener.
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(FieldViewerListener.class);
    /**
     * Obtained from the dispatcher above, so calls on it are routed through the dispatcher that
     * holds the registered targets.
     */
    protected FieldViewerListener _listener = (FieldViewerListener) MethodDispatcher.getImplementation(_listener_manger);
    private FieldViewerContext _context;
    private Repository _repository;
    private HTTPTestCase _testcase;
    /**
     * The last shown single-testcase selection, handed to the field editor dialog; it stays null
     * until a show call that takes a selection.
     */
    private ISingleTestcaseElementSelection _testcase_selection = null;
    /**
     * Double-click editing is on by default; setEditFieldOnDoubleclick turns it off.
     */
    private boolean _edit_on_doubleclick = true;
    private boolean _readonly = false;
    private FieldStructure _current_structure = null;
    private FieldStructureFactory _structure_factory;
    private final IServiceLocator _service_locator;
    /**
     * Builder jobs started and not yet completed; null until the first build.
     */
    private List<Job> _active_builders;
    
    public static final String COLUMN_ID_NAME = "name"; //$NON-NLS-1$
    public static final String COLUMN_ID_TYPE = "type"; //$NON-NLS-1$
    public static final String COLUMN_ID_DATASOURCE = "datasource"; //$NON-NLS-1$
    public static final String COLUMN_ID_RECORDED_VALUE = "recorded"; //$NON-NLS-1$
    public static final String COLUMN_ID_AUTHOR = "author"; //$NON-NLS-1$
    public static final String COLUMN_ID_TIMESTAMP = "timestamp"; //$NON-NLS-1$
    public static final String COLUMN_ID_PAGE = "pagetitle"; //$NON-NLS-1$
    public static final String COLUMN_ID_TXN = "txntitle"; //$NON-NLS-1$
    public static final String COLUMN_ID_URL = "url"; //$NON-NLS-1$
    /**
     * All column ids, in this order; FieldViewerContext walks this array to show or hide every
     * column.
     */
    public static final String[] COLUMN_IDS = {
      COLUMN_ID_NAME,
      COLUMN_ID_TYPE,
      COLUMN_ID_DATASOURCE,
      COLUMN_ID_RECORDED_VALUE,
      COLUMN_ID_AUTHOR,
      COLUMN_ID_TIMESTAMP,
      COLUMN_ID_PAGE,
      COLUMN_ID_TXN,
      COLUMN_ID_URL        
    };
  }
