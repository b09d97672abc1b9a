/*
 * Records one edited field and whether the edit altered the field's structure, so the tree can
 * rebuild its element instead of relabelling it.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * A field edited in the {@link FieldEditorDialog}. A structural change (e.g. another parser) changes
 * the field's children, so its tree element is rebuilt rather than relabelled.
 */
public class FieldChange
{
	public FieldChange(FieldFacade field)
	{
		this(field, false);
	}

	public FieldChange(FieldFacade field, boolean structural)
	{
		_field = field;
		_structural = structural;
	}

	public FieldFacade getField()
	{
		return _field;
	}

	public boolean isStructural()
	{
		return _structural;
	}

	/**
	 * Lets a later step mark an existing change as structural once it learns that the children
	 * changed.
	 */
	public void setStructural(boolean structural)
	{
		_structural = structural;
	}

	private final FieldFacade _field;
	private boolean _structural;
}
