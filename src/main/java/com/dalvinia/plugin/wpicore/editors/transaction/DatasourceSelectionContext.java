/*
 * Wraps one source, or none, as a selection context and passes every other question to the parent
 * context. Without a parent, the name, charset and base value are null, and any DataSource
 * subclass is an allowed replacement.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;

/**
 * Selection context for a single datasource. The name, charset, base value and replacement type
 * come from the enclosing context, if any.
 */
public class DatasourceSelectionContext extends DatasourceEditorSelectionContext {

	/**
	 * @param source may be null, for an empty selection
	 */
	public DatasourceSelectionContext(DataSource source) {
		this(null, source);
	}

	/**
	 * @param parent the enclosing context, may be null
	 */
	public DatasourceSelectionContext(DatasourceEditorSelectionContext parent, DataSource source) {
		_parent = parent;
		_source = source;
	}

	@Override
	public String getName() {
		return _parent == null ? null : _parent.getName();
	}

	@Override
	public String getTextCharsetName() {
		return _parent == null ? null : _parent.getTextCharsetName();
	}

	@Override
	public Collection<? extends DataSource> getSources() {
		// A null source is an empty selection.
		if (_source == null) {
			// Both collections returned here are immutable, so callers must copy them before
			// adding or removing sources.
			return Collections.emptySet();
		}
		return Collections.singleton(_source);
	}

	@Override
	public Class<? extends DataSource> getAllowedReplacementType() {
		// DataSource.class is the widest bound, so a top-level context restricts nothing.
		return _parent == null ? DataSource.class : _parent.getAllowedReplacementType();
	}

	@Override
	public ByteBuffer getBaseValue() {
		return _parent == null ? null : _parent.getBaseValue();
	}

	private final DatasourceEditorSelectionContext _parent;
	private final DataSource _source;
}
