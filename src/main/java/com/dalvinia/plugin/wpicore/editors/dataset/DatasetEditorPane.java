/*
 * Builds an SWT pane for editing one dataset, with lifespan controls, field and row toolbars,
 * reload and import buttons, a table of values, fill and shuffle buttons, and a row-count label.
 * User actions don't change the dataset in place: each one is wrapped in an operation object and
 * handed to the OperationHelper's runOperation, and reset clears that helper's history. Repository
 * write permission is checked while controls are built; when it is off, actions and buttons start
 * disabled, the listeners that would run operations are not attached, and the cell editor is
 * read-only. Double-clicking a cell lazily creates a DatasetEditingSupport, which lays one text
 * cell editor over the cell and, on Enter, moves on to the next cell. installEditHandlers wires
 * command handling after construction; editing support created before that call is never added to
 * the redirection handler.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.RunnerAction;
import com.dalvinia.jface.viewers.ICellEditorCommandRedirectionHandler;
import com.dalvinia.jface.viewers.KeyFilterDisabler;
import com.dalvinia.plugin.wpicore.editors.OperationHelper;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.events.ControlEnableSynchronizer;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.services.IServiceLocator;

public final class DatasetEditorPane
{
  /**
   * The order of steps matters: actions are created before the toolbars that add them, and the
   * listener installers run last because they touch the actions, the table, the fill button and
   * the row-count label.
   */
  public DatasetEditorPane(OperationHelper editor, Composite parent, Repository repo, DataSet dataset)
  {
    _operation_support = editor;
    _control = new Composite(parent, 0);
    // Two columns: the vertical row toolbar sits to the left of the table, while the top and
    // bottom rows span both columns.
    _control.setLayout(new GridLayout(2, false));
    _repo = repo;
    _dataset = dataset;

    Composite topcontrols = new Composite(_control, 0);
    topcontrols.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));
    // Three columns hold the lifespan group, the field toolbar and the reload buttons.
    topcontrols.setLayout(new GridLayout(3, false));

    _lifespan_composite = initHorizontalContainer(topcontrols);
    _lifespan_composite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    final String lifespantip = TextFactory.getText("DatasetEditor.tooltip.lifespan");
    final Label lifespanlbl = new Label(_lifespan_composite, SWT.NONE);
    lifespanlbl.setText(TextFactory.getText("Lifespan"));
    lifespanlbl.setToolTipText(lifespantip);
    _lifespan = new Combo(_lifespan_composite, SWT.DROP_DOWN | SWT.READ_ONLY);
    _lifespan.setItems(DataSet.getLifespanNames());
    // The combo items come from getLifespanNames, so the dataset's lifespan ID is mapped to a list
    // index here and mapped back to an ID in installLifespanListeners.
    _lifespan.select(DataSet.getLifespanIndexForID(dataset.getLifespan()));
    _lifespan.setToolTipText(lifespantip);
    _reusable = new Button(_lifespan_composite, SWT.CHECK);
    _reusable.setText(TextFactory.getText("Reusable"));
    _reusable.setToolTipText(TextFactory.getText("DatasetEditor.tooltip.reusable"));
    _reusable.setSelection(dataset.isReusable());
    _sharable = new Button(_lifespan_composite, SWT.CHECK);
    _sharable.setText(TextFactory.getText("Sharable"));
    _sharable.setToolTipText(TextFactory.getText("DatasetEditor.tooltip.sharable"));
    _sharable.setSelection(dataset.isSharable());

    // Passing a null tooltip makes createAction leave the tooltip unset; the image names pick the
    // enabled and disabled icons.
    _add_field = createAction("DatasetEditor.addfield",
        new AddFieldActionRunner(), null,
        "add_button.gif", "add_button-disabled.gif"
    );
    _rename_field = createAction("DatasetEditor.renamefield",
        new RenameFieldActionRunner(), null,
        "case_rename.gif", null
    );
    _remove_field = createAction("DatasetEditor.removefield",
        new RemoveFieldActionRunner(), null,
        "delete_button.gif", "delete_button-disabled.gif"
    );
    // This middle cell grabs the spare width, so the field toolbar stays centred between the
    // lifespan group and the reload buttons.
    createFieldActions().createControl(topcontrols).setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

    Composite reloadbuttons = initHorizontalContainer(topcontrols);
    reloadbuttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    // Both buttons use a ReloadDatasetAction for the same dataset and differ only in the boolean
    // flag; createButton calls init on each before wiring it.
    _reload = createButton(reloadbuttons, "Reload", new ReloadDatasetAction(repo, dataset, true), "DatasetEditor.tooltip.autoreload");
    _import = createButton(reloadbuttons, "Import_File...", new ReloadDatasetAction(repo, dataset, false), "DatasetEditor.tooltip.reload");

    _add_row = createAction("DatasetEditor.addrow",
        new AddRowActionRunner(), null,
        "add_button.gif", "add_button-disabled.gif"
    );
    _remove_row = createAction("DatasetEditor.removerows",
        new RemoveRowActionRunner(), null,
        "delete_button.gif", "delete_button-disabled.gif"
    );
    final ToolBarManager rowactions = createRowActions();
    rowactions.createControl(_control).setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

    // The table takes the second column of the middle row and grabs space in both directions, so
    // it absorbs any resizing of the pane.
    _table = new DatasetTableViewer(_control, dataset);
    _table.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

    final Composite bottomrow = new Composite(_control, 0);
    bottomrow.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));
    bottomrow.setLayout(new GridLayout(3, false));
    _fill = createFillButton(bottomrow);
    _shuffle = createShuffleButton(bottomrow);
    // SWT.TRAIL aligns the row-count text to the trailing edge of the bottom row.
    _row_count_label = new Label(bottomrow, SWT.TRAIL);
    _row_count_label.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

    // Created after every control exists, because it receives the whole pane.
    _command_manager = new CommandManager(this);

    // installTableSelectionListeners also disables the selection-dependent actions and writes the
    // first row-count text, so the pane starts in its no-selection state.
    installEditListener();
    installTableSelectionListeners();
    installLifespanListeners();
  }

  /**
   * Builds, but does not open, a name dialog whose validator blocks null, empty text, the current
   * name of the edited field and the names of all other fields. With names {"a","b","c"} and field
   * 1, the unusable set is {null, "", "b"}, the duplicate set is {"a", "c"}, and the dialog opens
   * with "b", so OK stays blocked until the text is new. Adding a field passes -1, which matches
   * no index, so every existing name counts as a duplicate and the dialog opens empty.
   */
  InputDialog createDatasetFieldNameEditDialog(String title, String message, int field)
  {
    String initvalue = null;
    final Set<String> obviouslyunusable = new HashSet<String>(10);
    obviouslyunusable.add(null);
    obviouslyunusable.add("");
    final String[] existingnames = _dataset.getFieldNames();
    // The capacity is only a sizing hint.
    final Set<String> duplicatenames = new HashSet<String>(existingnames.length * 4);
    for (int idx = 0; idx < existingnames.length; idx++)
    {
      final String value = existingnames[idx];
      final Set<String> target;
      if (field == idx)
      {
        target = obviouslyunusable;
        initvalue = value;
      }
      else
      {
        target = duplicatenames;
      }
      target.add(value);
    }
    final IInputValidator validator = new IInputValidator()
    {
      @Override
      public String isValid(String newText)
      {
        if (obviouslyunusable.contains(newText))
        {
          // Any non-null result disables OK in the JFace InputDialog; an empty message blocks
          // input without showing any error text.
          return "";
        }
        else if (duplicatenames.contains(newText))
        {
          return TextFactory.getText("DatasetEditDialog.duplicate_field");
        }
        else
        {
          return null;
        }
      }
    };
    final InputDialog dialog = new InputDialog(_operation_support.getShell(),
        title,
        message,
        initvalue,
        validator
    );
    return dialog;
  }

  /**
   * The handler service comes from the given locator; the stored KeyFilterDisabler is what
   * getEditingSupport later adds the cell editor to, so this call must come before the first
   * double-click edit.
   */
  void installEditHandlers(IServiceLocator services)
  {
    _command_manager.registerHandlers(services.getService(IHandlerService.class));
    _cell_editor_command_redirection_handler = new KeyFilterDisabler(services);
  }

  /**
   * Refreshes the paste command's state each time the pane gets focus.
   */
  public void onSetFocus()
  {
    _command_manager.refreshPasteState();
  }

  /**
   * In a read-only repository the button is disabled and gets no listener; otherwise a click runs
   * a ShuffleDatasetOperation.
   */
  private Button createShuffleButton(Composite parent)
  {
    final Button shuffle = new Button(parent, SWT.PUSH);
    shuffle.setText(TextFactory.getText("Shuffle"));
    shuffle.setToolTipText(TextFactory.getText("DatasetEditor.tooltip.shuffle"));
    if (_repo.isWriteEnabled())
    {
      shuffle.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          _operation_support.runOperation(new ShuffleDatasetOperation(DatasetEditorPane.this));
        }
      });
    }
    else
    {
      shuffle.setEnabled(false);
    }
    return shuffle;
  }

  /**
   * The listener is attached whatever the write permission; the button starts disabled and only
   * the write-enabled selection listener turns it on.
   */
  private Button createFillButton(Composite parent)
  {
    final Button fill = new Button(parent, SWT.PUSH);
    fill.setText(TextFactory.getText("Fill..."));
    fill.setToolTipText(TextFactory.getText("DatasetEditor.tooltip.fill"));
    fill.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // The column currently selected in the table is used both to prefill the dialog and as the
        // target of the fill operation.
        final int column = _table.getSelectedColumn();
        final DatasetFillDialog dialog = new DatasetFillDialog(DatasetEditorPane.this._operation_support.getShell(), _dataset, null, column);
        dialog.setBlockOnOpen(true);
        final int rc = dialog.open();
        // Zero is the JFace OK code; cancelling or closing the dialog returns something else and
        // stops here.
        if (rc != 0)
        {
          return;
        }
        final List<String> values = dialog.getFilledValues();
        // An empty result runs no operation, so nothing is added to the operation history.
        if (values.isEmpty())
        {
          return;
        }

        _operation_support.runOperation(new FillDatasetFieldOperation(DatasetEditorPane.this, column, values));
      }
    });
    return fill;
  }

  private static Composite initHorizontalContainer(Composite parent)
  {
    // The parameter is reused to hold the new child composite, and that child is what gets
    // returned.
    parent = new Composite(parent, 0);
    final RowLayout layout = new RowLayout(SWT.HORIZONTAL);
    // Vertically centres the children of the row, so labels line up with the combo and checkboxes.
    layout.center = true;
    parent.setLayout(layout);
    return parent;
  }

  public Control getControl()
  {
    return _control;
  }

  private ToolBarManager createFieldActions()
  {
    ToolBarManager toolbar = new ToolBarManager(SWT.HORIZONTAL);
    toolbar.add(_add_field);
    toolbar.add(_rename_field);
    toolbar.add(_remove_field);
    return toolbar;
  }

  private ToolBarManager createRowActions()
  {
    final ToolBarManager toolbar = new ToolBarManager(SWT.VERTICAL);
    toolbar.add(_add_row);
    toolbar.add(_remove_row);
    return toolbar;
  }

  /**
   * Chooses the status text from the number of selected rows. With none selected, 0 rows or 2+
   * rows use the plural message and exactly 1 row uses the singular one. With one row selected,
   * the selection index is shown 1-based: index 4 of 10 rows formats {5, 10}. With several, the
   * count and total are shown: 3 of 10 formats {3, 10}.
   */
  void refreshRowCount(int rowsselected)
  {
    final int total_rows = _dataset.getNumberRows();
    final String msg;
    switch (rowsselected)
    {
      case 0:
        if (total_rows == 0 || total_rows > 1)
        {
          msg = TextFactory.getText("N_rows", new Object[]{total_rows});
        }
        else
        {
          msg = TextFactory.getText("1_row");
        }
        break;
      case 1:
        msg = _selection_and_row_count.format(new Object[]{_table.getControl().getSelectionIndex() + 1, total_rows});
        break;
      default:
        msg = _multiselection_and_row_count.format(new Object[]{rowsselected, total_rows});
    }
    _row_count_label.setText(msg);
  }

  private void installTableSelectionListeners()
  {
    // Nothing is selected yet, so every action that needs a selected row or field starts disabled.
    _remove_row.setEnabled(false);
    _fill.setEnabled(false);
    _rename_field.setEnabled(false);
    _remove_field.setEnabled(false);
    // When the repository is read-only this listener is never added, so remove-row, fill, rename
    // and remove-field stay disabled for the pane's lifetime.
    if (_repo.isWriteEnabled())
    {
      _table.addRowSelectionListener(new DatasetTableViewer.DatasetSelectionListener()
      {
        @Override
        public void selectionChanged(DatasetTableViewer viewer, int rowsselected, int selectedFieldIndex)
        {
          final boolean arerowsselected = rowsselected > 0;
          _remove_row.setEnabled(arerowsselected);
          // A negative field index means no column is selected.
          final boolean isfieldselected = selectedFieldIndex >= 0;
          _fill.setEnabled(isfieldselected);
          _rename_field.setEnabled(isfieldselected);
          _remove_field.setEnabled(isRemoveFieldAllowed(selectedFieldIndex));
        }
      });
    }
    else
    {
      _add_field.setEnabled(false);
      _add_row.setEnabled(false);
    }

    // The row-count listener is added in both modes, so the status text follows the selection even
    // when the repository is read-only.
    _table.addRowSelectionListener(new DatasetTableViewer.DatasetSelectionListener()
    {
      @Override
      public void selectionChanged(DatasetTableViewer viewer, int rowsselected, int selectedFieldIndex)
      {
        refreshRowCount(rowsselected);
      }
    });
    refreshRowCount(0);
  }

  /**
   * Example: with _first_removable_field 1 and 3 fields, field 0 gives false and field 2 gives
   * true; with a single field the result is false for any index, so the dataset keeps at least one
   * field. A -1 selection also fails, because the setter keeps the minimum at zero or more.
   */
  boolean isRemoveFieldAllowed(int field)
  {
    if (!_repo.isWriteEnabled())
    {
      return false;
    }
    return field >= _first_removable_field && _dataset.getNumberFields() > 1;
  }

  private void installLifespanListeners()
  {
    // In read-only mode the whole lifespan group, including the label, is disabled and no
    // listeners are attached.
    if (!_repo.isWriteEnabled())
    {
      SwtUtils.setEnabledRecursive(_lifespan_composite, false);
      return;
    }
    _lifespan.addListener(SWT.Selection, new Listener()
    {
      @Override
      public void handleEvent(Event event)
      {
        _operation_support.runOperation(new ChangeDatasetLifespanOperation(DatasetEditorPane.this, DataSet.getLifespanIDForIndex(_lifespan.getSelectionIndex())));
      }
    });
    // The sharable checkbox starts enabled only when the dataset is reusable; the synchronizer is
    // then attached between the two checkboxes.
    _sharable.setEnabled(_dataset.isReusable());
    ControlEnableSynchronizer.synchronize(_reusable, _sharable, false);
    // One listener serves both checkboxes and tells them apart by widget identity; only a reusable
    // toggle passes the sharable button along, and a sharable toggle passes null.
    final SelectionListener changelifespanlistener = new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent evt)
      {
        final Button btn = (Button)evt.widget;
        final boolean reusable = btn == _reusable;
        Button enablesync = null;
        if (reusable)
        {
          enablesync = _sharable;
        }
        _operation_support.runOperation(new ChangeLifespanToggleOperation(_dataset, btn, enablesync, reusable));
      }
    };
    _reusable.addSelectionListener(changelifespanlistener);
    _sharable.addSelectionListener(changelifespanlistener);
  }

  /**
   * The history is cleared first, then any open cell edit is dropped before the table reloads, and
   * the lifespan controls are set again from the dataset's current values.
   */
  public void reset()
  {
    _operation_support.clearHistory();
    cancelActiveCellEditor();
    _table.refreshDataset();
    _lifespan.select(DataSet.getLifespanIndexForID(_dataset.getLifespan()));
    _reusable.setSelection(_dataset.isReusable());
    _sharable.setSelection(_dataset.isSharable());
  }

  /**
   * Does nothing if no cell has been edited yet, since editing support is created lazily.
   */
  void cancelActiveCellEditor()
  {
    if (_edit_support != null)
    {
      _edit_support.cancelActiveEditor();
    }
  }

  private void installEditListener()
  {
    // A double-click edits a cell only when exactly one row is selected and the click lands inside
    // one of that row's cells.
    _table.getControl().addListener(SWT.MouseDoubleClick, new Listener()
    {
      @Override
      public void handleEvent(Event event)
      {
        final Table table = (Table)event.widget;
        if (table.getSelectionCount() != 1)
        {
          return;
        }
        final int row = table.getSelectionIndex();
        if (row < 0)
        {
          return;
        }
        final TableItem item = table.getItem(row);
        if (item == null)
        {
          return;
        }
        final int col = findColumn(event.x, event.y, item);
        if (col < 0)
        {
          return;
        }
        getEditingSupport().activateEditor(new EditContext(col, row, item));
      }

      // Hit-tests each column's bounds in turn for the clicked item; a click outside every cell,
      // such as to the right of the last column, gives -1 and no edit starts.
      int findColumn(int x, int y, TableItem item)
      {
        final int cols = item.getParent().getColumnCount();
        for (int c = 0; c < cols; c++)
        {
          if (item.getBounds(c).contains(x, y))
          {
            return c;
          }
        }
        return -1;
      }
    });
  }

  /**
   * Created on first use; the cell editor is registered with the redirection handler only if
   * installEditHandlers has already run.
   */
  public DatasetEditingSupport getEditingSupport()
  {
    if (_edit_support == null)
    {
      _edit_support = new DatasetEditingSupport(_table.getControl());
      if (_cell_editor_command_redirection_handler != null)
      {
        _cell_editor_command_redirection_handler.addEditor(_edit_support._cell_editor);
      }
    }
    return _edit_support;
  }

  /**
   * One TextCellEditor is reused for every cell and placed by a TableEditor. _edit_context names
   * the cell being edited: activateEditor sets it, and cancel, apply or cancelActiveEditor clear
   * it. Enter applies the value and moves on, either across fields or down rows depending on the
   * current mode.
   */
  public class DatasetEditingSupport implements DatasetTableViewer.DatasetSelectionListener
  {
    DatasetEditingSupport(Table table)
    {
      _table_editor = new TableEditor(table);
      int style = SWT.SINGLE;
      // In a read-only repository values can still be opened and viewed but not typed into.
      if (!_repo.isWriteEnabled())
      {
        style |= SWT.READ_ONLY;
      }
      // Enter triggers default selection; the superclass applies the value, which runs
      // applyEditorValue and clears the context, and editing then continues in the next cell.
      _cell_editor = new TextCellEditor(table, style)
      {
        @Override
        protected void handleDefaultSelection(SelectionEvent event)
        {
          // Save the context as it gets cleared when the event gets handled.
          EditContext oldcontext = _edit_context;
          super.handleDefaultSelection(event);
          // oldcontext is the editor context before enter was pressed
          if (oldcontext != null)
          {
            activateNextEditorContext(oldcontext);
          }
        }
      };
      _cell_editor.addListener(new ICellEditorListener()
      {
        @Override
        public void editorValueChanged(boolean oldValidState, boolean newValidState)
        {
          // Any change marks the context, and apply runs no operation for an unmarked context, so
          // pressing Enter without typing leaves the dataset and history untouched.
          if (_edit_context != null)
          {
            _edit_context.setChanged();
          }
        }

        @Override
        public void cancelEditor()
        {
          // The context's cancel undoes its cancel operation when one was given; the constructors
          // used in this pane pass null.
          _cell_editor.deactivate();
          if (_edit_context != null)
          {
            _edit_context.cancel();
            _edit_context = null;
          }
        }

        @Override
        public void applyEditorValue()
        {
          // An active context, set by activateEditor, is expected here.
          _edit_context.apply((String)_cell_editor.getValue());
          _edit_context = null;
        }
      });
      // Copies the cell editor's layout hints into the TableEditor so the text control is sized
      // like a standard cell editor; a minimum height of -1 means no minimum and is not copied.
      final CellEditor.LayoutData layout_data = _cell_editor.getLayoutData();
      _table_editor.grabHorizontal = layout_data.grabHorizontal;
      _table_editor.horizontalAlignment = layout_data.horizontalAlignment;
      _table_editor.minimumWidth = layout_data.minimumWidth;
      _table_editor.verticalAlignment = layout_data.verticalAlignment;
      if (layout_data.minimumHeight != -1)
      {
        _table_editor.minimumHeight = layout_data.minimumHeight;
      }
      // If the row selection is changed, we no longer want to advance from column to column but from
      // row to row.
      _table.addRowSelectionListener(this);
    }

    /**
     * In fields-first mode the next cell is to the right, wrapping to column 0 of the next row
     * after the last field; otherwise it is the same column one row down. With 3 fields, from
     * (column 2, row 4) fields-first goes to (0, 5) and rows-first goes to (2, 5). Editing stops
     * after the last row.
     */
    void activateNextEditorContext(EditContext context)
    {
      int nextcol = context._column;
      if (_edit_mode_fields_first)
      {
        nextcol++;
        if (nextcol < _dataset.getNumberFields())
        {
          activateEditor(new EditContext(nextcol, context._row, context._item));
          return;
        }
        // Else go to next row
        nextcol = 0;
      }
      final int nextrow = context._row + 1;
      if (nextrow >= _dataset.getNumberRows())
      {
        return;
      }
      final EditContext nextcontext = new EditContext(nextcol, nextrow);
      final Table control = _table.getControl();
      // When the table has a selection, it is moved to the new row and a selection change is fired
      // so listeners see the row being edited.
      if (control.getSelectionCount() > 0)
      {
        control.setSelection(nextcontext._row);
        _table.fireSelectionChanged();
      }
      activateEditor(nextcontext);
    }

    /**
     * Scrolls the row and column into view, loads the value from the dataset (column first, then
     * row), places the editor control over the cell, then activates and focuses it.
     */
    void activateEditor(EditContext context)
    {
      _edit_context = context;
      final Table control = _table.getControl();
      control.showItem(context._item);
      control.showColumn(control.getColumn(context._column));
      final String value = _dataset.getValue(context._column, context._row);
      _cell_editor.setValue(value);
      _table_editor.setEditor(_cell_editor.getControl(), context._item, context._column);
      _cell_editor.activate();
      _cell_editor.setFocus();
    }

    public void activateEditor(int column, int row)
    {
      activateEditor(new EditContext(column, row));
    }

    /**
     * With a field selected, Enter moves down rows in that column; with none, it moves across the
     * fields of a row.
     */
    @Override
    public void selectionChanged(DatasetTableViewer viewer, int rowsselected, int selectedFieldIndex)
    {
      setEditFieldsFirst(selectedFieldIndex < 0);
    }

    public void setEditFieldsFirst(boolean colsfirst)
    {
      _edit_mode_fields_first = colsfirst;
    }

    /**
     * The context is dropped before deactivating, so the pending value is never applied through
     * it.
     */
    public void cancelActiveEditor()
    {
      _edit_context = null;
      _cell_editor.deactivate();
    }

    private boolean _edit_mode_fields_first = true;
    private final TableEditor _table_editor;
    final TextCellEditor _cell_editor;
    EditContext _edit_context;
  }

  /**
   * Identifies one cell by column, row and table item, records whether its value was edited, and
   * can carry an operation to undo when the edit is cancelled.
   */
  class EditContext
  {
    EditContext(int column, int row)
    {
      // Looks up the table item for the row, so the row must be a valid table index.
      this(column, row, _table.getControl().getItem(row));
    }

    EditContext(int column, int row, TableItem item)
    {
      this(column, row, item, null);
    }

    EditContext(int column, int row, TableItem item, IUndoableOperation undo_on_cancel)
    {
      _column = column;
      _row = row;
      _item = item;
      _undo_on_cancel = undo_on_cancel;
    }

    /**
     * The new value goes into the dataset only through a ChangeDatasetValueOperation, and only
     * after a change was seen.
     */
    public void apply(String value)
    {
      if (!_changed)
      {
        return;
      }
      _operation_support.runOperation(new ChangeDatasetValueOperation(DatasetEditorPane.this, _column, _row, value, _item));
    }

    public void cancel()
    {
      if (_undo_on_cancel != null)
      {
        _operation_support.undoOperation(_undo_on_cancel);
      }
    }

    public void setChanged()
    {
      _changed = true;
    }

    private boolean _changed = false;

    final int _row;
    final int _column;
    final TableItem _item;
    final IUndoableOperation _undo_on_cancel;
  }

  /**
   * Removes the rows selected in the table through an operation built from the pane.
   */
  class RemoveRowActionRunner implements Runnable
  {
    @Override
    public void run()
    {
      _operation_support.runOperation(new RemoveDatasetRowsOperation(DatasetEditorPane.this));
    }
  }

  class AddRowActionRunner implements Runnable
  {
    @Override
    public void run()
    {
      _operation_support.runOperation(new AddDatasetRowOperation(DatasetEditorPane.this));
    }
  }

  /**
   * Index -1 leaves no existing name exempt, so a new field can't reuse any current name.
   */
  class AddFieldActionRunner implements Runnable
  {
    @Override
    public void run()
    {
      final InputDialog dialog = createDatasetFieldNameEditDialog(
          TextFactory.getText("DatasetEditor.addfield"),
          TextFactory.getText("DatasetEditor.addfield.message"),
          -1
      );
      final int rc = dialog.open();
      if (rc != 0)
      {
        return;
      }

      _operation_support.runOperation(new AddDatasetFieldOperation(DatasetEditorPane.this, dialog.getValue()));
    }
  }

  class RenameFieldActionRunner implements Runnable
  {
    @Override
    public void run()
    {
      // The selected column is both the field being renamed and the one whose current name goes
      // into the dialog message.
      final int field = _table.getSelectedColumn();
      final InputDialog dialog = createDatasetFieldNameEditDialog(
          TextFactory.getText("DatasetEditor.renamefield"),
          TextFactory.getText("DatasetEditor.renamefield.message", new Object[]{_dataset.getField(field)}),
          field
      );
      final int rc = dialog.open();
      if (rc != 0)
      {
        return;
      }

      _operation_support.runOperation(new RenameDatasetFieldOperation(DatasetEditorPane.this, field, dialog.getValue()));
    }
  }

  class RemoveFieldActionRunner implements Runnable
  {
    @Override
    public void run()
    {
      // Uses the column selected when the action runs.
      _operation_support.runOperation(new RemoveDatasetFieldOperation(DatasetEditorPane.this, _table.getSelectedColumn()));
    }
  }

  /**
   * The text key gives the action's label; the action starts enabled only when the repository is
   * writable.
   */
  private IAction createAction(String name, Runnable runner, String tooltip)
  {
    IAction action = new RunnerAction(TextFactory.getText(name), runner);
    if (tooltip != null)
    {
      action.setToolTipText(TextFactory.getText(tooltip));
    }
    action.setEnabled(_repo.isWriteEnabled());
    return action;
  }

  /**
   * Images come from the shared image cache; a null disabled image leaves the platform's default
   * disabled rendering.
   */
  private IAction createAction(String name, Runnable runner, String tooltip, String imgname, String disabledimage)
  {
    final IAction action = createAction(name, runner, tooltip);
    final WPImageCache images = WPImageCache.getInstance();
    action.setImageDescriptor(images.getImageDescriptor(imgname));
    if (disabledimage != null)
    {
      action.setDisabledImageDescriptor(images.getImageDescriptor(disabledimage));
    }
    return action;
  }

  /**
   * The delegate is initialised with this pane before any click can run it, and it is run with a
   * null action argument.
   */
  private Button createButton(Composite parent, String name, final ReloadDatasetAction delegate, String tooltip)
  {
    delegate.init(this);
    final Button button = new Button(parent, SWT.PUSH);
    button.setText(TextFactory.getText(name));
    button.setToolTipText(TextFactory.getText(tooltip));
    if (_repo.isWriteEnabled())
    {
      button.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          delegate.run(null);
        }
      });
    }
    else
    {
      button.setEnabled(false);
    }
    return button;
  }

  public void setLifespanVisible(boolean visible)
  {
    _lifespan_composite.setVisible(visible);
  }

  /**
   * Fields below this index can't be removed; the new value takes effect on the next selection
   * change, since the remove-field action is not updated here.
   */
  public void setFirstRemovableField(int minfield)
  {
    if (minfield < 0)
    {
      throw new IllegalArgumentException("invalid field: " + minfield);
    }
    _first_removable_field = minfield;
  }

  /**
   * Zero lets every field be removed, as long as more than one field remains.
   */
  int _first_removable_field = 0;

  final Button _import;
  final Button _reload;
  public final IAction _add_row;
  public final IAction _remove_row;
  public final IAction _add_field;
  public final IAction _rename_field;
  public final IAction _remove_field;
  private final Composite _control;
  private final Composite _lifespan_composite;
  final Combo _lifespan;
  final Button _reusable;
  final Button _sharable;
  final Button _shuffle;
  final Button _fill;
  final DatasetTableViewer _table;
  /**
   * Null until getEditingSupport first runs.
   */
  private DatasetEditingSupport _edit_support;
  /**
   * Null until installEditHandlers runs.
   */
  private ICellEditorCommandRedirectionHandler _cell_editor_command_redirection_handler;
  final Repository _repo;
  final OperationHelper _operation_support;
  final DataSet _dataset;
  private final Label _row_count_label;
  private final CommandManager _command_manager;
  /**
   * Built once per pane from text resources and formatted with the argument arrays built in
   * refreshRowCount.
   */
  private final MessageFormat _selection_and_row_count = new MessageFormat(TextFactory.getText("DatasetEditor.status.selection"));
  private final MessageFormat _multiselection_and_row_count = new MessageFormat(TextFactory.getText("DatasetEditor.status.multiselection"));
}
