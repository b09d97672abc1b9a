/*
 * Turns double-clicks on an SWT Table or Tree into in-place cell editing. The SelectionListener
 * registered on the composite finds the clicked cell and, by column, opens a WPCCombo for pulldown
 * columns or a ValidatedText for edit columns, or reports the click to the TableUser for notify
 * columns. editItem opens the first edit column of a given row without a click. Each open editor
 * is driven by one TextListener, held in _textListener, which writes the value to the item and the
 * TableUser on focus loss or Return and discards it on Escape; on Return in a table it asks
 * findNextEditCell for the next cell and opens it, adding a row when needed. addKeyListener must
 * be called before an editor is created for key forwarding to apply to it.
 */
package com.dalvinia.swt;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Keeps at most one current cell editor in _textListener; opening a new one through a click,
 * editItem or Return replaces that reference.
 */
public class TableListener {

    /**
     * Must be a Table or a Tree: the click handler and editItem branch on these two types, and
     * findNextEditCell casts it to Table.
     */
    private Composite _composite;
    private final SelectionListener listener;
    private TextListener _textListener;
    /**
     * Outer instance, kept for use inside the inner classes; within TextListener the name is
     * shadowed by its own _this, so there it means the TextListener.
     */
    private final TableListener _this;

    /**
     * Columns that open a ValidatedText; order matters, because getEditColumns keeps it,
     * findNextEditCell walks it to pick the next cell, and entry 0 is the first column edited on a
     * row.
     */
    private final TextData[] _editCols;
    /**
     * Columns whose double-click is only reported through TableUser.columnSelected, with no editor
     * opened.
     */
    private final int[] _notifyCols;
    /**
     * Columns edited with a read-only WPCCombo; empty unless the six-argument constructor is used,
     * and checked before the edit columns, so a column listed in both opens a combo.
     */
    private int[] _pulldownCols;
    /**
     * Cast to TableEditor or TreeEditor when an editor is placed, so it must match the type of the
     * composite.
     */
    public final ControlEditor editor;
    public final TableUser _user;
    /**
     * Read by each TextListener constructor, so only editors created after addKeyListener() get
     * key forwarding.
     */
    private boolean _addKeyListener;
    public static boolean _debug_progress = DebugProperties.getDebugState("TableListener.progress");

    public TableListener(TableUser user, Composite comp, ControlEditor ed, TextData[] columnsToEdit, int[] columnsToNotify, int[] pulldownCols) {

      // Delegates all setup, including registering the double-click listener, then replaces the
      // empty pulldown list.
      this(user,comp,ed,columnsToEdit,columnsToNotify);
      _pulldownCols = pulldownCols;
    }

    /**
     * Registers the double-click listener on comp at once, so the instance is active on return;
     * dispose removes it again.
     */
    public TableListener(TableUser user, Composite comp, ControlEditor ed, TextData[] columnsToEdit, int[] columnsToNotify) {

      _pulldownCols = new int[0];
      _addKeyListener = false;
      _this = this;
      this.editor = ed;
      _user = user;
      _composite = comp;
      _editCols = columnsToEdit;
      _notifyCols = columnsToNotify;

      if (_debug_progress) {
        Debug.log.out("TableListener() - notifyCols: ");
        for (int i=0;i<_notifyCols.length;i++)
          Debug.log.out("   "+_notifyCols[i]);
        Debug.log.out("TableListener() - editCols: ");
        for (int i=0;i<_editCols.length;i++)
          Debug.log.out("   "+_editCols[i]);
      }

      listener = new SelectionListener();
      comp.addListener(SWT.MouseDoubleClick, listener);
    }

    /**
     * Makes a TextListener for the combo the current editor, places the combo over the cell, then
     * fills and opens it in setupCombo.
     */
    private void createComboListener(WPCCombo combo, int column, TableItem item, int entry) {

      _textListener = new TextListener(this,combo,item, column,entry);

      if (_debug_progress)
        Debug.log.out("TableListener.createComboListener() - created combo listener for column: "+column+" on row: "+entry);

      ((TableEditor)editor).setEditor(combo, item, column);

      setupCombo(combo, column, entry);

    }

