/*
 * Gives renderers one hook to escape text for the output they write into.
 */
package com.dalvinia.datamodel.metrics;

/**
 * Where a rendered metric value goes (plain text, HTML): escapes text for that output.
 */
public interface MetricRenderingContext
{
	String escape(String text);
}
