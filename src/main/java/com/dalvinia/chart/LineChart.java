/*
 * Keeps named XY series in one shared collection and builds a JFreeChart line chart from them. All
 * series changes go through the modification lock inherited from WpiChart, the same lock writePng
 * holds while it calls createChart. Series are made on first use by name, and each one gets its
 * color from its index.
 */
package com.dalvinia.chart;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/** A line chart of one or more series of (x, y) points. */
public class LineChart extends WpiChart
{
	public LineChart(String title, String x_label, String y_label, boolean legend)
	{
		_title = title;
		_x_label = x_label;
		_y_label = y_label;
		_legend = legend;
	}

	/** Colors the axis line, ticks and labels. */
	public static void setAxisAppearance(ValueAxis axis, Color color)
	{
		axis.setAxisLinePaint(color);
		axis.setTickMarkPaint(color);
		axis.setTickLabelPaint(color);
		axis.setLabelPaint(color);
	}

	/** The series with the name, added when new. */
	public XYSeries getSeries(String name)
	{
		// Looking up and adding a series under one lock means two threads asking for the same new
		// name cannot add it twice.
		synchronized (getModificationLock())
		{
			int index = _data.getSeriesIndex(name);
			if (index >= 0)
				return _data.getSeries(index);
			// The two flags let JFreeChart keep the points sorted by x and allow several points
			// with the same x.
			XYSeries series = new XYSeries(name, true, true);
			_data.addSeries(series);
			return series;
		}
	}

	public void addPoint(String series, double x, double y)
	{
		// Java monitors are reentrant, so the nested lock taken in getSeries does not deadlock.
		// Holding the lock here makes finding the series and adding the point one step.
		synchronized (getModificationLock())
		{
			getSeries(series).add(x, y);
		}
	}

	@Override
	public JFreeChart createChart(Color background)
	{
		// The legend follows the constructor flag; tooltips and URLs are off.
		JFreeChart chart = ChartFactory.createXYLineChart(_title, _x_label, _y_label, _data, PlotOrientation.VERTICAL, _legend,
				false, false);
		chart.setBackgroundPaint(background);
		XYPlot plot = chart.getXYPlot();
		Color[] colors = WpiChartFactory.getDefaultColorList();
		// Colors repeat by index. With the eight default colors, the ninth series (index 8) gets
		// the first color again.
		for (int i = 0; i < _data.getSeriesCount(); i++)
		{
			plot.getRenderer().setSeriesPaint(i, colors[i % colors.length]);
			plot.getRenderer().setSeriesStroke(i, new BasicStroke(2f));
		}
		return chart;
	}

	private final String _title;
	private final String _x_label;
	private final String _y_label;
	private final boolean _legend;
	/**
	 * Protected so subclasses can read the series, which should still be changed only under the
	 * modification lock.
	 */
	protected final XYSeriesCollection _data = new XYSeriesCollection();
}
