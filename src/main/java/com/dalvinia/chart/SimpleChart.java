/*
 * Builds a line chart from whole arrays of points given up front, with no legend.
 */
package com.dalvinia.chart;

/**
 * A line chart whose points are given once, e.g. the users over time that a test plan simulation
 * predicts.
 */
public class SimpleChart extends LineChart
{
	public SimpleChart(String title, String x_label, String y_label)
	{
		super(title, x_label, y_label, false);
	}

	/** Adds a series of points; xs and ys have the same length. */
	public void addSeries(String name, double[] xs, double[] ys)
	{
		// One lock hold covers the whole series, so a chart created under the lock sees either
		// none of these points or all of them.
		synchronized (getModificationLock())
		{
			// Pairs xs[i] with ys[i]. A shorter ys throws after the earlier points are already
			// added, and extra ys values are ignored.
			for (int i = 0; i < xs.length; i++)
				getSeries(name).add(xs[i], ys[i]);
		}
	}
}
