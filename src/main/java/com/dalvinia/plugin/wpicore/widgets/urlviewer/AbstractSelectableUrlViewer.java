/*
 * Puts several URL viewers behind one UrlViewer interface, each created lazily by its own
 * UrlViewerFactory, with one viewer active at a time. Settings that must survive switching (input,
 * selection, cell lines, context menus, handler service) are kept in fields and applied to a
 * viewer when its factory first creates it. Column, filter and open-listener settings go to the
 * factories instead. Content calls are forwarded to every viewer created so far. Queries about
 * selection, sorter and visible test cases are answered by the active viewer, with an empty or
 * null answer before any viewer is selected. A single post-selection provider is handed out and
 * retargeted on each switch, so outside listeners stay registered.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.selections.RetargetablePostSelectionProvider;
import com.dalvinia.swt.ColumnConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.handlers.IHandlerService;

public abstract class AbstractSelectableUrlViewer implements UrlViewer
{
    /**
     * The factory array is kept as given, and the style is used for every viewer created later in
     * selectViewer.
     */
    protected AbstractSelectableUrlViewer(int style,
                                          UrlViewerFactory... viewers)
    {
        _viewer_factories = viewers;
        _style = style;
    }

    protected UrlViewer selectViewer(UrlViewerFactory factory)
    {
        // Detaches the handler service from the viewer being left, so only the active viewer holds
        // it.
        if (_selected_viewer != null)
            _selected_viewer.setHandlerService(null);
        // getCreatedViewer is null until the factory has built its viewer; an existing viewer is
        // reused as is, and stored settings are not applied to it again.
        UrlViewer viewer = factory.getCreatedViewer();
        if (viewer == null)
        {
            viewer = factory.createViewer(getContainer(), _style);
            // Replays stored state onto the new viewer. Each null check skips a setting that was
            // never made. Both menus are passed even when null.
            if (_input != null)
                viewer.setInput(_input);
            if (_selection != null)
                viewer.select(_selection);
            if (_lines_visible != null)
                viewer.setCellLinesVisible(_lines_visible);
            viewer.setItemContextMenu(_context_menu);
            viewer.setColumnHeadingContextMenu(_heading_context_menu);
        }
        _selected_viewer = viewer;
        // Retargets the shared provider, so listeners on it now receive the new viewer's
        // post-selection events.
        _selection_provider.setSelectionProvider(_selected_viewer.getPostSelectionProvider());
        _selected_viewer.setHandlerService(_handler_service);
        return viewer;
    }

    protected abstract Composite getContainer();

    @Override
    public Control getControl()
    {
        return getContainer();
    }

    @Override
    public Collection<HTTPTestCase> getVisibleTestcases()
    {
        // No viewer has been selected yet, so an empty list is returned.
        if (_selected_viewer == null)
            return Collections.emptyList();
        return _selected_viewer.getVisibleTestcases();
    }

    @Override
    public ISelection getSelection()
    {
        if (_selected_viewer == null)
            return StructuredSelection.EMPTY;
        return _selected_viewer.getSelection();
    }

    public List<UrlViewer> getActivatedViewers()
    {
        // Follows factory order and leaves out factories whose viewer was never created.
        List<UrlViewer> viewers = new ArrayList<>(_viewer_factories.length);
        for (UrlViewerFactory factory : _viewer_factories)
        {
            UrlViewer viewer = factory.getCreatedViewer();
            if (viewer != null)
                viewers.add(viewer);
        }
        return viewers;
    }

    @Override
    public void addColumn(ColumnConfig factory,
                          boolean initial_visibility)
    {
        // Every factory receives the column, whether or not its viewer exists yet.
        for (UrlViewerFactory viewer_factory : _viewer_factories)
        {
            viewer_factory.addColumn(factory, initial_visibility);
        }
    }

    @Override
    public void setColumnsMoveable(boolean moveable)
    {
        for (UrlViewerFactory factory : _viewer_factories)
        {
            factory.setColumnsMoveable(moveable);
        }
    }

    @Override
    public void setColumnVisible(ColumnConfig config,
                                 boolean visible)
    {
        for (UrlViewerFactory factory : _viewer_factories)
        {
            factory.setColumnVisible(config, visible);
        }
    }

    @Override
    public void setInput(Collection<HTTPTestCase> testcases)
    {
        // Stored so that a viewer created later in selectViewer receives the same input.
        _input = testcases;
        for (UrlViewerFactory factory : _viewer_factories)
        {
            UrlViewer viewer = factory.getCreatedViewer();
            if (viewer != null)
                viewer.setInput(testcases);
        }
    }

    @Override
    public IPostSelectionProvider getPostSelectionProvider()
    {
        return _selection_provider;
    }

    @Override
    public void refresh()
    {
        for (UrlViewerFactory factory : _viewer_factories)
        {
            UrlViewer viewer = factory.getCreatedViewer();
            if (viewer != null)
                viewer.refresh();
        }
    }

    @Override
    public void update(Object element,
                       String[] properties)
    {
        for (UrlViewerFactory factory : _viewer_factories)
        {
            UrlViewer viewer = factory.getCreatedViewer();
            if (viewer != null)
                viewer.update(element, properties);
        }

    }

    @Override
    public void update(Object[] elements,
                       String[] properties)
    {
        for (UrlViewerFactory factory : _viewer_factories)
        {
            UrlViewer viewer = factory.getCreatedViewer();
            if (viewer != null)
                viewer.update(elements, properties);
        }

    }

    @Override
    public void removeFilter(ViewerFilter filter)
    {
        for (UrlViewerFactory factory : _viewer_factories)
        {
            factory.removeFilter(filter);
        }
    }

    @Override
    public void addFilter(ViewerFilter filter)
    {
        for (UrlViewerFactory factory : _viewer_factories)
        {
            factory.addFilter(filter);
        }
    }

    @Override
    public void setFilters(ViewerFilter... filters)
    {
        for (UrlViewerFactory factory : _viewer_factories)
        {
            // Each factory receives the same filter array.
            factory.setFilters(filters);
            ;
        }
    }

    @Override
    public ViewerComparator getCurrentSorter()
    {
        if (_selected_viewer == null)
            return null;
        return _selected_viewer.getCurrentSorter();
    }

    @Override
    public void clearSort()
    {
        for (UrlViewerFactory factory : _viewer_factories)
        {
            UrlViewer viewer = factory.getCreatedViewer();
            if (viewer != null)
                viewer.clearSort();
        }
    }

    @Override
    public void addOpenListener(IOpenListener listener)
    {
        for (UrlViewerFactory factory : _viewer_factories)
        {
            factory.addOpenListener(listener);
        }
    }

    @Override
    public void select(Collection<?> elements)
    {
        // Kept so that a viewer created later starts with the same selection.
        _selection = elements;
        for (UrlViewerFactory factory : _viewer_factories)
        {
            UrlViewer viewer = factory.getCreatedViewer();
            if (viewer != null)
                viewer.select(elements);
        }
    }

    @Override
    public void setCellLinesVisible(boolean linesvisible)
    {
        // Kept in a Boolean field; null means never set, so new viewers keep their own default.
        _lines_visible = linesvisible;
        for (UrlViewerFactory factory : _viewer_factories)
        {
            UrlViewer viewer = factory.getCreatedViewer();
            if (viewer != null)
                viewer.setCellLinesVisible(linesvisible);
        }
    }

    /**
     * Declared abstract with no implementation here; subclasses decide what it returns.
     */
    public abstract Collection<UrlViewerFactory> getSelectedViewer();

    @Override
    public void setHandlerService(IHandlerService service)
    {
        // Only the active viewer gets the service now; any other viewer gets it when selectViewer
        // activates it.
        _handler_service = service;
        if (_selected_viewer != null)
            _selected_viewer.setHandlerService(service);
    }

    @Override
    public void setItemContextMenu(Menu menu)
    {
        // store it to later add it to viewers created later 
        _context_menu = menu;
        for (UrlViewerFactory factory : _viewer_factories)
        {
            UrlViewer viewer = factory.getCreatedViewer();
            if (viewer != null)
                viewer.setItemContextMenu(menu);
        }

    }

    @Override
    public void setColumnHeadingContextMenu(Menu menu)
    {
        // Stored for viewers created later, like the item menu above.
        _heading_context_menu = menu;
        for (UrlViewerFactory factory : _viewer_factories)
        {
            UrlViewer viewer = factory.getCreatedViewer();
            if (viewer != null)
                viewer.setColumnHeadingContextMenu(menu);
        }
    }

    @Override
    public boolean canSelect(Object element)
    {
        // Before any viewer is selected nothing can be selected.
        if (_selected_viewer != null)
            return _selected_viewer.canSelect(element);
        return false;
    }

    @Override
    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter)
    {
        // Checks this viewer first, so a type that both this viewer and the provider satisfy
        // returns this viewer; anything else yields null.
        if (adapter.isInstance(this))
            return this;
        if (adapter.isInstance(_selection_provider))
            return _selection_provider;
        return null;
    }

    /**
     * Stays null until the first selectViewer call.
     */
    private UrlViewer _selected_viewer;

    protected final UrlViewerFactory[] _viewer_factories;

    /**
     * One provider exists for the object's lifetime; only its target changes.
     */
    final RetargetablePostSelectionProvider<IPostSelectionProvider> _selection_provider = new RetargetablePostSelectionProvider<IPostSelectionProvider>();

    private Collection<HTTPTestCase> _input;
    private Collection<?> _selection;
    private final int _style;
    /**
     * Null means never set, which selectViewer uses to skip this setting.
     */
    private Boolean _lines_visible = null;
    private IHandlerService _handler_service;
    private Menu _context_menu;
    private Menu _heading_context_menu;
}
