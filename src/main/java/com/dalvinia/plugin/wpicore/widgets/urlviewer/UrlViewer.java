/*
 * Declares what a URL viewer component offers to its users: column setup and visibility, the SWT
 * control and post-selection provider, open listeners, test cases as input, filters, sorting,
 * refresh and update of elements, selection, and context menus for headings and items. Being an
 * IAdaptable, it can also be asked for adapter objects of other types. UrlViewerFactory builds
 * instances through constructViewer and replays its stored settings through these methods.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.swt.ColumnConfig;

import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.handlers.IHandlerService;

/** The abstract API for components that visualize URLs for a variety of purposes (list, grouping, etc.) */
public interface UrlViewer extends IAdaptable {

	void addColumn(ColumnConfig column, boolean initialvisibility);
	
	void setCellLinesVisible(boolean visible);
	
	void setColumnsMoveable(boolean moveable);
	
	void setColumnVisible(ColumnConfig column, boolean visible);
	
	void setColumnHeadingContextMenu(Menu menu);
	
	Control getControl();

	IPostSelectionProvider getPostSelectionProvider();

	void addOpenListener(IOpenListener listener);
	
	void setInput(Collection<HTTPTestCase> testcases);

	Collection<HTTPTestCase> getVisibleTestcases();
	
	void removeFilter(ViewerFilter filter);

	void addFilter(ViewerFilter filter);
	
	/**
	 * Takes the whole filter set at once; UrlViewerFactory passes its stored list here, and only
	 * when that list is non-empty.
	 */
	void setFilters(ViewerFilter... filter);

	ViewerComparator getCurrentSorter();
	
	void clearSort();
	
	void refresh();

	void update(Object element, String[] properties);

	void update(Object[] elements, String[] properties);
	
	void select(Collection<?> objects);
	
	ISelection getSelection();

	boolean canSelect(Object object);
	

	void setHandlerService(IHandlerService viewsite);

	void setItemContextMenu(Menu menu);
}
