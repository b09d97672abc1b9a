package com.dalvinia.swt;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.util.StringUtils;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;

/**
 * This class manages table and tree columns so that they take up roughly the same width as the table/tree
 * width and so that the columns marked to fill remaining space expand to the edge of the component.
 */
public class ColumnManager {
	public static boolean _debug_progress = DebugProperties.getDebugState("ColumnManager.progress"); //$NON-NLS-1$
	public static boolean _debug_size = DebugProperties.getDebugState("ColumnManager.size"); //$NON-NLS-1$

	private ColumnUser _prov; 
	private IDialogSettings _settings;
	private int[] _initial_column_sizes;
	private org.eclipse.swt.widgets.Composite _parent;	
	private org.eclipse.swt.widgets.Composite _body;
	private Object[] _columns;
	private boolean _resizing;
	/**
	 * Used as padding in each column's width estimate and twice in the available width, once per
	 * side.
	 */
	private int inset = 5; // Insets for column widths to determine when to start the next column
	
	private ColumnData[] _colData;
	// Icon to load so we can get the size for the goal fail to determine the column widths
	private Image fail = WPImageCache.getInstance().getImage("goalfail.gif"); //$NON-NLS-1$
	private TooltipController _tooltipController;
	private int[] _current_column_sizes;
	private int NUMBER_COLS;
	
	// Holds the column index for the column that the user
	// sorted by most recently.  -1 means the user has not sorted by
	// column yet.
	private int _selectedColumn = -1;
	
	// When this flag is set to true, we add listeners for the table
	// columns so we can be notified when they are selected.
	private boolean _notifySelections = false;
	
	private class CompositeResizeListener extends ControlAdapter {
		private org.eclipse.swt.widgets.Composite _body;
		private ColumnManager _mgr;

		CompositeResizeListener(org.eclipse.swt.widgets.Composite body, ColumnManager mgr) {
			_body = body;
			_mgr = mgr;
		}
		
		/**
		 * Auto-sizing runs only while no sizes are saved. Once sizes exist in the settings group,
		 * a parent resize leaves the user's column widths alone.
		 */
		public void controlResized(ControlEvent e) {
			if (e.getSource() == _body && !_body.isDisposed() &&
				(_mgr.getColumnSizes() == null ||
				 _mgr.getColumnSizes().length == 0)) {
				_mgr.redrawSizedComponent();
			}
		}		
	}
	
	public ColumnManager(ColumnUser prov, int numColumns, String settingsGroup) {	
		_prov = prov;
		// Sizes are read from and saved to this settings group under the provider's settings key.
		_settings = WpiCore.getDefault().getSettings(settingsGroup);
		NUMBER_COLS = numColumns;
		_resizing = false;
		_colData = new ColumnData[NUMBER_COLS];
	}
	
	public ColumnManager(ColumnUser prov, int numColumns, int[] column_sizes) {
		// Without a settings group, getColumnSizes returns these fixed sizes and resizeOccurred
		// has no settings to write to.
		this(prov, numColumns, column_sizes, false);
	}

	public ColumnManager(ColumnUser prov, int numColumns, int[] column_sizes, boolean notifyColumnSelect) {
		_prov = prov; 
		NUMBER_COLS = numColumns;
		_notifySelections = notifyColumnSelect;
		_initial_column_sizes = column_sizes;
		_resizing = false;
		_colData = new ColumnData[NUMBER_COLS];
	}
	
	
	public void setSettingsGroup(String group) {
		_settings = WpiCore.getDefault().getSettings(group);
	}

	
	public void dispose() {
		if (_columns != null) {
			for (int i = 0; i < _columns.length; i++) {
				if (_columns[i] instanceof TableColumn) {
					TableColumn tc = (TableColumn)_columns[i];
					if (!tc.isDisposed()) {
							// Column data holds the Selection listener added in setSortListener or
							// createColumns.
							Listener listener = (Listener)tc.getData();
							if (listener != null) {
								tc.removeListener(SWT.Selection,listener);
							}
					}
				} else if (_columns[i] instanceof TreeColumn) {
					TreeColumn tc = (TreeColumn)_columns[i];
					if (!tc.isDisposed()) {
						tc.getData();
					}
				}
			}
		}
		_tooltipController = null;
		_columns = null;
		_colData = null;
		_initial_column_sizes = null;
		_prov = null;
		_settings = null;
	}
	
	
	/**
	 * Creates a TreeColumn with given column data.
	 * @param parent Tree the TreeColumn will be added to.
	 * @param cd ColumnData object that gives the properties of the TreeColumn to be created.
	 * @return created TreeColumn
	 */
	private TreeColumn createTreeColumn(Tree parent, ColumnData cd, int idx) {
		TreeColumn tc;
		
		tc = new TreeColumn(parent, SWT.LEFT);
		tc.setText(cd.getTitle());
		tc.setResizable(true);
		
		// setWidth can only be done after when all columns are created
		int[] cols = this.getColumnSizes();
		// Saved sizes apply only when their count matches the column data. Otherwise the column
		// starts at its minimum width.
		if (cols.length > 0 && _colData.length == cols.length) {
			tc.setWidth(cols[idx]);
		} else {
			tc.setWidth(cd.getMinWidth()); // set to min width
		}

		if (cd.isSortable()) {
			this.setSortListener(idx, tc);
		}
		
		tc.addControlListener(_column_resize_listener);
		
		if (_debug_progress) Debug.log.out("ColumnManager.createTreeColumn() - created column " + cd.getTitle() + //$NON-NLS-1$
				" at index " + idx); //$NON-NLS-1$
		
		return tc;
	}
	
