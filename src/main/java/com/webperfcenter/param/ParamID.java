/*
 * An immutable pair of dataset name and field name, compared and hashed on both names, so equal
 * pairs work as the same map key.
 */
package com.webperfcenter.param;

import java.io.Serializable;

/**
 * Names one field of one dataset.
 */
public class ParamID implements Serializable
{
	public ParamID(String dataset, String field)
	{
		_dataset = dataset;
		_field = field;
	}

	public String getDataset()
	{
		return _dataset;
	}

	public String getField()
	{
		return _field;
	}

	public boolean usesDataSet(DataSet dataset)
	{
		// Matches by name only, so it follows whatever dataset currently carries that name.
		return _dataset.equals(dataset.getName());
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ParamID && ((ParamID)o)._dataset.equals(_dataset) && ((ParamID)o)._field.equals(_field);
	}

	@Override
	public int hashCode()
	{
		return _dataset.hashCode() * 31 + _field.hashCode();
	}

	@Override
	public String toString()
	{
		// Dataset Users and field login print as Users.login.
		return _dataset + "." + _field;
	}

	private static final long serialVersionUID = 1L;

	private final String _dataset;
	private final String _field;
}
