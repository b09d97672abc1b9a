/*
 * Unchecked, so code that reads values need not declare it; ParameterProvider.getValue throws it
 * both for unknown fields and for datasets with no row left to take.
 */
package com.webperfcenter.param;

/**
 * A value was asked for and there is none left: a dataset that is not reusable ran out of rows,
 * or an extractor found nothing to extract.
 */
public class OutOfDataError extends RuntimeException
{
	public OutOfDataError(String message)
	{
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