	/**
	 * Creates all tree or table columns with default properties and sorting.
	 * @param parent Tree or Table that will get the new columns
	 * @param colData array of ColumnData describing the properties of each SWT column.
	 * @param body composite the tree/table will be in so we can dynamically set column widths
	 * @return array of the columns that were created.
	 */
	public Object[] createColumns(org.eclipse.swt.widgets.Composite parent, ColumnData[] colData, org.eclipse.swt.widgets.Composite body) {
		_body = body;
		_parent = parent;
		_parent.setToolTipText(""); //$NON-NLS-1$
		_colData = colData;
		
		_columns = new Object[NUMBER_COLS];
		
		for (int i = 0; i < _columns.length; i++) {
			if (parent instanceof Tree) {
				_columns[i] = createTreeColumn((Tree)parent, colData[i], i);
			} else if (parent instanceof Table) {
				_columns[i] = createTableColumn((Table)parent, colData[i], i);
			}
		}
		
		// Listens on the body's parent, and the listener checks its source against that same
		// parent.
		_body.getParent().addControlListener(new CompositeResizeListener(_body.getParent(), this));
		
		int imgWidth;
		
		try {
			imgWidth = fail.getBounds().width;
		} catch (Exception e) {
			// 20 px is used if the icon bounds can't be read.
			imgWidth = 20;
		}
		
		// Initialize column widths
		GC gc = new GC(parent);
		gc.setFont(parent.getFont());
		FontMetrics fm = gc.getFontMetrics();
		// Average glyph width is padded by 20% and truncated to int. For example, 7 px becomes 8
		// (8.4 truncated), so a 10-character column with a 16 px icon gets 8*10 + 16 + 5 = 101 px.
		int charSize = (int) (((double)fm.getAverageCharWidth()) * 1.2);
		gc.dispose();
		
		for (int i = 0; i < NUMBER_COLS; i++) {
			_colData[i].setLength(charSize * _colData[i].getNumChars() + imgWidth + inset);
			
			if (_parent instanceof Tree) {
				 ((TreeColumn)_columns[i]).setAlignment(_colData[i].getAlignment());
			} else if (_parent instanceof Table) {
				((TableColumn)_columns[i]).setAlignment(_colData[i].getAlignment());
			}
		}
		_tooltipController = new TooltipController(parent, _prov, NUMBER_COLS);
		
		if (_notifySelections &&
			_parent instanceof Table &&
			_prov instanceof TableManager) {
			// The TableManager is stored as column data. This replaces any sort listener stored by
			// setSortListener, and dispose removes whichever listener is stored there at that
			// time.
			for (int i = 0; i < NUMBER_COLS; ++i) {
				((TableColumn)_columns[i]).addListener(SWT.Selection, (TableManager)_prov);
				((TableColumn)_columns[i]).setData(_prov);
			}
		}
		if (_notifySelections &&
				_parent instanceof Tree &&
				_prov instanceof TableManager) {
				for (int i = 0; i < NUMBER_COLS; ++i) {
					((TreeColumn)_columns[i]).addListener(SWT.Selection, (TableManager)_prov);
					((TreeColumn)_columns[i]).setData(_prov);
				}
			}
		return _columns;
	}
	
