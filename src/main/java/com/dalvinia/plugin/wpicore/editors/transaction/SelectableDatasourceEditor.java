package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.InternalSoftwareErrorDialog;
import com.dalvinia.plugin.wpicore.editors.abstracted.Hintable;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A DataSourceEditor that lets the user choose the type of DataSource.
 * <p>
 * This consists of a combobox for choosing the type of DataSource object, and
 * providing access to appropriate DataSourceEditors for that type of
 * DataSource.
 * <p>
 * The combobox for choosing the datasource type is hidden when no type can be
 * chosen. By using the appropriate constructor, it is also possible to
 * instantiate all DataSourceEditors up front.
 */
public class SelectableDatasourceEditor extends DatasourceEditor implements Hintable
{
	/*
	 * UI members
	 */
	private final Combo _type_chooser;
	/**
	 * Outer composite returned by getControl; it holds the label, the type chooser and the editor
	 * area.
	 */
	private final Composite _body;
	private final Composite _editor_area;
	private final StackLayout _editor_area_layout;

	/*
	 * Editor entries
	 */
	private final DataSourceEditorEntry[] _editor_entries;
	/**
	 * Kept in step with the items of _type_chooser, so a combo index is also an index into this
	 * list. refreshSelectableEditors rebuilds both together.
	 */
	private final List<DataSourceEditorEntry> _visible_entries;
	private DatasourceEditorSelectionContext _selection_context;

	/*
	 * Active editor
	 */
	private DatasourceEditor _active_editor;

	/*
	 * Unknown datasource editor, shown when no entry can edit the source
	 */
	private UnknownDatasourceEditor _unknown_editor;

	/**
	 * Instantiate a new datasource selection editor.
	 * <p>
	 * Without a factory in the initialization context, the list of datasource
	 * type selections will only include those that are contextless.
	 *
	 * @param init
	 *            initialization context
	 * @param parent
	 *            parent composite
	 */
	public SelectableDatasourceEditor(DatasourceEditorInitializationContext init,
			Composite parent)
	{
		// Without a factory, only entries with the CONTEXTLESS attribute are offered.
		this(init, parent,
				init._factory == null ? DataSourceEditorEntries.byAttributes(
						DataSourceEditorEntry.Attribute.CONTEXTLESS)
						.createEntries()
						: init._factory.createEntries());
	}

	/**
	 * Instantiate a new datasource selection editor with a list of available
	 * datasource type selections.
	 * <p>
	 * Fields using this constructor will only create a DatasourceEditor when
	 * necessary, i.e. to match the current state.
	 *
	 * @param init
	 *            initialization context
	 * @param parent
	 *            parent composite
	 * @param editor_types
	 *            array of editor types to select. Entries that return false for
	 *            DataSourceEditorEntry.isEnabled() are discarded
	 */
	public SelectableDatasourceEditor(DatasourceEditorInitializationContext init,
			Composite parent, DataSourceEditorEntry[] editor_types)
	{
		this(init, parent, editor_types, false);
	}

	/**
	 * Instantiate a new datasource selection editor, with the option of
	 * pre-creating all datasource editors.
	 *
	 * @param init
	 *            initialization context
	 * @param parent
	 *            parent composite
	 * @param editor_types
	 *            array of editor types to select. Entries that return false for
	 *            DataSourceEditorEntry.isEnabled() are discarded
	 * @param precreate
	 *            pre-create all visual editor entries, instead of one at a
	 *            time. The selecteable entries are determined by the previous
	 *            argument
	 */
	public SelectableDatasourceEditor(DatasourceEditorInitializationContext init,
			Composite parent, DataSourceEditorEntry[] editor_types, boolean precreate)
	{
		super(init, parent);

		_editor_entries = editor_types;
		_visible_entries = new ArrayList<DataSourceEditorEntry>(
				editor_types.length);

		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new GridLayout(3, false));