    /**
     * Returns without effect when the control is already disposed, leaving the previous
     * _textListener in place.
     */
    private void createTextListener(ValidatedText text, int column, TableItem item, int entry) {

      if (text.isDisposed())
        return;

      _textListener = new TextListener(this,text,item, column,entry);

      if (_debug_progress)
        Debug.log.out("TableListener.createTextListener() - created table listener for column: "+column+" on row: "+entry);

      ((TableEditor)editor).setEditor(text, item, column);

      String value = item.getText(column);

      // Re-checked after placing the editor: if the control is gone by now, the new listener is
      // disposed and cleared so the current editor never refers to a dead control.
      if (text.isDisposed()) {
        _textListener.dispose();
        _textListener = null;
        return;
      }

      setupText(text,value);

    }

    private void createTextListener(ValidatedText text, int column, TreeItem item, int entry) {

      if (text.isDisposed())
        return;

      _textListener = new TextListener(this,text,item,column,entry);

      if (_debug_progress)
        Debug.log.out("TableListener.createTextListener() - created tree listener for column: "+column+" on row: "+entry);

      ((TreeEditor)editor).setEditor(text, item, column);

      String value = item.getText(column);

      if (text.isDisposed()) {
        _textListener.dispose();
        _textListener = null;
        return;
      }

      setupText(text,value);
    }

    /**
     * Hooks the current TextListener to the control, then fills, selects and focuses it; the
     * caller must have set _textListener first.
     */
    private void setupText(ValidatedText text, String value) {

      // Both events go to the same TextListener: FocusOut commits, Traverse handles Return and
      // Escape.
      text.addListener(SWT.FocusOut, _textListener);
      text.addListener(SWT.Traverse, _textListener);

      if (_debug_progress)
        Debug.log.out("TableListener.setupText() - added FocusOut and Traverse listener");

      // Values under 10 characters widen the control to 100 pixels at its client height; e.g. a
      // 3-character value gets width 100, while a 12-character one keeps the size the editor gave
      // it.
      if (value.length() < 10)
      text.setSize(100,text.getClientArea().height);
      text.setText(value);
      // Selecting all text means typing replaces the old value.
      text.selectAll();
      text.setFocus();
    }

    private void setupCombo(WPCCombo combo, int column, int row) {

      combo.addListener(SWT.FocusOut, _textListener);
      combo.addListener(SWT.Traverse, _textListener);

      if (_debug_progress)
        Debug.log.out("TableListener.setupCombo() - added FocusOut and Traverse listener");

      // The TableUser supplies both the choices and the current selection for this cell.
      ComboData data = _user.getComboItems(column,row);

      String[] items = data.getItems();

      for (int i=0;i<items.length;i++) {
        combo.add(items[i]);
      }

      // Selects the entry whose text equals the user's selection, found by position among the
      // items just added.
      combo.select(combo.indexOf(data.getSelection()));
      combo.setFocus();

      // Read-only and dropped down at once, so the user picks from the list; the pick is committed
      // by Return or focus loss.
      combo.setEditable(false);
      combo.dropDown(true);
    }

    /**
     * Only affects TextListeners built afterwards; an editor already open keeps its key setup.
     */
    public void addKeyListener() {
      _addKeyListener = true;
    }

    /**
     * Drives one editor control for one cell; each constructor sets exactly one of _text or _combo
     * and one of _tableItem or _treeItem.
     */
    public class TextListener implements Listener,KeyListener {

      private ValidatedText _text;
      private WPCCombo _combo;
      private TableItem _tableItem = null;
      private TreeItem _treeItem = null;
      private int _columnIndex;
      /**
       * Row index passed to columnModified for tables; tree edits identify the row by _treeItem
       * instead.
       */
      private int _rowIndex;
      private TextListener _this = this;
      private TableListener _tableListener;

      public TextListener(TableListener tl, ValidatedText t, TableItem item, int col, int row)
      {
        _tableItem = item;
        _tableListener = tl;
        _text = t;
        _columnIndex = col;
        _rowIndex = row;

        // Key forwarding is only set up for text editors; the combo constructor never registers
        // it.
        if (_addKeyListener) {
          _text.addKeyListener(_this);
          if (_debug_progress)
            Debug.log.out("TextListener() - added keyListener");
        }
      }

