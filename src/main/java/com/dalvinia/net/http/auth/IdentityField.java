/*
 * Lets code handle identity fields generically: each constant calls its matching getter, and
 * mapFields collects the ones that are not null.
 */
package com.dalvinia.net.http.auth;

import java.util.EnumMap;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * The fields an {@link Identity} can have.
 */
public enum IdentityField
{
	USERNAME
	{
		@Override
		public DataSource getSource(Identity id)
		{
			return id.getUsernameSource();
		}
	},
	PASSWORD
	{
		@Override
		public DataSource getSource(Identity id)
		{
			return id.getPasswordSource();
		}
	},
	DOMAIN
	{
		@Override
		public DataSource getSource(Identity id)
		{
			return id.getDomainSource();
		}
	},
	WORKSTATION
	{
		@Override
		public DataSource getSource(Identity id)
		{
			return id.getWorkstationSource();
		}
	};

	public abstract DataSource getSource(Identity id);

	/** The fields the identity has (a null identity has none), each with its source. */
	public static EnumMap<IdentityField, DataSource> mapFields(Identity id)
	{
		// An EnumMap iterates in declaration order, so callers see username, password, domain,
		// then workstation. A missing field has no key at all, not a null value.
		EnumMap<IdentityField, DataSource> fields = new EnumMap<IdentityField, DataSource>(IdentityField.class);
		if (id == null)
		{
			return fields;
		}
		for (IdentityField field : values())
		{
			DataSource source = field.getSource(id);
			if (source != null)
			{
				fields.put(field, source);
			}
		}
		return fields;
	}
}
