/*
 * Describes one selectable data source editor: the source class it handles, the editor class to
 * build, a label and filter attributes. The editor is built by reflection on first request, then
 * reused until clearEditor disposes its control. forEnum adapts this to a single enum constant,
 * passing the constant to the editor constructor and matching sources by identity.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;

public class DataSourceEditorEntry {
	public static interface Factory {
		DataSourceEditorEntry[] createEntries();
	}

	/**
	 * Attributes used to filter editor entries.
	 */
	public static enum Attribute {
		CONTEXTLESS,
		HTTP_REQUEST_FIELD,
		REAL_BROWSER,
		HTTP,
		SIMPLE,
		USER_STATE,
		UNCONFIGURED;
	}

	/**
	 * A null name falls back to the editor class's simple name, and duplicate attributes collapse
	 * in the EnumSet.
	 */
	public DataSourceEditorEntry(
			Class<? extends DataSource> srctype, Class<? extends DatasourceEditor> editortype,
			String name, Attribute... attributes) {
		_source_type = srctype;
		_editor_type = editortype;
		if (name != null) {
			_label = name;
		} else {
			_label = editortype.getSimpleName();
		}
		Collections.addAll(_attributes, attributes);
	}

	/**
	 * The editor class needs a public constructor taking the context, a Composite and the enum's
	 * class. Reflective failures propagate as exceptions.
	 */
	@SuppressWarnings("unchecked")
	public static <E extends Enum<E> & DataSource<?>> DataSourceEditorEntry forEnum(
			final E e, final Class<? extends DatasourceEditor> editortype,
			String txtkey, Attribute... attributes) {
		DataSourceEditorEntry entry = new DataSourceEditorEntry((Class) e.getClass(),
				editortype, txtkey, attributes) {
			@Override
			protected DatasourceEditor constructEditor(
					DatasourceEditorInitializationContext initcontext,
					Composite parent) throws Exception {
				return _editor_type.getConstructor(
						DatasourceEditorInitializationContext.class,
						Composite.class, e.getClass()).newInstance(initcontext,
						parent, e);
			}

			@Override
			public boolean canEdit(DatasourceEditorSelectionContext ds) {
				return ds.getSource() == e;
			}
		};
		return entry;
	}

	public final DatasourceEditor createEditor(
			DatasourceEditorInitializationContext initcontext, Composite parent)
			throws Exception {
		// the editor is constructed once and then reused
		if (_editor == null)
			_editor = constructEditor(initcontext, parent);
		return _editor;
	}

	protected DatasourceEditor constructEditor(
			DatasourceEditorInitializationContext initcontext, Composite parent)
			throws Exception {
		// getConstructor finds only public constructors, so the editor class needs a public
		// (context, Composite) constructor.
		return _editor_type.getConstructor(
				DatasourceEditorInitializationContext.class, Composite.class)
				.newInstance(initcontext, parent);
	}

	public DatasourceEditor peekEditor() {
		return _editor;
	}

	/**
	 * Disposing the control lets the next createEditor call build a new editor.
	 */
	public void clearEditor() {
		if (_editor != null) {
			_editor.getControl().dispose();
			_editor = null;
		}

	}

	/**
	 * Matches the selected type or any subclass of the source type, and a null type never matches.
	 */
	public boolean canEdit(DatasourceEditorSelectionContext selection) {
		Class<? extends DataSource> selectiontype = selection.getSourceType();
		return selectiontype != null
				&& _source_type.isAssignableFrom(selectiontype);
	}

	public boolean isEnabled() {
		return true;
	}

	public Set<Attribute> getAttributes() {
		// Read-only view, so callers cannot change the filter attributes.
		return Collections.unmodifiableSet(_attributes);
	}

	final Class<? extends DataSource> _source_type;
	final Class<? extends DatasourceEditor> _editor_type;
	final String _label;
	private DatasourceEditor _editor;
	private final Set<Attribute> _attributes = EnumSet.noneOf(Attribute.class);
}