      public TextListener(TableListener tl, WPCCombo c, TableItem item, int col, int row)
      {
        _tableItem = item;
        _tableListener = tl;
        _text = null;
        _combo = c;
        _columnIndex = col;
        _rowIndex = row;
        
      }

      public TextListener(TableListener tl, ValidatedText t, TreeItem item, int col, int row)
      {
        _treeItem = item;
        _tableListener = tl;
        _text = t;
        _columnIndex = col;

        if (_addKeyListener) {
          _text.addKeyListener(_this);
          if (_debug_progress)
            Debug.log.out("TextListener() - added keyListener");
        }
      }

      public void handleEvent(Event e)
      {
        if (_debug_progress)
          Debug.log.out("TextListener.handleEvent() ");

        switch (e.type)
        {
          case SWT.FocusOut:
          {
            if (_debug_progress)
              Debug.log.out("  - updating column "+_columnIndex);
            String txt = new String();
            if (_text != null)
            {
              if (_text.isDisposed())
                return;
              // The text is read before dispose, since reading a disposed widget throws.
              txt = _text.getText().trim();
              _text.dispose();
            }
            if (_combo != null) {
              // A disposed combo or dropdown list means the editor is already gone, so nothing is
              // committed.
              if ((_combo.isDisposed()) || ((_combo.list == null) || (_combo.list.isDisposed())))
                return;
              int sel = _combo.getSelectionIndex();
              if (sel >= 0)
                txt = _combo.getItem(sel);
              _combo.dispose();
              // With nothing chosen the editor closes without committing, as on Escape.
              if (sel < 0)
                break;
            }

            // Table rows are reported by index and tree rows by TreeItem; in both cases
            // editCompleted follows the modification.
            if (_tableItem != null && !_tableItem.isDisposed()) {
              _tableItem.setText(_columnIndex,txt);

              _user.columnModified(_tableListener,txt,_rowIndex,_columnIndex);
              TableListener.this._user.editCompleted();
            }
            else if (_treeItem != null) {
              _treeItem.setText(_columnIndex,txt);

              _user.columnModified(_tableListener,txt,_treeItem,_columnIndex);
              TableListener.this._user.editCompleted();
            }

            if (_debug_progress)
              Debug.log.out("  - columnModified, text disposed");


            break;
          }
          case SWT.Traverse:
          {
            switch (e.detail)
            {
              // Escape leaves the inner switch without committing and falls through to the
              // disposal below, which discards the typed value.
              case SWT.TRAVERSE_ESCAPE:
                break;
              case SWT.TRAVERSE_RETURN:
              {
                String txt = new String();
                if (_text != null) {
                  // The control is not disposed yet on this path; disposal waits until the next
                  // editor exists.
                  txt = _text.getText().trim();
                }
                else {
                  // Same guard as on focus loss: a combo or list already disposed ends handling
                  // with nothing committed.
                  if ((_combo.isDisposed()) || ((_combo.list == null) || (_combo.list.isDisposed())))
                    return;
                  int sel = _combo.getSelectionIndex();
                  // With nothing chosen the editor closes without committing, as on Escape.
                  if (sel < 0)
                    break;
                  txt = _combo.getItem(sel);
                }

                if (_tableItem != null) {
                  _tableItem.setText(_columnIndex,txt);

                  if (_debug_progress)
                    Debug.log.out("  - column modified "+_columnIndex);
                  _user.columnModified(_tableListener,txt,_rowIndex,_columnIndex);

                  // Listeners are removed before the next editor takes focus, so a later FocusOut
                  // on this control, including one around its disposal, cannot commit the value a
                  // second time.
                  if (_text != null) {
                    _text.removeListener(SWT.FocusOut, _this);
                    _text.removeListener(SWT.Traverse, _this);

                    if (_debug_progress)
                      Debug.log.out("  - FocusOut, Traverse listeners removed");

                    if (_addKeyListener) {
                      _text.removeKeyListener(_this);
                      if (_debug_progress)
                        Debug.log.out("  - keyListener removed");
                    }
                  } else if (_combo != null) {
                    _combo.removeListener(SWT.FocusOut, _this);
                    _combo.removeListener(SWT.Traverse, _this);
                  }
                  
                  // Tries the next edit column on this row, then the first edit column of the next
                  // row, then of a newly added row; null means there is nowhere to go, so the edit
                  // ends.
                  ColumnInfo newItem = _tableListener.findNextEditCell(_rowIndex,_tableItem,_columnIndex,getEditColumns());

                  if (newItem == null) {
                    TableListener.this._user.editCompleted();
                    break;
                  }

                  // The next cell opens as a combo when its column is a pulldown column, in the
                  // same order of precedence as the click handler.
                  boolean useCombo = false;
                  for (int i=0;i<_pulldownCols.length;i++) {
                    if (_pulldownCols[i] == newItem.getColumnIndex()) {
                      useCombo = true;
                    }
                  }

                  if (!useCombo) {
                    ValidatedText newText = new ValidatedText(_composite,SWT.NONE);

                    // The positive-integer input filter is added only when the matching TextData
                    // is numeric.
                    for(int i=0;i<_editCols.length;i++) {
                      if (_editCols[i].getColumnIndex().intValue() == newItem.getColumnIndex()) {
                        if (_editCols[i].isNumeric()) {
                          newText.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                          break;
                        }
                      }
                    }
                    if (_debug_progress)
                      Debug.log.out("  - creating listener for row: "+newItem.getRowIndex()+" column: "+newItem.getColumnIndex());
                    // This replaces the outer _textListener, so the current editor becomes the one
                    // for the new cell.
                    _tableListener.createTextListener(newText,newItem.getColumnIndex(),(TableItem)newItem.getItem(),newItem.getRowIndex());
                  }
                  else {
                    WPCCombo combo = new WPCCombo(_composite,SWT.NONE);
                    if (_debug_progress) {
                      Debug.log.out("  - creating listener for row: "+newItem.getRowIndex()+" column: "+newItem.getColumnIndex());
                    }
                    _tableListener.createComboListener(combo,newItem.getColumnIndex(),(TableItem)newItem.getItem(),newItem.getRowIndex());
                  }
                }
                else if (_treeItem != null) {
                  _treeItem.setText(_columnIndex,txt);

                  if (_debug_progress)
                    Debug.log.out("  - column modified "+_columnIndex);
                  _user.columnModified(_tableListener,txt,_treeItem,_columnIndex);
                  _text.removeListener(SWT.FocusOut, _this);
                  _text.removeListener(SWT.Traverse, _this);

                  if (_debug_progress)
                    Debug.log.out("  - FocusOut, Traverse listeners removed");

                  if (_addKeyListener) {
                    _text.removeKeyListener(_this);
                    if (_debug_progress)
                      Debug.log.out("  - keyListener removed");
                  }

                  ColumnInfo newItem = _tableListener.findNextEditCell(_rowIndex,_treeItem,_columnIndex,getEditColumns());

                  if (newItem == null)
                    break;

                  ValidatedText newText = new ValidatedText(_composite,SWT.NONE);

                  for(int i=0;i<_editCols.length;i++) {
                    if (_editCols[i].getColumnIndex().intValue() == newItem.getColumnIndex()) {
                     if (_editCols[i].isNumeric()) {
                       newText.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                       break;
                     }
                   }
                  }
                  if (_debug_progress)
                    Debug.log.out("  - creating listener for row: "+newItem.getRowIndex()+" column: "+newItem.getColumnIndex());
                  _tableListener.createTextListener(newText,newItem.getColumnIndex(),(TreeItem)newItem.getItem(),newItem.getRowIndex());
                }
              }
              break;
              // Other traversals return here, leaving the editor open and the event's doit as SWT
              // set it.
              default:
                return;
            }

            // For Return and Escape this disposes this listener's own control; a newly opened
            // editor belongs to a different TextListener and is untouched.
            if (_text != null && !_text.isDisposed()) {
              _text.dispose();
            } else if (_combo != null && !_combo.isDisposed()) {
              _combo.dispose();
            }
            if (_debug_progress)
              Debug.log.out("  - text disposed");

            // Cancels the traversal so Return or Escape does not also trigger its default action.
            e.doit = false;
          }
          break;
        }
      }

