/*
 * Checked exception for a dataset or field that the parameter provider does not know; its message
 * is built from the ParamID's dataset.field text.
 */
package com.webperfcenter.param;

/**
 * The dataset or field asked for is not known to the parameter provider.
 */
public class MissingParameterException extends Exception
{
	public MissingParameterException(ParamID param)
	{
		super("no dataset field " + param);
	}

	private static final long serialVersionUID = 1L;
}