		Label l = new Label(_body, SWT.NONE);
		l.setText(TextFactory.getText("Datasource")); //$NON-NLS-1$
		l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		_type_chooser = new Combo(_body, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Must run after _type_chooser is assigned, because it empties and refills the combo. It
		// also fills _visible_entries with every enabled entry, which is the list the precreate
		// loop below walks.
		refreshSelectableEditors(DataSource.class);
		_type_chooser.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false));
		_type_chooser.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				showSelectedEditor();

				// In read-only mode a type switch still shows the chosen editor but reports no
				// change.
				if (!_init_context._read_only)
				{
					fireChangeEvent();
				}
			}
		});

		_editor_area = new Composite(_body, SWT.NONE);
		_editor_area_layout = new StackLayout();
		_editor_area.setLayout(_editor_area_layout);
		_editor_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3,
				1));

		// A failure here is only logged, so one broken entry does not stop construction or open a
		// dialog.
		if (precreate)
		{
			for (DataSourceEditorEntry entry : _visible_entries)
			{
				try
				{
					entry.createEditor(_init_context, _editor_area);
				}
				catch (Exception ex)
				{
					Debug.log.out(
							"SelectableDatasourceEditor.refreshSelectableEditors() - could not initialize editor for entry "
									+ entry.getClass().getSimpleName(), ex);
				}
			}
		}

		addDatasourceEditListener(new DatasourceEditListener()
		{
			@Override
			public void datasourceChanged(DataSource new_source)
			{
			}
		});
	}

	/**
	 * Updates the visible list of selectable datasource types based on the
	 * target type.
	 */
	private void refreshSelectableEditors(Class<? extends DataSource> target_type)
	{
		// The combo and the list are cleared together to keep their indices aligned.
		_type_chooser.removeAll();
		_visible_entries.clear();

		// A null target type leaves both empty, which hides the chooser below.
		if (target_type == null)
		{
			// no selections
		}
		else
		{
			for (DataSourceEditorEntry entry : _editor_entries)
			{
				// An entry is offered only when its source type is the target type or a subtype of
				// it.
				if (entry.isEnabled() && target_type.isAssignableFrom(entry._source_type))
				{
					_visible_entries.add(entry);
					_type_chooser.add(entry._label);
				}
			}
		}

		_type_chooser.setVisible(!_visible_entries.isEmpty());
	}

	@Override
	public Control getControl()
	{
		return _body;
	}

	@Override
	public DataSource getSource()
	{
		if (_active_editor == null)
		{
			return null;
		}

		return _active_editor.getSource();
	}

	@Override
	public String isValid()
	{
		if (_active_editor != null)
		{
			return _active_editor.isValid();
		}

		return null;
	}

	/**
	 * @return current editor, if any
	 */
	public DatasourceEditor getActiveEditor()
	{
		return _active_editor;
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext context)
	{
		_selection_context = context;
		refreshSelectableEditors(context != null ? context.getAllowedReplacementType()
				: null);

		// The first visible entry whose canEdit accepts the context wins. If creating its editor
		// throws, matchindex stays negative and the next accepting entry gets a try. Every entry
		// that is not the match has its editor cleared.
		int matchindex = -1;
		int idx = 0;
		for (DataSourceEditorEntry entry : _visible_entries)
		{
			if (matchindex < 0 && entry.canEdit(context))
			{
				try
				{
					DatasourceEditor editor = entry.peekEditor();

					if (editor == null)
					{
						editor = entry.createEditor(_init_context, _editor_area);
					}

					// This is null when setSource was given a null context; the editor then keeps
					// whatever source it had.
					if (_selection_context != null)
					{
						editor.setSource(_selection_context);
					}

					switchToEditor(editor);

					matchindex = idx;
					_type_chooser.select(matchindex);
				}
				catch (Exception ex)
				{
					handleEditorCreationFailure(entry, ex);
				}
			}
			else // clean up not-found editors
			{
				entry.clearEditor();
			}

			idx++;
		}

		// With no match, the reused unknown editor is shown only when the context carries a
		// source. Otherwise the editor area is emptied.
		if (matchindex < 0)
		{
			DatasourceEditor editor = null;

			if (context != null && context.getSource() != null)
			{
				if (_unknown_editor == null)
				{
					_unknown_editor = new UnknownDatasourceEditor(_init_context,
							_editor_area);
				}

				_unknown_editor.setSource(context);
				editor = _unknown_editor;
			}

			switchToEditor(editor);
			_type_chooser.deselectAll();
		}
	}

	private void switchToEditor(DatasourceEditor editor)
	{
		// Switching to the current editor does nothing, so the listeners are never attached twice.
		if (editor == _active_editor)
		{
			return;
		}

		if (_active_editor != null)
		{
			// Detach first so edits in the old editor stop reaching this editor's listeners.
			_active_editor.removeDatasourceEditListener(_datasource_edit_listeners);
		}

		_active_editor = editor;

		if (editor != null)
		{
			_editor_area_layout.topControl = editor.getControl();

			// Listeners are attached only when editing is allowed, matching the read-only guard in
			// the chooser listener.
			if (!_init_context._read_only)
			{
				editor.addDatasourceEditListener(_datasource_edit_listeners);
			}
		}
		else
		{
			_editor_area_layout.topControl = null;
		}

		// The stored hints are reapplied so the newly active editor receives them too.
		hint(_hints);
		_editor_area.layout(); // force change to take effect
	}

	void showSelectedEditor()
	{
		// Relies on a current selection: an index of -1 would make get throw
		// IndexOutOfBoundsException.
		showEditor(_visible_entries.get(_type_chooser.getSelectionIndex()));
	}

	private boolean showEditor(DataSourceEditorEntry entry)
	{
		try
		{
			DatasourceEditor editor = entry.peekEditor();

			// The selection context is pushed only into a newly created editor; an existing editor
			// keeps its own source.
			if (editor == null)
			{
				editor = entry.createEditor(_init_context, _editor_area);

				if (_selection_context != null)
				{
					editor.setSource(_selection_context);
				}
			}

			switchToEditor(editor);

			return true;
		}
		catch (Exception ex)
		{
			handleEditorCreationFailure(entry, ex);
			return false;
		}
	}

	/**
	 * Show the specified editor type.
	 * <p>
	 * If there is more than one editor configured for the same class type, the
	 * first one found will be used.
	 *
	 * @param editortype
	 * @return true if an editor of the specified type could be set
	 */
	public boolean showEditor(Class<? extends DatasourceEditor> editortype)
	{
		for (DataSourceEditorEntry entry : _editor_entries)
		{
			// The first entry of this editor type decides the result. If showing it fails, the
			// search stops and false is returned rather than trying later entries.
			if (entry._editor_type == editortype)
			{
				if (showEditor(entry))
				{
					// The combo only lists visible entries, so its index comes from that list.
					int idx = _visible_entries.indexOf(entry);
					if (idx < 0)
					{
						_type_chooser.deselectAll();
					}
					else
					{
						_type_chooser.select(idx);
					}
					return true;
				}
				else
				{
					break;
				}
			}
		}

		return false;
	}

	private void handleEditorCreationFailure(DataSourceEditorEntry entry,
			Exception ex)
	{
		// Logs the failure, then tells the user the source type being edited and the type the
		// entry targets. The first name is null when there is no selection context or it has no
		// source type.
		Debug.log.out("DatasourceSelectionEditor.datasourceTypeSelected()", ex);

		String inittype_name = null;

		if (_selection_context != null)
		{
			Class<?> selection_type = _selection_context.getSourceType();
			if (selection_type != null)
			{
				inittype_name = selection_type.getSimpleName();
			}
		}

		String targettypename = entry._source_type.getSimpleName();

		InternalSoftwareErrorDialog dialog = new InternalSoftwareErrorDialog(
				_body.getShell(), TextFactory.getText(
						"DatasourceEditorGroup.error", new Object[] { inittype_name, //$NON-NLS-1$
						targettypename }), _init_context._testcase);

		dialog.open();

		return;
	}

	@Override
	public void hint(Map<String, Object> hints)
	{
		// Stored even when the active editor is not Hintable, so switchToEditor can pass the hints
		// on to a later editor.
		_hints = hints;

		if (_active_editor instanceof Hintable)
		{
			((Hintable) _active_editor).hint(_hints);
		}
	}

	/**
	 * Starts as an empty map, so switchToEditor never passes null hints before hint is first
	 * called.
	 */
	private Map<String, Object> _hints = new HashMap<String, Object>();
}