	/**
	 * Creates a TableColumn with given column data.
	 * @param parent Table the column will be added to.
	 * @param cd ColumnData object that gives the properties of the column to be created.
	 * @return created TableColumn
	 */
	public TableColumn createTableColumn(Table parent, ColumnData cd, int idx) {
		TableColumn tc;
		
		tc = new TableColumn(parent, SWT.LEFT);
		String title = ""; //$NON-NLS-1$
		if (cd.getTitle() != null) {
			title = cd.getTitle();
			tc.setText(title);
		}

		if (cd.getDescription() != null) {
			tc.setToolTipText(cd.getDescription());
		} else {
			tc.setToolTipText(title);
		}
			
		tc.setResizable(true);
			
		// setWidth can only be done after when all columns are created
		int[] cols = this.getColumnSizes();
		// A negative saved width also falls back to the minimum.
		if (cols.length > 0 && _colData.length == cols.length && cols[idx] >= 0) {
			tc.setWidth(cols[idx]);
		} else {
			tc.setWidth(cd.getMinWidth()); // set to min width
		}

		if (cd.isSortable()) {
			this.setSortListener(idx, tc);
		}
			
		tc.addControlListener(_column_resize_listener);
			
		if (_debug_progress) Debug.log.out("ColumnManager.createTableColumn() - created column " + title + //$NON-NLS-1$
				" at index " + idx); //$NON-NLS-1$
		
		return tc;
	}
	
	private void setSortListener(int index,  Widget widget) {
		Listener listener;
		// Setup select sort listener to sort rows when the column header
		// is selected.  This listener needs to be specific to the column index
		// since it uses that information to sort
		
		listener = _prov.getColumnListener(index);
		if (listener != null) {
			widget.addListener(SWT.Selection, listener);
			// Stored as the column's data so dispose can find and remove it.
			widget.setData(listener);
		}
	}
	
	/**
	 * Hides columns that are not needed.
	 * @param columnsToHide Columns to hide
	 */
	public void hideColumns(int[] columnsToHide) {
		// Keeps the zero widths set below from being saved as the user's sizes through
		// resizeOccurred.
		_resizing = true;
		synchronized (_colData) {
			// No need to update the current column sizes, but we do need to update the _colData array for the show/hide flags
			for (int i = 0; i < columnsToHide.length; i++) {
				if (_columns[columnsToHide[i]] instanceof TreeColumn) {
					TreeColumn tc = (TreeColumn)_columns[columnsToHide[i]];
					// Width 0 plus non-resizable keeps a hidden column from being dragged open.
					tc.setWidth(0);
					tc.setResizable(false);
					_colData[columnsToHide[i]].setHidden(true);
				} else if (_columns[columnsToHide[i]] instanceof TableColumn) {
					TableColumn tc = (TableColumn)_columns[columnsToHide[i]];
					tc.setWidth(0);
					tc.setResizable(false);
					_colData[columnsToHide[i]].setHidden(true);
				}
				
				if (_debug_progress) Debug.log.out("ColumnManager.hideColumns() - column hidden " + columnsToHide[i]); //$NON-NLS-1$
			}			
			
			// Widths are then either restored from saved sizes or recomputed from content.
			this.contentChanged();
		}
		// We need to do something to make the refresh happen (e.g., another column resize)
		_parent.redraw();
		_resizing = false;
	}
	
	/**
	 * Shows columns that are not visible.
	 * @param columnsToShow Columns to show
	 */
	public void showColumns(int[] columnsToShow) {
		if (_colData == null) return;
		
		synchronized (_colData) {
			// No need to update the current column sizes, but we do need to update the _colData array for the show/hide flags
			for (int i = 0; i < columnsToShow.length; i++) {
				if (_columns[columnsToShow[i]] instanceof TreeColumn) {
					TreeColumn tc = (TreeColumn)_columns[columnsToShow[i]];
					// No width is set here. contentChanged below decides the width from saved
					// sizes or a fresh layout.
					tc.setResizable(true);
					_colData[columnsToShow[i]].setHidden(false);
				} else if (_columns[columnsToShow[i]] instanceof TableColumn) {
					TableColumn tc = (TableColumn)_columns[columnsToShow[i]];
					tc.setResizable(true);
					_colData[columnsToShow[i]].setHidden(false);
				}
				
				if (_debug_progress) Debug.log.out("ColumnManager.showColumns() - column shown " + columnsToShow[i]); //$NON-NLS-1$
			}
			
			this.contentChanged();
		}
		// We need to do something to make the refresh happen (e.g., another column resize)
		_parent.redraw();
	}
	
