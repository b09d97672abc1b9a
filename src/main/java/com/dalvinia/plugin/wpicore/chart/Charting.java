package com.dalvinia.plugin.wpicore.chart;

import com.dalvinia.chart.WpiChartFactory;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Chart utility functions
 */
public class Charting
{
	/**
	 * Used to convert the default WPI Chart Color list into a SWT color. The colors are
	 * cached and recreated if they have been disposed.
	 * @param index wraps around the size of the color list.
	 * @return a SWT Color. You do not need to dispose the color.
	 */
	public static Color convertDefaultChartSWTColor(int index) {
		// % keeps the sign, so a negative index gives a negative position and get() throws. An
		// empty default list makes this divide by zero.
		index %= getDefaultChartRgbs().length;
		if (SWT_COLORS == null) {
			// Filled with nulls so set(index) works for every position.
			SWT_COLORS = new ArrayList<Color>();
			for (int i = 0; i < getDefaultChartRgbs().length; i++)
				SWT_COLORS.add(i, null);
		}
		// Colors disposed elsewhere are rebuilt on the default display.
		if (SWT_COLORS.get(index) == null || (SWT_COLORS.get(index).isDisposed())) {
			SWT_COLORS.set(index, new Color(Display.getDefault(), convertDefaultChartColor(index)));
		}
		return SWT_COLORS.get(index);
	}
	
	/**
	 * Used to convert the default WPI Chart Color list into a SWT RGB.
	 * @param index wraps around the size of the color list.
	 * @return the RGB of the default chart color
	 */
	public static RGB convertDefaultChartColor(int index) {
		RGB[] rgbs = getDefaultChartRgbs();
		return rgbs[index % rgbs.length];
	}

	/**
	 * Synchronized so COLORS is read and replaced by one thread at a time.
	 */
	private static synchronized RGB[] getDefaultChartRgbs() {
		RGB[] rgbs = null;
		if (COLORS != null) {
			rgbs = COLORS.get();
		}
		// The soft reference may have been cleared, and then the array is rebuilt from the factory
		// list.
		if (rgbs == null) {
			java.awt.Color[] def_colors = WpiChartFactory.getDefaultColorList();
			rgbs = new RGB[def_colors.length];
			for (int idx = rgbs.length - 1; idx >= 0; idx--) {
				java.awt.Color c = def_colors[idx];
				rgbs[idx] = new RGB(c.getRed(), c.getGreen(), c.getBlue());
			}
			COLORS = new SoftReference<RGB[]>(rgbs);
		}
		return rgbs;
	}
	
	/**
	 * Converts a SWT color into a AWT color. Static utility method.
	 * @param c unchanged
	 * @return the converted color
	 */
	public static java.awt.Color convertColor(Color c) {
		// Only red, green and blue are copied, so the AWT color is always opaque.
		return new java.awt.Color(c.getRed(), c.getGreen(), c.getBlue());
	}

	/**
	 * Same as convertColor() except that the SWT Color is also disposed
	 * @param c disposed on success or failure
	 * @return the converted color
	 */
	public static java.awt.Color convertAndDispose(Color c) {
		try
		{
			return Charting.convertColor(c);
		} finally
		{
			// The color is disposed even if conversion throws, so the caller must never use c
			// afterwards.
			c.dispose();
		}
	}
	
	private static Reference<RGB[]> COLORS = null;
	private static ArrayList<Color> SWT_COLORS = null;
}
