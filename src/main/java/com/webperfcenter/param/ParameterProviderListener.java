/*
 * Two callbacks: the bytes taken for a parameter, and the dataset whose row is released.
 */
package com.webperfcenter.param;

/**
 * Hears which dataset values a virtual user takes and when it lets a row go.
 */
public interface ParameterProviderListener
{
	void valueRetrieved(ParamID param, byte[] value);

	void rowReleased(String dataset);
}