	/**
	 * Returns the size of the columns based on stored values in the settings file.  If column sizes have never
	 * been recorded, this method returns an empty array.  Without a settings group, the initial column sizes
	 * are returned.
	 * @return int[] containing the size of each column.
	 */
	public int[] getColumnSizes() {
		if (_settings != null) {
			synchronized (_settings) {
				// An empty array means nothing is saved for this key, which callers treat as
				// "auto-size". With no settings group, the initial sizes are returned, which may
				// be null.
				String colSizes = _settings.get(_prov.getSettingsKey());
				if (colSizes == null) {
					if (_debug_progress) Debug.log.out("ColumnManager.getColumnSizes() - " + _prov.getSettingsKey() +  //$NON-NLS-1$
						" no saved column sizes"); //$NON-NLS-1$
					return new int[0];
				}
				return StringUtils.decodeIntegerArray(colSizes);
			}
		} else {
			return _initial_column_sizes;
		}
	}
	/**
	 * Restores the columns to their recorded sizes.
	 */
	public void restoreColumnSizes() {
		_resizing = true;
		int[] sizes = this.getColumnSizes();
		
		// Saved entries beyond the current column count are ignored. Hidden columns are forced
		// back to 0 and non-resizable whatever was saved.
		for (int i = 0; i < sizes.length; i++) {
			if (i < _colData.length) {
				if (!_colData[i].isHidden()) {
					if (_columns[i] instanceof TreeColumn)
						((TreeColumn)_columns[i]).setWidth(sizes[i]);
					else if (_columns[i] instanceof TableColumn)
						((TableColumn)_columns[i]).setWidth(sizes[i]);
				} else { // if hidden reset to 0 width
					if (_columns[i] instanceof TreeColumn) {
						((TreeColumn)_columns[i]).setWidth(0);
						((TreeColumn)_columns[i]).setResizable(false);
					} else if (_columns[i] instanceof TableColumn) {
						((TableColumn)_columns[i]).setWidth(0);
						((TableColumn)_columns[i]).setResizable(false);
					}
				}
			}
		}

		_parent.redraw();
		_resizing = false;
	}

	
	/**
	 * Raises the recorded character count of the given column to len if it is larger.
	 * @param col column index
	 * @param len number of characters
	 */
	public void addColSize(int col, int len) {
		// The character count only ever grows.
		if (_colData[col].getNumChars() < len) {
			if (_debug_size) Debug.log.out("ColumnManager.addColSize() - column " + col + " set to " + len); //$NON-NLS-1$ //$NON-NLS-2$
			_colData[col].setNumChars(len);
		}
	}
	
	public void updateMinWidth(int col, int len) { 
		this.addColSize(col, len);
		// Initialize column widths
		GC gc = new GC(_parent);
		gc.setFont(_parent.getFont());
		FontMetrics fm = gc.getFontMetrics();
		int charSize = (int) (((double)fm.getAverageCharWidth()) * 1.2);
		gc.dispose();
		
		// A fixed 20 px stands in for the icon width here, unlike createColumns. With charSize 8
		// and len 12 the minimum becomes 96 + 20 + 5 = 121, and it only ever grows.
		int newSize = charSize * len + 20 + inset;
		if (_colData[col].getMinWidth() < newSize) {
			if (_debug_size) Debug.log.out("ColumnManager.updateMinWidth() - column " + col + " min set to " + newSize); //$NON-NLS-1$ //$NON-NLS-2$
			_colData[col].setMinWidth(newSize);
		}
	}
	
	public int getNumChars(int col) {
		return _colData[col].getNumChars();
	}
	
	public void setComposite(org.eclipse.swt.widgets.Composite body) {
		_body = body;
	}
	
	/**
	 * Builds the string used to restore column sizes, formatted as
	 * <COLUMN1 SIZE>:<COLUMN2 SIZE> etc ...
	 * @return String with column restore information.
	 */
	public String buildColumnRestoreInfo() {
		int[] colsizes = updateCurrentColumnSizes();
		return StringUtils.encodeIntegerArray(colsizes);
	}
	
