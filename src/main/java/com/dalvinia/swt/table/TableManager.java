/*
 * Builds either an SWT Table or Tree with columns, a JFace viewer, label provider and inline cell
 * editor, and passes user actions on to a single TableManagerListener. createTable and createTree
 * follow the same path: create the widget with the caller's style OR'd with _base_style, hand
 * initial column sizes to a ColumnManager, pick a checkbox or plain viewer from the CHECK bit,
 * install providers, then wire a TableListener over the editable columns. Style changes must
 * happen before a widget is created or after it is disposed, because checkCompositeNotSet throws
 * while one is alive. Item operations such as add, remove, replace and setInput need the content
 * provider to be a TableManagerContentProvider, which createTable installs itself while createTree
 * uses the caller's provider. The settings key must be set before creation, since it is handed to
 * the ColumnManager at that point.
 */
package com.dalvinia.swt.table;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ColumnManager;
import com.dalvinia.swt.ColumnUser;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.TableListener;
import com.dalvinia.swt.TableUser;
import com.dalvinia.swt.TextData;

import java.util.ArrayList;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.internal.Workbench;

/**
 * Acts as the ColumnManager's column user, the TableListener's table user and a fallback
 * column-header listener, so most callbacks are forwarded directly to _listener.
 */
public class TableManager implements ColumnUser, TableUser, Listener, DisposeListener
{
	private ColumnManager _columnManager;
	private TableManagerListener _listener;
	private Composite _composite;
	private IContentProvider _contentProvider;
	private StructuredViewer _viewer;
	private TableListener _editListener;
	private ControlEditor _editor;

	/**
	 * Starts as VIRTUAL, so tables are lazy unless excludeBaseStyle(SWT.VIRTUAL) is called first;
	 * these bits are OR'd into every widget created here.
	 */
	private int _base_style = SWT.VIRTUAL;
	/**
	 * Folded into _base_style only by createTree; excludeBaseStyle clears bits here as well as in
	 * _base_style.
	 */
	private int _base_tree_style = SWT.MULTI;
	/**
	 * -1 means no column is selected; handleEvent sets it and columnDeselected resets it.
	 */
	private int _selectedColumn = -1;
	/**
	 * Set only by the five-argument createTable and kept for any later create call.
	 */
	private boolean _addKeyListener = false;
	/**
	 * Passed to TableListener only by createTable; trees never use it.
	 */
	private int[] _pulldownColumns;

	/**
	 * Static and read once, when the class loads.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("TableManager.progress");
	private String _settingsKey = null;

	/**
	 * Creates a manager that reports to the given listener.
	 * @param listener TableManager listener object
	 */
	public TableManager(TableManagerListener listener)
	{
		_listener = listener;
	}

	public void setPulldownColumns(int[] cols)
	{
		_pulldownColumns = cols;
	}

	public TableManagerContentProvider getTableContentProvider()
	{
		return (TableManagerContentProvider) _contentProvider;
	}

