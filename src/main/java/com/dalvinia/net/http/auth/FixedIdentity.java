/*
 * Holds four plain strings and exposes each one both directly and as a data source, so it can
 * serve wherever an Identity is expected. Equality and hashing cover all four fields, which lets
 * it work as a map key when identities are counted. It never reports pro content.
 */
package com.dalvinia.net.http.auth;

import java.io.Serializable;
import java.util.Objects;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

/**
 * An identity of fixed values: username, password and, for NTLM, domain and workstation (each may
 * be null).
 */
public class FixedIdentity implements Identity, Serializable
{
	public FixedIdentity(String username, String password, String domain, String workstation)
	{
		_username = username;
		_password = password;
		_domain = domain;
		_workstation = workstation;
	}

	public String getUsername()
	{
		return _username;
	}

	public String getPassword()
	{
		return _password;
	}

	public String getDomain()
	{
		return _domain;
	}

	public String getWorkstation()
	{
		return _workstation;
	}

	public DataSource getUsernameSource()
	{
		return toSource(_username);
	}

	public DataSource getPasswordSource()
	{
		return toSource(_password);
	}

	public DataSource getDomainSource()
	{
		return toSource(_domain);
	}

	public DataSource getWorkstationSource()
	{
		return toSource(_workstation);
	}

	public boolean hasProContent()
	{
		return false;
	}

	private static DataSource toSource(String value)
	{
		// A null field yields no source, so IdentityField.mapFields leaves that field out. Each
		// call builds a new source object.
		return value == null ? null : new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), value);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof FixedIdentity))
		{
			return false;
		}
		FixedIdentity other = (FixedIdentity)o;
		// Objects.equals treats two null fields as equal.
		return Objects.equals(_username, other._username) && Objects.equals(_password, other._password)
				&& Objects.equals(_domain, other._domain) && Objects.equals(_workstation, other._workstation);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(_username, _password, _domain, _workstation);
	}

	@Override
	public String toString()
	{
		// With a domain, the result is the domain, a backslash, then the user name. Without a
		// domain, a null user name prints as the text null.
		return _domain == null ? String.valueOf(_username) : _domain + "\\" + _username;
	}

	private final String _username;
	private final String _password;
	private final String _domain;
	private final String _workstation;

	private static final long serialVersionUID = 1L;
}
