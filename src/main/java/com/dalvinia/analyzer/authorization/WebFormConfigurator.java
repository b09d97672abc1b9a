/*
 * Holds, for each identity field, the form field usages found in a test case. assignValues maps
 * the identity to data sources once and gives each usage the source for its field.
 */
package com.dalvinia.analyzer.authorization;

import java.util.List;
import java.util.Map;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * The web form login found in a test case: the identity recorded in it and, for each identity
 * field, the form fields that sent it. Assigning an identity makes those form fields send its
 * values.
 */
public class WebFormConfigurator
{
	/** A form field of the test case that sends one identity field. */
	public interface FieldUsage
	{
		void assign(DataSource source);
	}

	public WebFormConfigurator(FixedIdentity recorded, Map<IdentityField, List<FieldUsage>> usages)
	{
		// Keeps the caller's map itself rather than a copy, so later changes to it show in
		// assignValues.
		_recorded = recorded;
		_usages = usages;
	}

	public FixedIdentity getRecordedIdentity()
	{
		return _recorded;
	}

	/** Each form field found gets the identity's source for its field; fields the identity lacks are left as recorded. */
	public void assignValues(Identity id)
	{
		// Skips fields that have no source in the identity; one source can go to several usages of
		// the same field.
		Map<IdentityField, DataSource> sources = IdentityField.mapFields(id);
		for (Map.Entry<IdentityField, List<FieldUsage>> entry : _usages.entrySet())
		{
			DataSource source = sources.get(entry.getKey());
			if (source != null)
				for (FieldUsage usage : entry.getValue())
					usage.assign(source);
		}
	}

	private final FixedIdentity _recorded;
	private final Map<IdentityField, List<FieldUsage>> _usages;
}
