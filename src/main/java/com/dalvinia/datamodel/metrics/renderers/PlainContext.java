/*
 * Returns text unchanged, for output where HtmlContext's entities would show up literally.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/** Renders metric values as plain text. */
public class PlainContext implements MetricRenderingContext
{
	public static final PlainContext INSTANCE = new PlainContext();

	public String escape(String text)
	{
		return text;
	}
}