	/**
	 * Records the current width of each column.
	 * @return the current column sizes
	 */
	public int[] updateCurrentColumnSizes() {
		_current_column_sizes = new int[NUMBER_COLS];
		for (int i = 0; i < NUMBER_COLS; i++) {
			// Hidden columns record their minimum width instead of their 0 px widget width, so the
			// saved string never stores 0 for them.
			if (_colData[i].isHidden()) {
				_current_column_sizes[i] = _colData[i].getMinWidth(); // used the last know width if hidden
			} else {
				if (_parent instanceof Tree) {
					_current_column_sizes[i] = ((TreeColumn)_columns[i]).getWidth();
				} else if (_parent instanceof Table) {
					_current_column_sizes[i] = ((TableColumn)_columns[i]).getWidth();
				}
			}
			
			if (_debug_progress)
				Debug.log.out("ColumnManager.updateCurrentColumnSizes() - column " + i + " width: " +  _current_column_sizes[i]);						 //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return _current_column_sizes;
	}
	
	// Using getCurrentColumnSizes prevents too much switching of table column sizes.

	public int[] getCurrentColumnSizes() {
		// Returns the last recorded sizes when present, so repeated calls don't re-read the
		// widgets.
		if (_current_column_sizes != null) {
			return _current_column_sizes;
		} else if (_initial_column_sizes != null) {
			return _initial_column_sizes;
		} else{
			return updateCurrentColumnSizes();
		}
	}
	/**
	 * Called when some resize event occurs that should cause column sizes to be recomputed.
	 * This method saves the column sizes to the setting group so they can be restored
	 * when the results are restored to the current state.
	 */
	public void resizeOccurred() {
		// Column resizes made by this class are not saved.
		if (_resizing) return;
		// Before saving determine if the current state is considered valid.  Sometimes the component goes away
		// and resizing happens to all columns to 0 width.  
		if (_settings != null && _prov.validToSave()) {
			_settings.put(_prov.getSettingsKey(), this.buildColumnRestoreInfo());
		} else {
			updateCurrentColumnSizes();
		}
	}

	/**
	 * This method should be called after a view has been added to the desktop and the .setVisible method has been
	 * called so we can determine the correct width and height to use.
	 * This method recalculates the width for each column taking into account column resizing
	 */
	public void redrawSizedComponent() {
		if (_debug_progress) Debug.log.out("ColumnManager.redrawSizedComponent() -"); //$NON-NLS-1$
		if (_colData == null) return;
		synchronized (_colData) {
			// We don't want to resize if we are already resizing since the sizer may flash the
			// screen as it bounces between two different sizes to fit the data.
			_resizing = true;
			
			// Redraw stays off until all widths are final. It is re-enabled after both branches.
			_body.setRedraw(false);
			org.eclipse.swt.widgets.Composite comp;
			
			int width = 0;
			comp = _body.getParent();
		
			// Only the first ancestor with a non-zero width counts, minus an inset on each side.
			// The loop keeps walking to the root just to log each ancestor.
			while (comp != null) {
				if (width == 0 && comp.getSize().x != 0) {
					width = comp.getSize().x - inset - inset;
				}
				if (_debug_size) Debug.log.out("width: " + width + " composite: " + comp.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				
				comp = comp.getParent();
			}		
			
			// Occasionally an event occurs with widths that are zero
			if (width == 0) {
				// Falls back to 500 px when every ancestor reports zero width.
				width = 500;
			}
			if (_debug_size)
				Debug.log.out("ColumnManager.redrawSizedComponent() - table width: " + width);						 //$NON-NLS-1$
			
			GC gc = new GC(_parent);
			gc.setFont(_parent.getFont());
			FontMetrics fm = gc.getFontMetrics();
			int charSize = (int) (((double)fm.getAverageCharWidth()) * 1.2);
			gc.dispose();
			
			// Initialize column widths
			int imgWidth = fail.getBounds().width;
			
			int[] newSizes = new int[NUMBER_COLS];
			for (int i = 0; i < NUMBER_COLS; i++) {
				newSizes[i] = charSize * getNumChars(i) + imgWidth + inset;
			}
			// Code below prevents columns from being too small
			
			int[] maxSizes = new int[NUMBER_COLS];
			for (int i = 0; i < NUMBER_COLS; i++) {
				// Each column's target is the larger of its content estimate and its minimum
				// width.
				maxSizes[i] = newSizes[i] > _colData[i].getMinWidth() ? newSizes[i] : _colData[i].getMinWidth();
			}

			// First find max size of all columns if they all got their max size.  If there is space
			// left over then add to the fill columns
			
			int max_size = 0;
			int numHidden = 0;
			
			for (int i = 0; i < NUMBER_COLS; i++) {
				if (!_colData[i].isHidden()) {
					max_size += maxSizes[i];
					
					setWidth(i, maxSizes[i]);
				} else {
					numHidden++;
				}
			}
			
			int lineWidth = 0;
			if (_parent instanceof Tree) {
				lineWidth = ((Tree)_parent).getGridLineWidth();
			} else if (_parent instanceof Table) {
				lineWidth = ((Table)_parent).getGridLineWidth();
			}
			
			// Grid lines sit between visible columns only. For example, 4 visible columns with 1
			// px lines add 3 px.
			max_size+= (lineWidth * (NUMBER_COLS - numHidden - 1));
			
			int numVarCols = 0; // tells all columns that can me expanded
			for (int i = 0; i < NUMBER_COLS; i++) {
				if (_colData[i].shouldFillRemainingSpace() && !_colData[i].isHidden()) {
					numVarCols++;
				}
			}
					
			int remainder = width - max_size;
			if (remainder >= 0) {

				if (_debug_size) Debug.log.out("ColumnManager.redrawSizedComponent() - max size all columns "); //$NON-NLS-1$

				if (numVarCols > 0) {
					// Integer division drops any leftover pixels. For example, 101 px over 2 fill
					// columns gives each 50 and leaves 1 px unused.
					int space = remainder / numVarCols;
					if (_debug_size) Debug.log.out("   - adding extra space to var cols: " + space); //$NON-NLS-1$
					divideVariableSpace(space, maxSizes);				
				}
			} else {
				// Column overflow.  See if min sizes of columns work
				int min_size = 0;
				for (int i = 0; i < NUMBER_COLS; i++) {
					if (!_colData[i].isHidden()) {
						// On overflow, show-max and fill columns keep their full target and every
						// other visible column shrinks to its minimum.
						if (_colData[i].isShowMax()) {
							min_size += maxSizes[i];
							setWidth(i, maxSizes[i]);				
						} else if (_colData[i].shouldFillRemainingSpace()) {
							min_size += maxSizes[i];
							setWidth(i, maxSizes[i]);
						} else {
							min_size += _colData[i].getMinWidth();
							setWidth(i, _colData[i].getMinWidth());		
						}
					}
				}
				
				// Now see if we have any space left
					
				remainder = width - (min_size + (lineWidth * (NUMBER_COLS - numHidden - 1)));
				if (remainder >= 0) {
					if (_debug_size) Debug.log.out("ColumnManager.redrawSizedComponent() - min var columns "); //$NON-NLS-1$

					if (numVarCols > 0) {
						int space = remainder / numVarCols;
						if (_debug_size) Debug.log.out("   - adding extra space to var cols: " + space); //$NON-NLS-1$
						// Extra space is added to the widths just applied in this branch, read
						// back from the widgets rather than taken from maxSizes.
						divideVariableSpace(space, updateCurrentColumnSizes());
					}
				}
			}
			_body.setRedraw(true);
			_resizing = false;
		}
	}

	/**
	 * Each visible fill column gets its base width from maxSizes plus the same share of space.
	 */
	private void divideVariableSpace(int space, int[] maxSizes) {
		for (int i = 0; i < NUMBER_COLS; i++) {
			if (_colData[i].shouldFillRemainingSpace() && !_colData[i].isHidden()) {
				setWidth(i, maxSizes[i] + space);
			}
		}
	}

	
	/**
	 * Every width set here also makes the column resizable again.
	 */
	private void setWidth(int idx, int width) {
		if (_parent instanceof Tree) {			
			((TreeColumn)_columns[idx]).setWidth(width);
			((TreeColumn)_columns[idx]).setResizable(true);
			if (_debug_size) Debug.log.out("ColumnManager.setWidth() - column: " + idx + " width: " + width); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (_parent instanceof Table) {
			((TableColumn)_columns[idx]).setWidth(width);
			((TableColumn)_columns[idx]).setResizable(true);
			if (_debug_size) Debug.log.out("ColumnManager.setWidth() - column: " + idx + " width: " + width); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	public boolean isResizing() {
		return _resizing;
	}
	
	class ResizeListener extends ControlAdapter {
		public void controlResized(ControlEvent e) {
			if (e.getSource() instanceof Item &&
					!((Item)e.getSource()).isDisposed()) {
				resizeOccurred();	
			}			
		}						
	}
	
	// Saves the column sizes whenever a column is resized.
	private final ResizeListener _column_resize_listener = new ResizeListener();
	
	/**
	 * Returns true if the column with given indx is showing or false if it is hidden.
	 * @param columnIndex index of column to check.
	 * @return true if column is showing.
	 */	
	
	public boolean isShowingColumn(int columnIndex) {
		return !_colData[columnIndex].isHidden();
	}

	/**
	 * Callback method informing the ColumnManager that the columns put into the component don't match the 
	 * stored size information, so a column resize needs to be done.
	 */
	public void contentChanged() {
		// Saved sizes win. A fresh layout is computed only when none are saved.
		if (this.getColumnSizes().length > 0) {
			this.restoreColumnSizes();
		} else {
			this.redrawSizedComponent();
		}
	}

	/**
	 * Returns the number of columns used by this ColumnManager.
	 * @return int number of columns.
	 */
	public int getNumberColumns() {
		return _colData.length;
	}

	/**
	 * Adds a column to the table.  This assumes that the new table column will be the last one
	 * in the list, and will have given column data.
	 * @param cd ColumnData of the new column
	 */
	public void addTableColumn(ColumnData cd) {
		NUMBER_COLS++;
		
		// NOTE:  only table columns are supported here
		
		// Update all columna arrays with the new column data
		ColumnData[] newColumnData = new ColumnData[NUMBER_COLS];
		int[] newInitialSizes = new int[NUMBER_COLS];
		Object[] newCols = new Object[NUMBER_COLS];
		// Requires _initial_column_sizes to hold at least the old column count.
		for (int i = 0; i < NUMBER_COLS - 1; i++) {
			newColumnData[i] = _colData[i];
			newInitialSizes[i] = _initial_column_sizes[i];
			newCols[i] = _columns[i];
		}
		
		newColumnData[NUMBER_COLS - 1] = cd;
		newInitialSizes[NUMBER_COLS - 1] = cd.getInitialSize();
		
		// The arrays must be swapped in before createTableColumn, which compares _colData.length
		// with the saved size count.
		_colData = newColumnData;
		_initial_column_sizes = newInitialSizes;
		_columns = newCols;
		
		// Create the table column (We're cheating and only creating table columns)
		_columns[NUMBER_COLS - 1] = createTableColumn((Table)_parent, _colData[NUMBER_COLS - 1], 
			NUMBER_COLS - 1);
		
		// Initialize column widths
		int imgWidth = fail.getBounds().width;
		GC gc = new GC(_parent);
		gc.setFont(_parent.getFont());
		FontMetrics fm = gc.getFontMetrics();
		int charSize = (int) (((double)fm.getAverageCharWidth()) * 1.2);
		gc.dispose();
			
		_colData[NUMBER_COLS - 1].setLength(charSize * _colData[NUMBER_COLS - 1].getNumChars() + imgWidth + inset);
			
		this.updateCurrentColumnSizes();

		((TableColumn)_columns[NUMBER_COLS - 1]).
			setAlignment(_colData[NUMBER_COLS - 1].getAlignment());
			
		// The tooltip controller is built for a fixed column count, so it is rebuilt with the new
		// count.
		if (_tooltipController != null) 
			_tooltipController.dispose();

		_tooltipController = new TooltipController(_parent, _prov, 
			NUMBER_COLS);
		
		if (_notifySelections &&
			_parent instanceof Table &&
			_prov instanceof TableManager) {
			((TableColumn)_columns[NUMBER_COLS - 1]).addListener(SWT.Selection, (TableManager)_prov);
			((TableColumn)_columns[NUMBER_COLS - 1]).setData(_prov);
		}
	}

	/**
	 * Removes a TableColumn with given index.
	 * @param columnIndex One-based index of TableColumn to remove.
	 */
	public void removeTableColumn(int columnIndex) {
		
		// Create new arrays holding the remaining columns
		ColumnData[] newColumnData = new ColumnData[NUMBER_COLS - 1];
		int[] newInitialSizes = new int[NUMBER_COLS - 1];
		int[] newCurrentSizes = new int[NUMBER_COLS - 1];
		Object[] newCols = new Object[NUMBER_COLS - 1];
		// If the column has been selected, deselect it first
		if ((columnIndex - 1) == _selectedColumn) {
			_selectedColumn = -1;
			((TableColumn)_columns[columnIndex - 1]).setText(_colData[columnIndex - 1].getTitle());
			if (_prov instanceof TableManager) 
				((TableManager)_prov).columnDeselected();
		}
		
		// The loop uses the old count, so NUMBER_COLS is decremented only at the end.
		for (int i=0; i < NUMBER_COLS; ++i) {
				
			if (i < columnIndex - 1) {
				newColumnData[i] = _colData[i];
				newInitialSizes[i] = _initial_column_sizes[i];
				// Requires _current_column_sizes to be filled, for example by an earlier
				// updateCurrentColumnSizes call.
				newCurrentSizes[i] = _current_column_sizes[i];
				newCols[i] = _columns[i];
			} else if (i > (columnIndex - 1)) {
				// we need to bump all the indeicies over by 1
				newColumnData[i - 1] = _colData[i];
				newInitialSizes[i - 1] = _initial_column_sizes[i];
				newCurrentSizes[i - 1] = _current_column_sizes[i];
				newCols[i - 1] = _columns[i];
			}
				
		}
		
		_colData = newColumnData;
		_initial_column_sizes = newInitialSizes;
		_current_column_sizes = newCurrentSizes;
		// The widget is taken from the old array, so it must be disposed before _columns is
		// replaced.
		int removeIndex = columnIndex - 1;
		((TableColumn)_columns[removeIndex]).dispose();
		if (_tooltipController != null) 
			_tooltipController.dispose();
		_columns = newCols;
		_tooltipController = new TooltipController(_parent, _prov, 
				NUMBER_COLS - 1);
		
		NUMBER_COLS--;
	}
	
	/**
	 * Callback that sets the given column to be selected.  The table will change the title
	 * of the column if it was not previously selected.
	 * @param colIdx int index of column that should be selected.
	 */
	public void setColumnSelected(int colIdx) {
		if (_debug_progress) Debug.log.out("ColumnManager.setColumnSelected() - " + colIdx); //$NON-NLS-1$
		if (_parent instanceof Table) {
			// The previous selection's title loses its "* " marker first. An out-of-range colIdx
			// clears that marker but leaves _selectedColumn unchanged.
			if (_selectedColumn >= 0 && _selectedColumn < _columns.length)
				((TableColumn)_columns[_selectedColumn]).setText(_colData[_selectedColumn].getTitle());
			if (colIdx >= 0 && colIdx < _columns.length) {
				((TableColumn)_columns[colIdx]).setText("* " + _colData[colIdx].getTitle()); //$NON-NLS-1$
				_selectedColumn = colIdx;
			}
		}
		else if (_parent instanceof Tree) {
			if (_selectedColumn >= 0 && _selectedColumn < _columns.length)
				((TreeColumn)_columns[_selectedColumn]).setText(_colData[_selectedColumn].getTitle());
			if (colIdx >= 0 && colIdx < _columns.length) {
				((TreeColumn)_columns[colIdx]).setText("* " + _colData[colIdx].getTitle()); //$NON-NLS-1$
				_selectedColumn = colIdx;
			}		
		}
	}
	
	/**
	 * Returns the index of the given column widget.  If the widget is not a column, this method returns
	 * -1.
	 * @param w Widget that should get its column index.
	 * @return int containing column index of -1 if not a column in this component.
	 */
	public int getColumn(Widget w) {
		for (int i = 0; i < _columns.length; ++i) {
			// Matches by identity, not equals.
			if (_columns[i] == w)
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Sets the title for the column with given index.
	 * @param columnIndex Index of column whose title should change.
	 * @param newTitle New title of the column.
	 */
	public void setColumnTitle(int columnIndex, String newTitle) {
		// Out-of-range indices are ignored.
		if (columnIndex < 0 || columnIndex >= _columns.length) return;
		_colData[columnIndex].setTitle(newTitle);
		if (_parent instanceof Tree) {
			((TreeColumn)_columns[columnIndex]).setText(newTitle);
		}
		else if (_parent instanceof Table) {
			((TableColumn)_columns[columnIndex]).setText(newTitle);
		}
	}
}