    /**
     * Unhooks and disposes whichever control this listener drives; controls already disposed are
     * skipped, so repeated calls do nothing further.
     */
    public void dispose()
    {
      if (_text != null) {
        if (!_text.isDisposed()) {
          _text.removeListener(SWT.FocusOut, _this);
          _text.removeListener(SWT.Traverse, _this);

          if (_debug_progress)
            Debug.log.out("TextListener.dispose() - removed FocusOut, Traverse listeners");

          if (_addKeyListener) {
            _text.removeKeyListener(_this);
            if (_debug_progress)
              Debug.log.out("TextListener.dispose() - removed keyListener");
          }

          _text.dispose();
        }
      }
      if (_combo != null) {
        if (!_combo.isDisposed()) {
          _combo.removeListener(SWT.FocusOut, _this);
          _combo.removeListener(SWT.Traverse, _this);

          if (_debug_progress)
            Debug.log.out("TextListener.dispose() - removed FocusOut, Traverse listeners");

          _combo.dispose();
        }
      }
    }

    /**
     * Hands the event to the TableUser with the trimmed current text and the cell indexes;
     * registered only on text editors, so _text is set.
     */
    public void keyPressed(KeyEvent e) {

      String txt = _text.getText().trim();
      TableListener.this._user.keyPressed(e, _rowIndex, _columnIndex, txt);

    }

