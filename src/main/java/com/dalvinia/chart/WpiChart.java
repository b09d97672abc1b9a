/*
 * Base class for charts whose data may change while they are shown. Subclasses make a JFreeChart
 * in createChart, and the data and chart creation are guarded by one lock object per chart.
 * writePng builds the chart under that lock and then renders it.
 */
package com.dalvinia.chart;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;

/**
 * Makes a JFreeChart from data that may change while it is shown: charts are created, and the data
 * changed, while holding the modification lock.
 */
public abstract class WpiChart
{
	/** A new chart on the given background, or null when there is nothing to show. */
	public abstract JFreeChart createChart(Color background);

	public Object getModificationLock()
	{
		return _lock;
	}

	/** Stops following the data (live charts); the chart is not used again. */
	public void destroy()
	{
	}

	/** Writes the chart as a PNG image (reports). */
	public void writePng(OutputStream out, int width, int height) throws IOException
	{
		JFreeChart chart;
		// Only the chart creation is locked; the PNG is encoded after the lock is released.
		synchronized (_lock)
		{
			chart = createChart(Color.WHITE);
		}
		// When createChart returns null, nothing is written to out.
		if (chart != null)
			ChartUtils.writeChartAsPNG(out, chart, width, height);
	}

	private final Object _lock = new Object();
}
