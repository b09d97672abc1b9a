/*
 * Shows a tree of the datasource hierarchy beside a SelectableDatasourceEditor in a horizontal
 * sash. When the tree selection changes, the selected source is loaded into the inner editor. When
 * the inner editor reports an edit, each selected source is replaced by the edited one throughout
 * the root. The tree is then rebuilt and the change is passed on to this editor's own listeners.
 * _root_source, _active_selection and _dirty hold the shared state. Whenever this class drives the
 * tree or the inner editor itself, it first detaches itself as their listener, so its own calls
 * are not taken as user actions.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.editors.abstracted.Hintable;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Edit a list of DataSources.
 */
public class DatasourceSelectionEditor extends DatasourceEditor
					implements DatasourceTreeViewerListener,
								DatasourceEditListener,
								Hintable {

	/**
	 * Editing a single datasource is the same as a single selection in the tree.
	 */
	public DatasourceSelectionEditor(DatasourceEditorInitializationContext initcontext, Composite parent) {
		super(initcontext,parent);

		_body = new SashForm(parent, SWT.SMOOTH | SWT.HORIZONTAL);

		_tree = new DatasourceTreeViewer(_body);

		// The inner editor's context is built from the outer one plus _tree, so the inner editor
		// can reach this tree.
		_editor = new SelectableDatasourceEditor(
					new DatasourceEditorInitializationContext(initcontext, _tree),
					_body
				);
		_editor.addDatasourceEditListener(this);

		// Weights of 1 and 2 give the tree one third of the width and the editor two thirds.
		_body.setWeights(new int[]{1,2});

		// A new editor has no root yet, so the editor pane is maximized and the tree is hidden.
		updateTreeVisibility();
	}

	/**
	 * Returns the root control for this editor's SWT implementation.
	 */
	@Override
	public Control getControl() {
		return _body;
	}

	/**
	 * Returns true if the user has made changes to the
	 * selection set ...
	 */
	public boolean isDirty() {
		return _dirty;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.transaction.DatasourceTreeViewerListener#selectionChanged(java.util.Collection)
	 */
	@Override
	public void selectionChanged(Collection<DataSource> sources) {
		final DataSource<?> current_source;

		// An empty selection loads the inner editor with a null source. A multiple selection
		// returns before _active_selection or the editor is touched.
		switch (sources.size()) {
		case 0:
			current_source = null;
			break;

		case 1:
			current_source = CollectionUtils.first(sources);
			break;

		default:
			// TODO: Editing multiple datasources unimplemented.
			Debug.log.out("DatasourceSelectionEditor.selectionChanged() - multi-select not yet supported here!");
			return;
		}

		_active_selection = sources;

		// Detached while loading, so any change event the inner editor fires during setSource is
		// not treated as an edit to write back into the root.
		_editor.removeDatasourceEditListener(this);
		try {
			_editor.setSource(new DatasourceSelectionContext(current_source));
		} finally {
			_editor.addDatasourceEditListener(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditListener#datasourceChanged(com.dalvinia.trainer.playback.datasource2.DataSource)
	 */
	@Override
	public void datasourceChanged(DataSource new_source) {
		// A null source is passed on to listeners but leaves the root, the selection and the dirty
		// flag unchanged.
		if (new_source == null) {
			_datasource_edit_listeners.datasourceChanged(null);
			return;
		}

		final DataSource<?> old_root_source = _root_source;
		DataSourceReplacementContext replacement_context = null;

		// The first edit becomes the root directly. Later edits map every selected source to
		// new_source and rebuild the root through replaceReferences.
		if (old_root_source == null) {
			_root_source = new_source;
		} else {
			replacement_context = new DataSourceReplacementContext();

			for (DataSource<?> selected : _active_selection) {
				replacement_context.substitueReplacement(selected, new_source);
			}

			_root_source = old_root_source.replaceReferences(replacement_context);
		}

		// Identity comparison. When the replacement returned the same root object, nothing
		// changed, so the editor is not marked dirty and no event is fired.
		if (_root_source == old_root_source) {
			return;
		}

		_dirty = true;

		// Detached so that the selection restored by setRootDataSource or showSource does not come
		// back through selectionChanged and reload the inner editor.
		_tree.removeDatasourceTreeListener(this);
		try {
			_tree.setRootDataSource(_root_source, replacement_context);
			// Only a newly created root is selected explicitly. Otherwise the previous selection
			// is re-mapped through replacement_context.
			if (old_root_source == null) {
				_tree.showSource(_root_source);
			}
		} finally {
			_tree.addDatasourceTreeListener(this);
		}

		// The selection now points at the replacement, so the next edit replaces that object.
		_active_selection = Collections.singleton(new_source);

		updateTreeVisibility();

		fireChangeEvent();
	}

	@Override
	public DataSource getSource() {
		return _root_source;
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext selection_context) {
		// May be null when the context has no sources or holds differing ones.
		_root_source = selection_context.getSource();

		_tree.removeDatasourceTreeListener(this);
		try {
			_tree.setRootDataSource(_root_source, null);
			if (_root_source != null) {
				_tree.showSource(_root_source);
				_active_selection = Collections.<DataSource>singleton(_root_source);
			} else {
				_active_selection = Collections.emptySet();
			}
		} finally {
			_tree.addDatasourceTreeListener(this);
		}

		_editor.removeDatasourceEditListener(this);
		try {
			_editor.setSource(selection_context);
		} finally {
			_editor.addDatasourceEditListener(this);
		}

		updateTreeVisibility();
	}

	/**
	 * Manages which triggers if the tree or the editor widget are visible
	 * within the sash form ...
	 */
	private void updateTreeVisibility() {
		final Control max;

		// Only a compound root shows both panes. Any other root, including null, maximizes the
		// editor and hides the tree.
		if (_root_source instanceof CompoundDataSource) {
			max = null;
		} else {
			max = _editor.getControl();
		}

		_body.setMaximizedControl(max);
	}

	/**
	 * Forwards the hints to the embeded selectable datasource editor.
	 */
	@Override
	public void hint(Map<String, Object> hints) {
		_editor.hint(hints);
	}

	// Private data ...
	private Collection<DataSource> _active_selection = Collections.emptySet();
	/**
	 * Becomes true on the first edit that changes the root. setSource does not clear it.
	 */
	private boolean						_dirty = false;
	private DataSource<?>				_root_source;
	private final DatasourceTreeViewer			_tree;
	private final SashForm						_body;
	private final SelectableDatasourceEditor	_editor;
}
