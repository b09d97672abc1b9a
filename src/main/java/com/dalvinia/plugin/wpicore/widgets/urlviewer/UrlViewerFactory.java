/*
 * Holds the settings for a single lazily built URL viewer and applies them whether the viewer
 * exists yet or not. Each setter records its value in a field and, when a viewer is live, forwards
 * it at once. createViewer builds the viewer through the subclass's constructViewer and then
 * replays every stored setting. A dispose listener clears the viewer reference, so the next
 * createViewer call builds a fresh one with the same settings. Columns keep their visibility in a
 * BitSet indexed like the column list, with the subclass's default column, if any, placed first.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.swt.ColumnViewerToolTipSupportWithHelp;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/** Factory for instantiating UrlViewers on demand.
 * Provides object discovery and parameterization for viewers */
public abstract class UrlViewerFactory {

	
	private String _name;
	/** Optional name of image to show viewer via */
	final String _image_name;
	
	/** Id of this factory */
	final String _id;

	/**
	 * The live viewer, or null before creation and after its control is disposed.
	 */
	UrlViewer _viewer;
	
	UrlViewerFactory(String name, String imagename, String id) {
		_name = name;
		_image_name = imagename;
		_id = id;
	}

	public UrlViewer createViewer(Composite parent, int style) {
		// Only one viewer exists at a time: the same parent gets the existing viewer back, and any
		// other parent is refused.
		if (_viewer != null) {
			if (_viewer.getControl().getParent() != parent)
				throw new IllegalStateException("control already created");
			else
				return _viewer;
		}
		
		// The field is set before configureViewer runs because configureViewer and
		// configureToolTips read the field.
		_viewer = constructViewer(parent,style);
		
		_viewer.getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) { _viewer = null; }
		});
		

		
		configureViewer(_viewer);
		
		return _viewer;
	}
	
	protected void configureViewer(UrlViewer viewer) {
		if (_columns_moveable != null)
			_viewer.setColumnsMoveable(_columns_moveable);
		// Bit i of the visibility set belongs to column i, so the list iterator's index selects
		// each column's stored visibility.
		for (ListIterator<ColumnConfig> column_iterator = _columns.listIterator(); column_iterator.hasNext();) {
			int index = column_iterator.nextIndex();
			ColumnConfig column = column_iterator.next();
			_viewer.addColumn(column,_column_visibility.get(index));
		}

		if (_filters.isEmpty() == false)
			_viewer.setFilters(_filters.toArray(new ViewerFilter[_filters.size()]));


		for (IOpenListener listener : _open_listeners)
			_viewer.addOpenListener(listener);
		
		configureToolTips();
	}



	/** Returns null if a viewer has not been created yet. */
	public UrlViewer getCreatedViewer() { return _viewer; }


	/** Returns null if no image name was given */
	public ImageDescriptor getImageDescriptor() {
		if (_image_name == null)
			return null;
		return WPImageCache.getInstance().getImageDescriptor(_image_name);
	}
	
	/** Returns null if no image name was given */
	public Image getImage() { 
		if (_image_name == null)
			return null;
		return WPImageCache.getInstance().getImage(_image_name);
	}
	
	public String getId() { return _id; }


	protected abstract UrlViewer constructViewer(Composite parent, int style);


	
	
	
	public void removeFilter(ViewerFilter filter) {
		_filters.remove(filter);
		if (_viewer != null)
			_viewer.removeFilter(filter);
	}
	
	
	public void addFilter(ViewerFilter filter) {
		if (filter == null) throw new NullPointerException("filter");
		_filters.add(filter);
		if (_viewer != null)
			_viewer.addFilter(filter);
	}
	
	public void setFilters(ViewerFilter[] filters) {
		int nidx = ArrayUtils.indexOf(filters,null);
		if (nidx >= 0)
			throw new NullPointerException("null filter at index " + nidx);
		
		_filters.clear();
		Collections.addAll(_filters, filters);
		if (_viewer != null)
			_viewer.setFilters(filters);
	}
	
	public void addOpenListener(IOpenListener listener) {
		if (listener == null) throw new NullPointerException("listener");
		
		_open_listeners.add(listener);
		if (_viewer != null)
			_viewer.addOpenListener(listener);
	}
	
	
	public void addColumn(ColumnConfig column, boolean initial_visiblity) {
		if (column == null)
			throw new NullPointerException("column");

		// Fetching the default column first puts it at index 0: with default d, a first
		// addColumn(c) leaves the list as d then c.
		if (_columns.isEmpty())
			getDefaultColumn(); // First create default colunms
		
		internalAddColumn(column, initial_visiblity);
	}
	
	
	
	public void setColumnsMoveable(boolean moveable) {
		_columns_moveable = moveable;
		if (_viewer != null)
			_viewer.setColumnsMoveable(moveable);
	}
	
	public void setColumnVisible(ColumnConfig column, boolean visible) {
		int index = _columns.indexOf(column);
		// Matching uses equals on the column list; an unknown column throws with its heading as
		// the message.
		if (index < 0)
			throw new NoSuchElementException(column._heading);

		_column_visibility.set(index, visible);
		if (_viewer != null)
			_viewer.setColumnVisible(column, visible);
	}

	
	
	private void internalAddColumn(ColumnConfig column, boolean initial_visibility) {
		int index = _columns.size();
		_columns.add(column);
		// The new column's index is the list size before the add, keeping bit and list position
		// aligned.
		_column_visibility.set(index,initial_visibility);
		if (_viewer != null) 
			_viewer.addColumn(column, initial_visibility);
	}

	protected abstract ColumnConfig createDefaultColumn();
	
	
	/** Creates the default column the first time it is called, if one is defined */
	public ColumnConfig getDefaultColumn() {

		// When createDefaultColumn returns null, the field stays null and the subclass is asked
		// again on each later call.
		if (_default_column == null) {
			_default_column = createDefaultColumn();
			if (_default_column != null)
				internalAddColumn(_default_column, true);
		}
		return _default_column;
	}
	
	

	
	
	
	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	
	
	/**
	 * Both setters only store the style, which is read in configureToolTips, so a change affects
	 * only viewers created after it. A value of 0 leaves tooltips off, and any value other than -1
	 * and 0 is passed to enableFor as a style.
	 */
	public void enableColumnToolTips() { _column_tooltip_style = -1; }
	public void setColumnToolTipStyle(int style) { _column_tooltip_style = style; }
	private void configureToolTips() {
		switch (_column_tooltip_style) {
			case -1: { // Complex, help enabled
				// Any nonzero style requires the constructed viewer to be a SimpleUrlViewer for
				// this cast.
				ColumnViewerToolTipSupportWithHelp.enableFor(((SimpleUrlViewer)_viewer).getViewer()); // Hack!
				break; }
			case 0:
				break;
			default: // Always on
				ColumnViewerToolTipSupportWithHelp.enableFor(((SimpleUrlViewer)_viewer).getViewer(),_column_tooltip_style); // Hack
		}
	}
	
	
	private final List<ViewerFilter> _filters = new ArrayList<ViewerFilter>(5);
	private final List<IOpenListener> _open_listeners = new ArrayList<IOpenListener>(5); 
	private ColumnConfig _default_column;
	final List<ColumnConfig> _columns = new ArrayList<ColumnConfig>(20);
	private final BitSet _column_visibility = new BitSet();
	private int _column_tooltip_style = 0;
	
	/** if null, default viewer behavior is used */
	private Boolean _columns_moveable;
}