	/**
	 * The caller supplies the content provider, so setInput and the item operations throw unless
	 * it is a TableManagerContentProvider.
	 */
	public Tree createTree(Composite body, ColumnData[] colData, int style, boolean notifyColumnSelects, IContentProvider provider)
	{
		if (_debug_progress)
			Debug.log.out("TableManager.createTree() -");

		// Runs checkCompositeNotSet, so calling this while an earlier widget is alive throws
		// IllegalStateException; it also leaves MULTI in _base_style for any table created
		// afterwards.
		includeBaseStyle(_base_tree_style);

		Tree tree = new Tree(body, style | _base_style);
		tree.addDisposeListener(this);
		_composite = tree;
		tree.setToolTipText(""); //turn on tooltips
		int column_sizes[] = new int[colData.length];
		for (int i = 0; i < colData.length; i++)
			column_sizes[i] = colData[i].getInitialSize();
		_columnManager = new ColumnManager(this, colData.length, column_sizes, notifyColumnSelects);
		_columnManager.setSettingsGroup(_settingsKey);
		_columnManager.createColumns(tree, colData, body);

		// The viewer class is fixed here, so setCheckboxStyle(true) must be called before creation
		// to get a checkbox viewer.
		if (usingAsBaseStyle(SWT.CHECK))
			_viewer = new CheckboxTreeViewer(tree);
		else
			_viewer = new TreeViewer(tree);
		_contentProvider = provider;
		_viewer.setContentProvider(_contentProvider);

		TableManagerLabelProvider labelProvider = new TableManagerLabelProvider(this);
		_viewer.setLabelProvider(labelProvider);

		// Selection events go to the manager listener unchanged.
		tree.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				_listener.handleEvent(e);
			}
		});

		_composite.addListener(SWT.MouseDoubleClick, new Listener()
		{
			public void handleEvent(Event e)
			{
			}
		});

		TreeEditor editor = new TreeEditor(tree);
		_editor = editor;
		_editor.horizontalAlignment = SWT.LEFT;
		_editor.grabHorizontal = true;

		// Every column is a notify column: with 3 columns this is {0,1,2}.
		int selections[] = new int[colData.length];
		for (int i = 0; i < colData.length; i++)
			selections[i] = i;
		// Collects indices of editable columns; for example, if columns 1 and 3 are editable,
		// edits holds TextData for 1 and 3, each with that column's numeric flag.
		ArrayList list = new ArrayList();
		for (int i = 0; i < colData.length; i++)
			if (colData[i].getEditable())
				list.add(Integer.valueOf(i));
		TextData edits[] = new TextData[list.size()];
		for (int i = 0; i < list.size(); i++)
			edits[i] = new TextData(((Integer) list.get(i)).intValue(), colData[((Integer) list.get(i)).intValue()].isNumeric());
		_editListener = new TableListener(this, tree, editor, edits, selections);
		// The key listener is added only if an earlier five-argument createTable set the flag.
		if (_addKeyListener)
			_editListener.addKeyListener();
		return tree;
	}

	/**
	 * The field is replaced before the syncExec, so later item operations test the new provider.
	 * syncExec blocks the caller until the display thread has installed it on the viewer and
	 * refreshed.
	 */
	public void updateContentProvider(IContentProvider provider)
	{
		_contentProvider = provider;
		Workbench.getInstance().getDisplay().syncExec(new Runnable()
		{

			public void run()
			{
				_viewer.setContentProvider(_contentProvider);
				_viewer.refresh();
			}
		});
	}

	/**
	 * A disposed widget counts as not set, so styles may be changed again once the previous table
	 * or tree is gone.
	 */
	private void checkCompositeNotSet()
	{
		if ((_composite != null) && !_composite.isDisposed())
			throw new IllegalStateException("Composite currently active");
	}

	public int getBaseStyle()
	{
		return _base_style;
	}

	/**
	 * Adds bits only to _base_style, unlike exclude, which clears them from both style fields.
	 */
	public void includeBaseStyle(int include)
	{
		checkCompositeNotSet();
		_base_style |= include;
	}

	public void excludeBaseStyle(int exclude)
	{
		checkCompositeNotSet();
		_base_style &= ~exclude;
		_base_tree_style &= ~exclude;
	}

	/**
	 * True only when every bit of style is present; for VIRTUAL|CHECK, both bits must be set.
	 */
	public boolean usingAsBaseStyle(int style)
	{
		return ((_base_style & style) == style) ? true : false;
	}

	/**
	 * Unlike createTree, this does not add the tree base style and always installs its own
	 * TableManagerContentProvider.
	 */
	public Table createTable(Composite body, ColumnData[] colData, int style, boolean notifyColumnSelects)
	{
		if (_debug_progress)
			Debug.log.out("TableManager.createTable() -");

		Table table = new Table(body, style | _base_style);
		table.addDisposeListener(this);
		_composite = table;
		table.setToolTipText(""); //turn on tooltips
		table.setLinesVisible(true); //set up row lines
		table.setHeaderVisible(true);

		int column_sizes[] = new int[colData.length];
		for (int i = 0; i < colData.length; i++)
			column_sizes[i] = colData[i].getInitialSize();
		// The ColumnManager is created from colData lengths and initial sizes, then given the
		// settings group before the columns exist.
		_columnManager = new ColumnManager(this, colData.length, column_sizes, notifyColumnSelects);
		// must do this before creating columns...
		_columnManager.setSettingsGroup(_settingsKey);
		_columnManager.createColumns(table, colData, body);

		if (usingAsBaseStyle(SWT.CHECK))
			_viewer = new CheckboxTableViewer(table);
		else
			_viewer = new TableViewer(table);

		_contentProvider = new TableManagerContentProvider(this);
		IContentProvider viewer_provider = _contentProvider;
		// JFace treats a provider that implements ILazyContentProvider as lazy, so non-virtual
		// tables get a wrapper exposing only the structured methods; virtual tables get the
		// provider itself, so rows are filled through updateElement.
		if (!usingAsBaseStyle(SWT.VIRTUAL))
		{
			viewer_provider = new IStructuredContentProvider()
			{

				public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
				{
					getTableContentProvider().inputChanged(viewer, oldInput, newInput);
				}

				public void dispose()
				{
					getTableContentProvider().dispose();
				}

				public Object[] getElements(Object inputElement)
				{
					return getTableContentProvider().getElements(inputElement);
				}

			};
		}
		_viewer.setContentProvider(viewer_provider);

		TableManagerLabelProvider labelProvider = new TableManagerLabelProvider(this);
		_viewer.setLabelProvider(labelProvider);
		// Called only after both providers are on the viewer.
		_columnManager.contentChanged();

		_composite.addListener(SWT.Selection, new Listener()
		{

			public void handleEvent(Event e)
			{
				_listener.handleEvent(e);
			}

		});

		_composite.addListener(SWT.MouseDoubleClick, new Listener()
		{
			public void handleEvent(Event e)
			{
			}
		});

		TableEditor editor = new TableEditor((Table) _composite);
		_editor = editor;
		_editor.horizontalAlignment = SWT.LEFT;
		_editor.grabHorizontal = true;

		// Notify columns are 0..n-1, and edits holds the editable column indices with their
		// numeric flags, the same as in createTree.
		int selections[] = new int[colData.length];
		for (int i = 0; i < colData.length; i++)
			selections[i] = i;
		ArrayList list = new ArrayList();
		for (int i = 0; i < colData.length; i++)
			if (colData[i].getEditable())
				list.add(Integer.valueOf(i));
		TextData edits[] = new TextData[list.size()];
		for (int i = 0; i < list.size(); i++)
			edits[i] = new TextData(((Integer) list.get(i)).intValue(), colData[((Integer) list.get(i)).intValue()].isNumeric());
		// Pulldown columns are used only if setPulldownColumns was called before this.
		if (_pulldownColumns != null)
		{
			_editListener = new TableListener(this, table, editor, edits, selections, _pulldownColumns);
		}
		else
		{
			_editListener = new TableListener(this, table, editor, edits, selections);
		}
		if (_addKeyListener)
			_editListener.addKeyListener();
		return table;
	}

	/**
	 * Stores the flag and delegates; the flag stays set for later creates.
	 */
	public Table createTable(Composite body, ColumnData[] colData, int style, boolean notifyColumnSelects, boolean addKeyListener)
	{
		_addKeyListener = addKeyListener;
		return createTable(body, colData, style, notifyColumnSelects);
	}

	/**
	 * When the manager listener gives no listener for a column, this manager's own handleEvent is
	 * used, which records the selected column.
	 */
	public Listener getColumnListener(int index)
	{
		Listener listener = _listener.getColumnListener(index);
		if (listener == null)
			return this;
		return listener;
	}

	public String getSettingsKey()
	{
		return _settingsKey;
	}

	public boolean validToSave()
	{
		return _listener.validToSave();
	}

	public String findTooltip(Object item, int columnIndex)
	{
		return _listener.getTooltip(item, columnIndex);
	}

	public TableManagerListener getListener()
	{
		return _listener;
	}

	public void updateItem(Object item)
	{
		_viewer.update(item, null);
	}

	/**
	 * Only tables scroll; for a tree this does nothing. An empty table returns early because no
	 * last item exists to show.
	 */
	public void scrollToBottom()
	{
		if (_composite instanceof Table)
		{
			Table table = (Table) _composite;
			if (table.getItemCount() == 0)
				return;
			table.showItem(table.getItem(table.getItemCount() - 1));
		}
	}

	public ColumnManager getColumnManager()
	{
		return _columnManager;
	}

	public void columnSelected(TableListener listener, int column, TableItem item)
	{
		_listener.columnSelected(column);
	}

	/**
	 * Turns the row index into the item's data; for a Tree, getItem(row) only reaches top-level
	 * items.
	 */
	public void columnModified(TableListener listener, String newText, int row, int column)
	{
		Object item = null;
		if (_composite instanceof Table)
			item = ((Table) _composite).getItem(row).getData();
		else if (_composite instanceof Tree)
			item = ((Tree) _composite).getItem(row).getData();
		_listener.textModified(item, row, column, newText);
	}

	public void redrawSizedComponent()
	{
		_columnManager.redrawSizedComponent();
	}

	/**
	 * Tables only; trees throw. In virtual mode the row count is set before the provider gets the
	 * elements, so the lazy table has rows to fill.
	 */
	public void setInput(Object[] elements)
	{
		if (_debug_progress)
			Debug.log.out("TableManager.setInput() -");
		if (_composite instanceof Table)
		{
			if (usingAsBaseStyle(SWT.VIRTUAL))
			{
				((Table) _composite).setItemCount(elements.length);
			}
			((TableManagerContentProvider) _contentProvider).setInput(elements);
		}
		else
			throw new UnsupportedOperationException("Not supported on this type of viewer");
	}

	public StructuredViewer getViewer()
	{
		return _viewer;
	}

	/**
	 * With auto_edit, the edit listener starts editing the new item at once; the one-argument
	 * overload passes true.
	 */
	public void addItem(Object item, boolean auto_edit)
	{
		if (_contentProvider instanceof TableManagerContentProvider)
		{
			((TableManagerContentProvider) _contentProvider).addItem(item);
			if (auto_edit)
				_editListener.editItem(item);
		}
		else
			throw new UnsupportedOperationException("Not supported on this type of viewer");
	}

	public void addItem(Object item)
	{
		addItem(item, true);
	}

	public void changeColumnTitle(int columnIndex, String newTitle)
	{
		_columnManager.setColumnTitle(columnIndex, newTitle);
	}

	public void removeItem(Object item)
	{
		if (_contentProvider instanceof TableManagerContentProvider)
			((TableManagerContentProvider) _contentProvider).removeItem(item);
		else
			throw new UnsupportedOperationException("Not supported on this type of viewer");
	}

	public void removeItems(Object[] items)
	{
		if (_contentProvider instanceof TableManagerContentProvider)
			((TableManagerContentProvider) _contentProvider).removeItems(items);
		else
			throw new UnsupportedOperationException("Not supported on this type of viewer");
	}

	public void replaceItem(Object olditem, Object curitem)
	{
		if (_contentProvider instanceof TableManagerContentProvider)
			((TableManagerContentProvider) _contentProvider).replaceItem(olditem, curitem);
		else
			throw new UnsupportedOperationException("Not supported on this type of viewer");
	}

	public Object getEmptyRowItem()
	{
		return _listener.getEmptyRowItem();
	}

	/**
	 * After the column is added, a table is refreshed and _composite is re-read from the viewer,
	 * then the edit listener is rebuilt to cover the new column.
	 */
	public void addTableColumn(ColumnData cd)
	{
		_columnManager.addTableColumn(cd);

		_columnManager.redrawSizedComponent();
		if (_composite instanceof Table)
		{
			((TableManagerContentProvider) _contentProvider).update();
			_composite = ((TableManagerContentProvider) _contentProvider).getViewer().getTable();
		}
		else if (_composite instanceof Tree)
		{
			// edit listeners are not rebuilt for trees
			return;
		}

		// The count already includes the new column, so its index is numCols - 1; with 4 columns
		// after adding, a new editable column gets TextData at index 3.
		int numCols = _columnManager.getNumberColumns();
		TextData editCols[] = _editListener.getEditColumnData();
		TextData newEditCols[];
		int notifyCols[] = _editListener.getNotifyColumns();
		int newNotifyCols[];

		if (cd.getEditable())
		{
			newEditCols = new TextData[editCols.length + 1];
			System.arraycopy(editCols, 0, newEditCols, 0, editCols.length);
			newEditCols[newEditCols.length - 1] = new TextData(numCols - 1, cd.isNumeric());
		}
		else
			newEditCols = editCols;

		// Notify columns become 0..old length-1 plus the new index; old {0,1,2} with 4 columns
		// gives {0,1,2,3}.
		newNotifyCols = new int[notifyCols.length + 1];
		for (int i = 0; i < notifyCols.length; i++)
			newNotifyCols[i] = i;
		newNotifyCols[newNotifyCols.length - 1] = numCols - 1;

		// The old listener is disposed before a new one attaches to the same editor.
		_editListener.dispose();
		_editListener = new TableListener(this, _composite, _editor, newEditCols, newNotifyCols);
	}

	/**
	 * Drops the edit entry for the removed column and shifts entries to its right down by one:
	 * removing column 1 from edits {0,2,3} gives {0,1,2}.
	 */
	public void removeTableColumn(int columnIndex)
	{
		_columnManager.removeTableColumn(columnIndex);
		int numCols = _columnManager.getNumberColumns();
		TextData editCols[] = _editListener.getEditColumnData();
		ArrayList list = new ArrayList();

		int newNotifyCols[];
		// Notify columns are rebuilt as 0..numCols-1 over the remaining columns.
		newNotifyCols = new int[numCols];
		for (int i = 0; i < numCols; i++)
			newNotifyCols[i] = i;

		for (int i = 0; i < editCols.length; i++)
			if (editCols[i].getColumnIndex() == columnIndex)
				continue;
			else
				list.add(editCols[i]);

		TextData edits[] = new TextData[list.size()];
		for (int i = 0; i < edits.length; i++)
			edits[i] = new TextData(((TextData) list.get(i)).getColumnIndex() - ((((TextData) list.get(i)).getColumnIndex() > columnIndex) ? 1 : 0), ((TextData) list.get(i)).isNumeric());

		_editListener.dispose();
		_editListener = new TableListener(this, _composite, _editor, edits, newNotifyCols);
		// Resizes and refreshes only after the listener has been rebuilt; the refresh assumes the
		// table's own content provider.
		_columnManager.redrawSizedComponent();
		((TableManagerContentProvider) _contentProvider).update();
	}

	/**
	 * Subject to the same rule as include/exclude: no widget may be alive.
	 */
	public void setCheckboxStyle(boolean checkbox)
	{
		if (checkbox)
			includeBaseStyle(SWT.CHECK);
		else
			excludeBaseStyle(SWT.CHECK);
	}

	public int getSelectedColumn()
	{
		return _selectedColumn;
	}

	/**
	 * Used as the column-header listener when the manager listener supplies none: maps the event
	 * widget to its column index, marks that column in the ColumnManager and reports it.
	 */
	public void handleEvent(Event event)
	{
		_selectedColumn = _columnManager.getColumn(event.widget);
		_columnManager.setColumnSelected(_selectedColumn);
		_listener.columnSelected(_selectedColumn);
	}

	public void columnDeselected()
	{
		_selectedColumn = -1;
		_listener.columnSelected(_selectedColumn);
	}

	public void keyPressed(KeyEvent e, int row, int column, String text)
	{
		_listener.keyPressed(e, row, column, text);
	}

	public void keyReleased(KeyEvent e, int row, int column, String text)
	{
		_listener.keyReleased(e, row, column, text);
	}

	public void columnSelected(TableListener listener, int column, TreeItem item)
	{
		_listener.columnSelected(column);
	}

	public boolean isEditable(Object item, int columnIndex)
	{
		return _listener.isEditable(item, columnIndex);
	}

	public void columnModified(TableListener listener, String text, Object item, int column)
	{
		_listener.columnModified(text, item, column);
	}

	public void editStarted()
	{
		if (_debug_progress)
			Debug.log.out("TableManager.editStarted()");
		_listener.editStarted();
	}

	public void editCompleted()
	{
		if (_debug_progress)
			Debug.log.out("TableManager.editCompleted");
		_listener.editCompleted();
	}

	public ComboData getComboItems(int column, int row)
	{
		return _listener.getComboItems(column, row);
	}

	public void setSettingsKey(String key)
	{
		_settingsKey = key;
	}


	/**
	 * The ColumnManager is disposed together with the table or tree it serves.
	 */
	public void widgetDisposed(DisposeEvent e)
	{
		_columnManager.dispose();
	}


	public void resetEditListener()
	{
		_editListener.reset();
	}
}
