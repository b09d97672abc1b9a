/*
 * Makes one JFace ColumnViewer, supplied by a subclass, serve as a UrlViewer. Nearly every call
 * goes straight to that viewer. The class itself keeps the last input collection, for
 * getVisibleTestcases, and the handler service with its activations. Those activations are swapped
 * whenever the service changes.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * A UrlViewer backed by a single JFace column viewer; input, filters, selection and handlers are
 * passed straight to that viewer.
 */
public abstract class SimpleUrlViewer implements UrlViewer
{
	/** The JFace viewer behind this UrlViewer */
	public abstract ColumnViewer getViewer();

	@Override
	public IPostSelectionProvider getPostSelectionProvider()
	{
		// The JFace viewer itself provides post selection, so listeners get its delayed selection
		// events directly.
		return getViewer();
	}

	@Override
	public void addOpenListener(IOpenListener listener)
	{
		getViewer().addOpenListener(listener);
	}

	@Override
	public void setInput(Collection<HTTPTestCase> testcases)
	{
		// The collection is kept as given and not copied, so getVisibleTestcases reflects any
		// later change the caller makes to it.
		_visible_testcases = testcases;
		getViewer().setInput(testcases);
	}

	@Override
	public Collection<HTTPTestCase> getVisibleTestcases()
	{
		// A read-only view of the last input; before any setInput, it is empty.
		return Collections.unmodifiableCollection(_visible_testcases);
	}

	@Override
	public void removeFilter(ViewerFilter filter)
	{
		getViewer().removeFilter(filter);
	}

	@Override
	public void addFilter(ViewerFilter filter)
	{
		getViewer().addFilter(filter);
	}

	@Override
	public void setFilters(ViewerFilter... filters)
	{
		getViewer().setFilters(filters);
	}

	@Override
	public ViewerComparator getCurrentSorter()
	{
		return getViewer().getComparator();
	}

	@Override
	public void refresh()
	{
		getViewer().refresh();
	}

	@Override
	public void update(Object element, String[] properties)
	{
		getViewer().update(element, properties);
	}

	@Override
	public void update(Object[] elements, String[] properties)
	{
		getViewer().update(elements, properties);
	}

	@Override
	public void select(Collection<?> objects)
	{
		// Copied into a list for StructuredSelection; reveal is true, so the viewer scrolls to the
		// selection.
		getViewer().setSelection(new StructuredSelection(new ArrayList<Object>(objects)), true);
	}

	@Override
	public ISelection getSelection()
	{
		return getViewer().getSelection();
	}

	/**
	 * Handlers activated for the previous service are deactivated first; a null service leaves
	 * none active.
	 */
	@Override
	public void setHandlerService(IHandlerService service)
	{
		// The old service deactivates only what it activated itself, and an empty list skips the
		// call.
		if (_handler_service != null && !_activations.isEmpty())
			_handler_service.deactivateHandlers(_activations);
		// Cleared before the new service is stored, so a null service leaves no stale activations
		// behind.
		_activations = Collections.emptyList();
		_handler_service = service;
		if (service != null)
			_activations = activateHandlers(service);
	}

	/** Activates this viewer's handlers; subclasses add theirs to the returned, modifiable list. */
	protected Collection<IHandlerActivation> activateHandlers(IHandlerService service)
	{
		// A fresh, modifiable list, so a subclass can call super and add its own activations.
		return new ArrayList<IHandlerActivation>();
	}

	@Override
	public void setItemContextMenu(Menu menu)
	{
		getViewer().getControl().setMenu(menu);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter)
	{
		// This object is tried first, then the JFace viewer; any other class gives null.
		if (adapter.isInstance(this))
			return this;
		if (adapter.isInstance(getViewer()))
			return getViewer();
		return null;
	}

	/**
	 * Starts empty, not null, so the unmodifiable wrapper in getVisibleTestcases never fails.
	 */
	private Collection<HTTPTestCase> _visible_testcases = Collections.emptyList();
	private IHandlerService _handler_service;
	private Collection<IHandlerActivation> _activations = Collections.emptyList();
}
