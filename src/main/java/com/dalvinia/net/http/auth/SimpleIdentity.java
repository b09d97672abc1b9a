/*
 * Stores four data sources as given, any of which may be null, and can be rebuilt from the map
 * that IdentityField.mapFields produces.
 */
package com.dalvinia.net.http.auth;

import java.io.Serializable;
import java.util.Map;

import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * An identity whose fields come from any data sources (e.g. dataset columns).
 */
public class SimpleIdentity implements Identity, Serializable
{
	public SimpleIdentity(DataSource username, DataSource password, DataSource domain, DataSource workstation)
	{
		_username = username;
		_password = password;
		_domain = domain;
		_workstation = workstation;
	}

	public SimpleIdentity(Map<IdentityField, DataSource> fields)
	{
		// A missing key yields a null field, so mapFields and this constructor round-trip.
		this(fields.get(IdentityField.USERNAME), fields.get(IdentityField.PASSWORD), fields.get(IdentityField.DOMAIN),
				fields.get(IdentityField.WORKSTATION));
	}

	public DataSource getUsernameSource()
	{
		return _username;
	}

	public DataSource getPasswordSource()
	{
		return _password;
	}

	public DataSource getDomainSource()
	{
		return _domain;
	}

	public DataSource getWorkstationSource()
	{
		return _workstation;
	}

	/** Any field that is not a constant (a dataset column, a user variable...) is pro content. */
	public boolean hasProContent()
	{
		// mapFields skips null fields, so an identity with no fields, or with only constants,
		// reports false.
		for (DataSource source : IdentityField.mapFields(this).values())
		{
			if (!(source instanceof ConstantDataSource))
			{
				return true;
			}
		}
		return false;
	}

	private final DataSource _username;
	private final DataSource _password;
	private final DataSource _domain;
	private final DataSource _workstation;

	private static final long serialVersionUID = 1L;
}
