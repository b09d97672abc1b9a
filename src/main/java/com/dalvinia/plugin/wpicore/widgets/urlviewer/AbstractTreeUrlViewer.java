/*
 * Provides a tree-based URL viewer whose columns can be shown, hidden and reordered at run time,
 * optionally inside a wrapper composite laid out by a TreeColumnLayout. Column state lives in two
 * parallel lists indexed alike: every added ColumnConfig, and its live TreeViewerColumn or null
 * while hidden. Handler activation builds the expand-all and collapse handlers once and reuses
 * them. A header-only context menu may be attached once. The inner viewer subclass defers parent
 * layout while busy and works out whether an element is in the tree or could appear once an
 * ancestor is expanded.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.dalvinia.jface.viewers.CollapseToDefaultLevelHandler;
import com.dalvinia.jface.viewers.TreeViewerPatched;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.handlers.ExpandAllHandler;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

public abstract class AbstractTreeUrlViewer extends SimpleUrlViewer
{
	public AbstractTreeUrlViewer(Composite parent, int style, boolean usecol_layout)
	{
		// With a column layout, the tree goes into a fresh composite that owns the layout, and
		// that composite becomes the control handed out by getControl, so callers place the
		// wrapper rather than the bare tree.
		if (usecol_layout)
		{
			parent = new Composite(parent,0);
			parent.setLayout(new TreeColumnLayout());
		}
		
		_viewer = new CustomTreeViewer(parent,style);
		_control = (usecol_layout ? parent : _viewer.getControl());

		_viewer.setUseHashlookup(true);		
	}
	
	@Override
	public Control getControl()
	{
		return _control;
	}
	
	@Override
	public TreeViewer getViewer()
	{
		return _viewer;
	}
	
	@Override
	public void addColumn(ColumnConfig config, boolean initial_visiblity)
	{
		// The config list and the column list always grow together, so an index in one names the
		// same column in the other; a hidden column keeps its slot as null.
		_column_configurations.add(config);
		TreeViewerColumn column = null;
		if (initial_visiblity)
			column = config.createColumn(_viewer);
		_columns.add(column);
		if (column != null)
			initializeColumn(column);
	}

	private void initializeColumn(TreeViewerColumn column)
	{
		// Null means moveability was never set, so a new column keeps the tree's default;
		// otherwise it copies the last value passed to setColumnsMoveable.
		if (_columns_moveable != null)
			column.getColumn().setMoveable(_columns_moveable.booleanValue());
	}

	@Override
	public void setColumnsMoveable(boolean moveable)
	{
		// Remembered so that columns created later by addColumn or setColumnVisible get the same
		// setting as the ones changed here.
		_columns_moveable = moveable;
		for (TreeColumn tc: _viewer.getTree().getColumns())
			tc.setMoveable(moveable);
	}

	@Override
	public void setCellLinesVisible(boolean linesvisible)
	{
		_viewer.getTree().setLinesVisible(linesvisible);
	}

	@Override
	public void setColumnVisible(ColumnConfig config, boolean visible)
	{
		int index = _column_configurations.indexOf(config);
		if (index < 0)
			throw new NoSuchElementException(config._heading);

		TreeViewerColumn column = _columns.get(index);
		boolean nowvisible = (column != null);
		if (nowvisible == visible)
			return;
		if (visible)
		{
			// The tree position skips hidden columns before this one: for configs A, B, C, D with
			// B hidden, showing D from slot 3 creates it at tree index 2.
			int visible_index = index;
			for (int i = 0; i < index; i++)
			{
				if (_columns.get(i) == null)
					visible_index--;
			}
			column = config.createColumn(_viewer, visible_index);
			_columns.set(index, column);
			initializeColumn(column);
		}
		else
		{
			// Hiding disposes the SWT column outright while the config stays, so showing it again
			// builds a new column.
			column.getColumn().dispose();
			_columns.set(index, null);
		}

		if (_control instanceof Composite)
			((Composite)_control).layout();
		// the cells' texts are per column index, so they are set again for the new columns
		_viewer.refresh();
	}

	public void setAutoExpansionLevel(int level)
	{
		_viewer.setAutoExpandLevel(level);
	}
	
	@Override
	public void clearSort()
	{
		_viewer.setSorter(null);
		_viewer.getTree().setSortColumn(null);
	}
	
	@Override
	protected Collection<IHandlerActivation> activateHandlers(IHandlerService service)
	{
		Collection<IHandlerActivation> activations = super.activateHandlers(service);

		// Handlers are built once and reused on each activation, and their activations join the
		// superclass's in one collection.
		if (_expand_all == null)
			_expand_all = new ExpandAllHandler(_viewer);
		activations.add(service.activateHandler(IWorkbenchCommandConstants.NAVIGATE_EXPAND_ALL, _expand_all));
		
		if (_collapse_all == null)
			_collapse_all = new CollapseToDefaultLevelHandler(_viewer);
		activations.add(service.activateHandler(IWorkbenchCommandConstants.NAVIGATE_COLLAPSE_ALL, _collapse_all));
		
		return activations;
	}
	
	@Override
	public void setColumnHeadingContextMenu(final Menu menu)
	{
		// A second menu is refused, but a null menu returns before the flag is set, so a real menu
		// can still be set afterwards.
		if (_heading_menu_set)
			throw new IllegalStateException("heading menu already set");

		if (menu == null)
			return;
		
		_heading_menu_set = true;
		_viewer.getTree().addMenuDetectListener(new MenuDetectListener()
		{
			@Override
			public void menuDetected(MenuDetectEvent e)
			{
				Tree tree = (Tree)e.widget;
				Rectangle area = tree.getClientArea();
				Point cursorpos = tree.toControl(e.x,e.y);
				
				// The event carries display coordinates; once converted to tree coordinates, only
				// a click in the header band, from the client area's top down by the header
				// height, gets this menu.
				if (!Utils.checkBoundries(area.y,cursorpos.y,area.y+tree.getHeaderHeight()))
					return;

				// Cancelling the event keeps the tree's own context menu from showing instead of
				// the heading menu.
				e.doit = false;
				menu.setLocation(e.x,e.y);
				menu.setVisible(true);
			}
		});
	}
	
	@Override
	public void setInput(Collection<HTTPTestCase> testcases)
	{
		super.setInput(testcases);
	}
	
	@Override
	public boolean canSelect(Object element)
	{
		// The constructor always builds a CustomTreeViewer, so this cast holds.
		return ((CustomTreeViewer)_viewer).canSelect(element);
	}

	private static final class CustomTreeViewer extends TreeViewerPatched
	{
		public CustomTreeViewer(Composite parent, int style)
		{
			super(parent, style);
		}

		@Override
		protected void setBusy(boolean busy)
		{
			// XOR is true only when the state really flips, so deferral calls on the parent pair
			// up: SWT counts nested setLayoutDeferred(true) calls and lays out again only once
			// each is matched by a false.
			boolean busy_changing = isBusy() ^ busy;
			super.setBusy(busy);
			if (busy_changing)
				getTree().getParent().setLayoutDeferred(busy);
		}
		
		/**
		 * Determines if the element can be selected, either because it is present in the tree or
		 * because it may appear once its parent is expanded.
		 */
		public boolean canSelect(Object element)
		{
			return (getSelectableState(element) != SelectabilityState.NO_MATCH);
		}

		enum SelectabilityState
		{
			/**
			 * Not in tree and no parent chain leads to an element that may still show it
			 */
			NO_MATCH,
			
			/**
			 * Element is present in the tree and has no populated children
			 */
			PRESENT_NO_CHILDREN,
			
			/**
			 * Element is present in the tree with populated children
			 */
			PRESENT_WITH_CHILDREN,
			
			/**
			 * Element is not present yet, but may show up once an ancestor is expanded
			 */
			PENDING_EXPANSION
		};

		private SelectabilityState getSelectableState(Object element)
		{
			Widget widget = internalGetWidgetToSelect(element);
			if (widget != null)
			{
				Item[] children = getChildren(widget);
				if (children == null || children.length <= 0)
					return SelectabilityState.PRESENT_NO_CHILDREN;

				// A first child with no data is the viewer's placeholder for a node not yet
				// expanded, so such a node counts as having no populated children.
				if (children[0].getData() == null)
					return SelectabilityState.PRESENT_NO_CHILDREN;
				
				return SelectabilityState.PRESENT_WITH_CHILDREN;
			}

			IContentProvider provider = getContentProvider();
			if (!(provider instanceof ITreeContentProvider))
			{
				Debug.log.out("AbstractTreeUrlViewer$CustomTreeViewer - unexpected content provider: "+Utils.lookupClass(provider));
				return SelectabilityState.NO_MATCH;
			}
			
			// Not in the tree, so the answer comes from the parent, found through the content
			// provider and checked recursively up to the root.
			Object parent = ((ITreeContentProvider)provider).getParent(element);
			if (parent == null)
				return SelectabilityState.NO_MATCH;  // not found and no parent
			SelectabilityState parentstate = getSelectableState(parent);
			switch (parentstate)
			{
				// The parent's children are already built, so an element missing from them will
				// not appear by expanding.
				case PRESENT_WITH_CHILDREN:
					return SelectabilityState.NO_MATCH;

				// The parent is shown but unexpanded, so expanding it may create the element's
				// item.
				case PRESENT_NO_CHILDREN:
					return SelectabilityState.PENDING_EXPANSION;
					
				// NO_MATCH and PENDING_EXPANSION pass down unchanged: if only the grandparent is
				// shown and unexpanded, the parent is pending and so is the element.
				default:
					return parentstate;
			}
		}
	}

	protected final TreeViewer				_viewer;
	private final Control					_control;
	private final List<ColumnConfig>		_column_configurations = new ArrayList<ColumnConfig>();
	private final List<TreeViewerColumn>	_columns = new ArrayList<TreeViewerColumn>();
	private ExpandAllHandler				_expand_all;
	private AbstractHandler					_collapse_all;
	private Boolean							_columns_moveable;
	private boolean							_heading_menu_set = false;
}
