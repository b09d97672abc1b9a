/*
 * An abstract Eclipse view that follows the page selection and shows either subclass-built content
 * or a centered message, switching between them with a StackLayout. Only single-testcase and
 * loadtest selections are taken; while the view is hidden they are held and replayed when it
 * becomes visible. Taking a selection stores it, moves the repository listener to that selection's
 * repository, and queues an Updater on the display. The Updater asks showSelection whether to show
 * content, the no-display message, or, on a LengthyOperationException, the update-pending message
 * until the operation completes. Closing the part that made the selection, or removing its
 * repository from the repository list, clears the stored selection.
 */
package com.dalvinia.plugin.wpicore.view.selection;

import com.dalvinia.plugin.wpicore.editors.testcase.PrettyTestcaseSelectionBorder;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.CenterLayout;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.LengthyOperationException;
import com.dalvinia.util.LengthyOperationListener;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INullSelectionListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public abstract class WPSelectionView extends ViewPart
  implements ISelectionListener, INullSelectionListener, ListObserver, RepositoryListener, IPartListener2
{
  private Composite _message_panel;
  /**
   * Its topControl is always either _content or _message_panel; the view changes what it shows by
   * switching it and then laying out _body.
   */
  private StackLayout _layout;
  private Composite _body;
  private Label _selection_message;
  
  /**
   * _selection is the selection being displayed, _held_selection one received while hidden and
   * waiting for partVisible, and _selected_repository the repository this view currently listens
   * to.
   */
  public Object _selection;
  public ISelection _held_selection;
  public Repository _selected_repository;
  
  @Override
  public void init(IViewSite site, IMemento memento) throws PartInitException
  {
    super.init(site, memento);
    setTitleToolTip(getToolTipForTitle());
    // Observing the repository list lets elementRemoved react when a repository is removed;
    // dispose removes this observer again.
    RepositoryManager.getInstance().getRepositoryList().addObserver(this);
  }
  
  public abstract String getToolTipForTitle();

  public String getHelpContextId()
  { return null; }

  public void setFocus()
  {
    // Content takes focus only when it exists and is visible; otherwise the message panel takes
    // it.
    if (_content != null && _content.isVisible())
      _content.setFocus();
    else if (_message_panel != null)
    {
      _message_panel.setFocus();
    }
  }
  
  protected boolean shouldUseSelectionBorder()
  { return false; }

  public void createPartControl(Composite parent)
  {
    // When the subclass asks for it, a selection border tied to the window's selection service
    // wraps the view and replaces parent, so _body is built inside the border.
    if (shouldUseSelectionBorder())
      parent = 
        PrettyTestcaseSelectionBorder.createPrettyTestcaseSelectionBorder(
                    parent, 
                    SelectionAttachment.attachedTo(getSite().getWorkbenchWindow().getSelectionService()),
                                                           false);
    _body = new Composite(parent, SWT.NONE);
    _layout = new StackLayout();
    _body.setLayout(_layout);
    
    _message_panel = new Composite(_body, SWT.NONE);
    CenterLayout layout = new CenterLayout();
    layout.setUseFullWidth(true);
    _message_panel.setLayout(layout);
    
    _selection_message = new Label(_message_panel, SWT.CENTER);
    _selection_message.setText(getNoDisplayMessage());
    _selection_message.forceFocus();
    // Both the message panel and the content are children of _body, which lets the StackLayout
    // switch between them.
    _content = createView(_body);

    if (showContentAtStartup())
    {
      _layout.topControl = _content;
    }
    else
    {
      _layout.topControl = _message_panel;
    }
    
    final String help_id = getHelpContextId();
    if (help_id != null)
      getViewSite().getWorkbenchWindow().getWorkbench().getHelpSystem()
                    .setHelp(_body, help_id);

    // _visible is still false here, so a matching current selection is held rather than shown, and
    // is applied once partVisible reports this view.
    ISelectionService selection_service = getSelectionService();
    selection_service.addSelectionListener(this);
    ISelection currentSel = selection_service.getSelection();
    selectionChanged(this, currentSel);
    
    getViewSite().getPage().addPartListener(this);
  }

  private ISelectionService getSelectionService()
  {
    // Selections come from the page's selection service, not the window's.
    return getSite().getPage();
  }
  
  public abstract Control createView(Composite parent);
  
  public boolean showContentAtStartup()
  { return false; }
  
  public void dispose()
  {
    // Each listener added in init and createPartControl is removed here, and clearSel drops the
    // repository listener.
    getSelectionService().removeSelectionListener(this);
    getViewSite().getPage().removePartListener(this);
    RepositoryManager.getInstance().getRepositoryList().removeObserver(this);
    clearSel();
    super.dispose();
  }

  /**
   * Shows testcase and loadtest selections right away while the view is visible,
   *   otherwise holds them until it becomes visible.
   * @see ISelectionListener#selectionChanged(IWorkbenchPart, ISelection)
   */
  public void selectionChanged(IWorkbenchPart part, ISelection selection)
  {
    // Events are ignored once the content widget is disposed, since an update would touch disposed
    // controls.
    if ((_content != null) && (_content.isDisposed()))
      return;

    if (selection == null)
    { return; }
    
    // validateId lets subclasses reject selections; the default accepts every one.
    if(!validateId(selection))
    { return; }

    if (selection instanceof ISingleTestcaseMultipleElementsSelection
        || selection instanceof iLoadtestSelection)
    {
      if (_visible)
        handleSelection(selection);
      else
        holdSelection(selection);
      // The source part is remembered even for a held selection, so partClosed can clear it when
      // that part closes.
      _last_selected_part = part;
    }
  
  }

  private void handleSelection(ISelection selection)
  {
    _selection = selection;
    _held_selection = null;
    subscribeListeners();
    performUpdate(selection);
  }

  private void holdSelection(ISelection selection)
  {
    _held_selection = selection;
  }

  /**
   * Returns null for anything that is not a repository element selection, so subscribeListeners
   * then keeps its current repository.
   */
  private static Repository extractRepository(Object selection)
  {
    Repository repo = null;
    if (selection instanceof IRepositoryElementSelection)
      repo = ((IRepositoryElementSelection)selection).getRepository();
    return repo;
  }
  
  public void subscribeListeners()
  {
    if (_selection != null)
    {
      Repository repo = extractRepository(_selection);
      // Only a different, non-null repository causes a swap: the old one loses this listener
      // before the new one gains it.
      if (repo != null && repo != _selected_repository)
      {
        if (_selected_repository != null)
        { _selected_repository.removeRepositoryListener(this); }
        _selected_repository = repo;
        _selected_repository.addRepositoryListener(this);
      }
    }
  }
  
  public void setSelectionMessage(String text)
  {
    _selection_message.setText(text);
  }

  public void performUpdate(Object selection)
  {
    // Nothing is queued once the body is disposed; the Updater checks _content again because it
    // runs later.
    if (_body == null || _body.isDisposed())
      return;
      
    IViewSite site = this.getViewSite();
    // asyncExec runs the Updater later on the UI thread, so this call returns at once from any
    // thread.
    if (site != null)
      site.getShell().getDisplay().asyncExec(new Updater(selection));
  }
    
  /**
   * Holds the selection as it was when queued, so each update shows the selection it was created
   * for.
   */
  class Updater implements Runnable, LengthyOperationListener
  {
    Object _selection;
    
    public Updater(Object selection)
    {
      _selection = selection;
    }
    
    public void run()
    {
      if ((_content == null) || (_content.isDisposed()))
      {
        return;
      }
      String update_pending = null;
      boolean show;

      // Example: false gives the no-display message, true gives the content, and a
      // LengthyOperationException gives true with the pending message and registers this Updater
      // for operationCompleted.
      try
      { show = showSelection(_selection); }
      catch (LengthyOperationException e)
      { 
        show = true;
        update_pending = getUpdatePendingMessage();
        e.addLengthyOperationListener(this);
      }
      
      if (show)
      {
        if (update_pending == null)
        {
          setSelection(_selection);
          // Laying out _body only when the top layer actually changes.
          if (_layout.topControl != _content)
          {
            _layout.topControl = _content;
            _body.layout();
          }
        }
        else
        {
          // The selection is stored even while pending, and the message panel stays on top until
          // operationCompleted.
          setSelection(_selection);
          _layout.topControl = _message_panel;
          _selection_message.setText(update_pending);
          _selection_message.forceFocus();
          _body.layout();
        }
      }
      else if (_layout.topControl != _message_panel)
      {
        _layout.topControl = _message_panel;
        _selection_message.setText(getNoDisplayMessage());
        _selection_message.forceFocus();
        _body.layout();
      }
    }

    /**
     * Runs when the lengthy operation ends: switches to the content and lays out _body through
     * AsyncUpdater.
     */
    public void operationCompleted(Object operator, Object result)
    {
      _layout.topControl = _content;
      AsyncUpdater.getInstance().layout(_body);
    }
  }

  public void showContent()
  {
    // As in operationCompleted, a layout is requested only when the top layer changes.
    if (_layout.topControl != _content)
    {
      _layout.topControl = _content;
      AsyncUpdater.getInstance().layout(_body);
    }
  }
  
  public void showMessage(String message)
  {
    _selection_message.setText(message);
    showMessage();
  }

  public void showMessage()
  {
    if (_layout.topControl != _message_panel)
    {
      _layout.topControl = _message_panel;
      AsyncUpdater.getInstance().layout(_body);
    }
  }
  
  public void setSelection(Object selection)
  { _selection = selection; }
  
  public Object getSelection()
  { return _selection; }
  
  public abstract String getUpdatePendingMessage();

  
  /**
   * When a LengthyOperationException is thrown, the update-pending message
   *   is shown until the operation completes, then the content is shown.
   */
  protected abstract boolean showSelection(Object selection) throws LengthyOperationException;
  
  public abstract String getNoDisplayMessage();

  public boolean validateId(Object selection)
  { return true; }
  
  protected void testcaseClosed()
  {
  }

  /**
   * Hook for subclasses, called from elementRemoved after clearSel when the shown repository is
   * removed.
   */
  protected void repositoryClosed()
  {
  }

  /**
   * Control built by createView; it is null until createPartControl runs, which is why the methods
   * above check it for null.
   */
  private Control _content;
  
  public void partActivated(IWorkbenchPartReference partRef)
  {}

  public void partBroughtToTop(IWorkbenchPartReference partRef)
  {}

  public void partClosed(IWorkbenchPartReference partRef)
  {
      IWorkbenchPart part = partRef.getPart(false);
      // Only the part that made the last accepted selection clears it, and this view's own closing
      // is ignored; both the held and the displayed selection are dropped.
      if (part != null && part == _last_selected_part && part != this)
      {
          _held_selection = null;
          clearSel();
      } 
  }

  public void partDeactivated(IWorkbenchPartReference partRef)
  {}

  public void partOpened(IWorkbenchPartReference partRef)
  {}
  
  public void partInputChanged(IWorkbenchPartReference partRef)
  {}
  
  /**
   * Starts false and is changed only by partHidden and partVisible for this view's own reference.
   */
  public boolean _visible = false;

  public void partHidden(IWorkbenchPartReference partRef)
  {
    if (partRef.getPart(false) == this)
    { _visible = false; }
  }

  public void partVisible(IWorkbenchPartReference partRef)
  {
    if (partRef.getPart(false) == this)
    {
      _visible = true;
      // Replays a selection that arrived while hidden; handleSelection then sets _held_selection
      // back to null.
      if (_held_selection != null)
      { handleSelection(_held_selection); }
    }
  }
  
  /**
   * Of the ListObserver callbacks, only elementRemoved does anything.
   */
  public void elementsAdded(List list, int start_index, int num_added)
  {}

  public void elementsRetained(List list, Collection retain_only)
  {}

  public void elementReplaced(List list, int index)
  {}

  public void elementsRemoved(List list)
  {}

  public void elementsRemoved(List list, Collection elements_removed)
  {}

  public void error(List list, String operation, int exception_code)
  {}
  
  
  /**
   * When a repository is closed (and removed from the list), if it was
   *   the selection or its selection was held, discard it.
   */
  public void elementRemoved(List list, Object element, int index)
  {
    if (element == _selected_repository)
    {
      clearSel();
      repositoryClosed();
    }

    // The held selection is checked separately because it never subscribed a listener, so
    // _selected_repository does not reflect it.
    if (_held_selection != null && element == extractRepository(_held_selection))
    { _held_selection = null; }
  }

  public void itemAdded(Repository repo, Object item)
  {}

  public void itemRemoved(Repository repo, Object item)
  {
  }

  /**
   * Written in selectionChanged and read in partClosed.
   */
  private volatile IWorkbenchPart _last_selected_part = null;
  /**
   * Resets only the displayed selection and repository, and drops the repository listener
   * registration. _held_selection is left as it is.
   */
  public void clearSel()
  {
      if (_selected_repository != null)
      { _selected_repository.removeRepositoryListener(this); }
      _selected_repository = null;
      _selection = null;
  }

}