    public void keyReleased(KeyEvent e) {

      String txt = _text.getText().trim();
      TableListener.this._user.keyReleased(e, _rowIndex, _columnIndex, txt);

    }

  }

    /**
     * Returns the cell to edit after column columnIndex of row tabIdx, or null; it may add a row
     * through the TableUser as a side effect.
     */
    private ColumnInfo findNextEditCell(int tabIdx, TableItem item, int columnIndex, int[] editColumns) {

      if (_debug_progress)
        Debug.log.out("TableListener.findNextEditCell() - ");

      boolean found = false;
      boolean pastCurrentColumn = false;

      ColumnInfo info = new ColumnInfo();
      info.setIndex(0);
      int i;

      // check same row
      if (editColumns.length <= 0) {
        if (_debug_progress)
          Debug.log.out("   no next edit cell");
        return null;
      }

      // The first entry at or above columnIndex is taken as the current column and the next such
      // entry is chosen; e.g. with {1,3,4} and column 3, entry 3 marks the current column and 4 is
      // returned, while from column 4 nothing follows and the search moves to the next row.
      for (i=0;(i<editColumns.length) && (!found);i++) {
        if (editColumns[i] >= columnIndex) {
          if (pastCurrentColumn) {
            found = true;
            info.setIndex(editColumns[i]);
          }
          pastCurrentColumn = true;
        }
      }
      if (found) {
        info.setItem(item);
        info.setRowIndex(tabIdx);
        if (_debug_progress)
          Debug.log.out("   next edit cell on same row, index= "+tabIdx);
        return info;
      }

      // check next row
      Table table = (Table)_composite;
      TableItem[] items = table.getItems();
      found = false;
      // The loop increments i once more after the match, so on exit i is the index of the row
      // below; e.g. with 5 rows and the item at 2, i is 3, and with the item at 4, i is 5 and
      // there is no next row.
      for (i=0;(i<items.length) && (!found);i++) {
        if (items[i] == item) {
          found = true;
        }
      }
      if (found && (i < items.length)) {
        TableItem nextItem = table.getItem(i);
        info.setItem(nextItem);
        info.setRowIndex(i);
        info.setIndex(editColumns[0]);
        if (_debug_progress)
          Debug.log.out("   next edit cell on row "+i+", index= "+editColumns[0]);
        return info;
      }

      // add a new row

      Object rowItem = _user.getEmptyRowItem();

      if (rowItem != null) {
        // Only a TableManager user has the row inserted here; otherwise the scan below can only
        // find a row the user added itself.
        if (_user instanceof TableManager) {
          ((TableManager)_user).addItem(rowItem);
        }
        items = table.getItems();
        found = false;
        i=0;
        TableItem addedItem = null;
        // Rows are matched by identity of their data object; rowIndex is recorded before the final
        // increment, so i-1 is the added row, which is then selected.
        for (;(i<items.length) && (!found);i++) {
          if (items[i].getData() == rowItem) {
            found = true;
            info.setRowIndex(i);
            addedItem = items[i];
          }
        }
        if (found) {
          info.setItem(addedItem);
          info.setIndex(editColumns[0]);
          if ((i-1)>=0)
          table.setSelection(i-1);
          if (_debug_progress)
            Debug.log.out("   next edit cell on row "+info.getRowIndex()+", index= "+info.getColumnIndex());
          return info;
        }
      }

      return null;
    }

