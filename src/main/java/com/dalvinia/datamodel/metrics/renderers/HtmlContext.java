/*
 * Escapes the four HTML-special characters in rendered text.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/** Renders metric values into HTML (reports). */
public class HtmlContext implements MetricRenderingContext
{
	public static final HtmlContext INSTANCE = new HtmlContext();

	public String escape(String text)
	{
		// The ampersand goes first so that the entities added after it are not escaped again:
		// "<a&b>" becomes "&lt;a&amp;b&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