    private ColumnInfo findNextEditCell(int tabIdx, TreeItem item, int columnIndex, int[] editColumns) {

      return null;
    }

    /**
     * Result holder for findNextEditCell: the row widget, its row index and the column to edit.
     */
    private class ColumnInfo {

      private Object _item;
      private int _columnIndex;
      private int _rowIndex;

      public ColumnInfo() {}

      public Object getItem() {
        return _item;
      }

      public int getColumnIndex() {
        return _columnIndex;
      }

      public int getRowIndex() {
        return _rowIndex;
      }

      public void setItem(Object item) {
        _item = item;
      }

      public void setIndex(int index) {
        _columnIndex = index;
      }

      public void setRowIndex(int index) {
        _rowIndex = index;
      }

    }

    /**
     * SelectionListener.dispose already disposes and clears _textListener, so the check below
     * normally finds null; the double-click listener is removed last.
     */
    public void dispose() {
      listener.dispose();

      if (_textListener != null)
        _textListener.dispose();

      _textListener = null;

      _composite.removeListener(SWT.MouseDoubleClick, listener);

      if (_debug_progress)
        Debug.log.out("TableListener.dispose() - removed MouseDoubleClick listener");

    }

    /**
     * Same order as _editCols, unboxing each TextData column index.
     */
    public int[] getEditColumns() {
      int[] cols = new int[_editCols.length];
      for (int i=0;i<_editCols.length;i++) {
        cols[i] = _editCols[i].getColumnIndex();
      }
      return cols;
    }

    public TextData[] getEditColumnData() {
      return _editCols;
    }

    public int[] getNotifyColumns() {
      return _notifyCols;
    }

    /**
     * Opens an editor on the first edit column of the row holding editItem, closing any open
     * editor first; nothing opens when there are no edit columns or no row matches.
     */
    public void editItem(Object editItem) {

      if (_textListener != null)
      _textListener.dispose();
      _textListener = null;

      if (_editCols.length <= 0)
        return;

      int col = _editCols[0].getColumnIndex();

      if (_composite instanceof Table) {

        Table table = (Table)_composite;

        int row = 0;

        TableItem item = null;

        // Searched from the bottom by identity of getData, so when several rows hold the same
        // object, the lowest one is edited.
        for (int i=table.getItemCount()-1;i>=0;i--) {
          TableItem current_item = table.getItem(i);
          if (current_item.getData() == editItem) {
            row = i;
            item = current_item;
            break;
          }
        }

        if (item != null) {

          ValidatedText text = new ValidatedText(table,SWT.NONE);

          for(int i=0;i<_editCols.length;i++) {
            if (_editCols[i].getColumnIndex().intValue() == col) {
              if (_editCols[i].isNumeric()) {
                text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                break;
              }
            }
          }

          createTextListener(text,col,item,row);
          _user.editStarted();
        }
      }
      else if (_composite instanceof Tree) {

        Tree tree = (Tree)_composite;

        TreeItem[] items = tree.getItems();

        int row = 0;
        TreeItem item = null;
        for (int i=0; i<items.length; i++) {
          // Tree rows are matched by comparing the item's text with editItem.toString() over
          // top-level items only; with no break, the last match wins.
          if (items[i].getText().equals(editItem.toString())) {
            row = i;
            item = items[i];
          }
        }
        if (item != null) {
          ValidatedText text = new ValidatedText(tree,SWT.NONE);

          for(int i=0;i<_editCols.length;i++) {
            if (_editCols[i].getColumnIndex().intValue() == col) {
              if (_editCols[i].isNumeric()) {
                text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                break;
              }
            }
          }

          createTextListener(text,col,item,row);
        }
      }
    }

    /**
     * Closes the open editor without committing; the reference is kept, and a later dispose of it
     * finds its control disposed and does nothing more.
     */
    public void reset() {

      if (_debug_progress)
        Debug.log.out("TableListener.reset()");

      if (_textListener != null) {
        if (_debug_progress) {
          Debug.log.out("   - disposing text listener");
        }
        _textListener.dispose();
      }

    }

    /**
     * Double-click handler on the composite that decides, per clicked column, whether to open a
     * combo, open a text editor or notify the user.
     */
    private class SelectionListener implements Listener {

      public SelectionListener() {}

      public void handleEvent(Event event)
      {
        if (_composite instanceof Tree) {
          handleTreeEvent(event);
          return;
        }

        Rectangle clientArea = _composite.getClientArea();
        Point pt = new Point(event.x, event.y);
        Table table = (Table) _composite;
        // Scans from the first visible row down; a row none of whose cells intersects the client
        // area ends the scan, since rows below it are out of view.
        for (int row = table.getTopIndex(); row < table.getItemCount(); row++) {
          boolean visible = false;
          TableItem item = table.getItem(row);
          if (item.isDisposed())
            return;
          for (int i = 0; i < table.getColumnCount(); i++) {
            Rectangle rect = item.getBounds(i);
            // For the clicked cell, pulldown columns win over edit columns, which win over notify
            // columns; a cell in none of them lets the scan go on.
            if (rect.contains(pt))
            {
              for (int j=0;j<_pulldownCols.length;j++) {
                if (_pulldownCols[j] == i) {

                  int column = i;
                  WPCCombo combo = new WPCCombo(table, SWT.NONE);

                  // When isEditable refuses, no listener is attached, but the return below still
                  // ends handling of the click.
                  if (_user.isEditable(item,column)) {
                    createComboListener(combo, column, item, row);
                    _user.editStarted();

                    if (_debug_progress)
                      Debug.log.out("SelectionListener.handleEvent() - created ComboListener");
                  }

                  return;
                }
              }

              for (int j=0;j<_editCols.length;j++)
              {
                if (_editCols[j].getColumnIndex().intValue() == i) {

                  int column = i;
                  ValidatedText text = new ValidatedText(table, SWT.NONE);

                  if (_editCols[j].isNumeric()) {
                    text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                  }

                  if (_user.isEditable(item,column)) {
                    createTextListener(text, column, item, row);
                  _user.editStarted();

                    if (_debug_progress)
                      Debug.log.out("SelectionListener.handleEvent() - created TextListener");
                  }

                  return;
                }
              }
              for (int j=0;j<_notifyCols.length;j++) {
                if (_notifyCols[j] == i) {
                  if (_debug_progress)
                    Debug.log.out("Listener.handleEvent() - column Selected "+i);
                  _user.columnSelected(_this,i,item);
                  return;
                }
              }
            }
            if (!visible && rect.intersects(clientArea))
            {
              visible = true;
            }
          }
          if (!visible)
            return;
        }
      }

      public void handleTreeEvent(Event event) {

        Point pt = new Point(event.x, event.y);
        Tree tree = (Tree) _composite;
        // Tree hit-testing uses getItem(Point), so only the row under the pointer is examined,
        // with no visible-row scan.
        TreeItem item = tree.getItem(pt);
        if (item == null || item.isDisposed())
          return;
      
        for (int i = 0; i < tree.getColumnCount(); i++) {

          Rectangle rect = item.getBounds(i);

          if (rect.contains(pt))
          {
            for (int j=0;j<_editCols.length;j++)
            {
              if (_editCols[j].getColumnIndex().intValue() == i) {

                int column = i;
                ValidatedText text = new ValidatedText(tree, SWT.NONE);

                if (_editCols[j].isNumeric()) {
                  text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                }

                if (_user.isEditable(item,column)) {
                  // -1 is passed as row index because tree edits identify the row by TreeItem.
                  createTextListener(text, column, item, -1);

                  if (_debug_progress)
                    Debug.log.out("Listener.handleEvent() - creating listener for column: "+column);
                }

                return;
              }
            }
            for (int j=0;j<_notifyCols.length;j++) {
              if (_notifyCols[j] == i) {
                if (_debug_progress)
                  Debug.log.out("Listener.handleEvent() - column Selected "+i);
                _user.columnSelected(_this,i,item);
                return;
              }
            }
          }
        }
        return;
      }

      /**
       * Closes and forgets the current editor; the outer dispose calls this first.
       */
      public void dispose() {

        if (_textListener != null)
          _textListener.dispose();

        _textListener = null;

      }

    }
}
