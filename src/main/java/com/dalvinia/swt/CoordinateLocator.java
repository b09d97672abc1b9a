package com.dalvinia.swt;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 *
 * Calculates where to place the tool tip box. The box starts at the X
 * position of the cursor and is placed above the cursor. Special cases here
 * will shift the placement to the left or clamp it to the top or left edge
 * of the desktop.
 *
 */
public class CoordinateLocator
{
	CoordinateLocator()
	{
	}

	/**
	 * Created on the first call and reused after that.
	 */
	public static CoordinateLocator getInstance()
	{
		if (_instance == null)
		{
			_instance = new CoordinateLocator();
		}
		return _instance;
	}

	/**
	 * Must run on the UI thread, because the desktop bounds come from Display.getCurrent(). The
	 * location is relative to control; the result is in display coordinates.
	 */
	public Point fitToDisplay(Point size, Point location, Control control)
	{
		// The black rectangle displayed is a fixed size, so the trick is just
		// to place it somewhere where it will be completely visible

		// Display rectangle, the entire desktop
		Rectangle rect = Display.getCurrent().getBounds();

		// Mouse pointer location
		Point mouseloc = control.toDisplay(location);

		// Where the tooltip box starts and ends
		int xdisplayStart = mouseloc.x;
		int xdisplayEnd = xdisplayStart + size.x;
		int ydisplayStart = mouseloc.y;
		int ydisplayEnd = ydisplayStart + size.y;

		int x = xdisplayStart;
		int y = ydisplayStart;

		if (_debug_progress)
		{
			Debug.log.out("Coordinate Locator.fitToDisplay() - "
					+ "Starting x,y: Ending x,y " + xdisplayStart
					+ "," + ydisplayStart + " : " + xdisplayEnd
					+ "," + ydisplayEnd );
		}

		// Test horizontal
		if (size.x > rect.width)
		{
			// Tooltip is wider than the desktop
			x = 0;
		} else
		{
			// If the end equals the width exactly, neither branch changes x, and the box stays at
			// the cursor, which still fits.
			if (xdisplayEnd < rect.width)
			{
				// If the box is in the desktop, leave it
				x = xdisplayStart;
			} else
			{
				if (xdisplayEnd > rect.width)
				{
					// If the box is off to the right, move it to the left
					int moveLeft = xdisplayEnd - rect.width;
					// Shift left by the overflow. With a desktop width of 1920, the cursor at x
					// 1800 and a box width of 200, the end is 2000, moveLeft is 80 and x is 1720,
					// so the right edge lands on 1920.
					x = mouseloc.x - moveLeft;
				}
			}
		}

		// Test vertical
		if (size.y > rect.height)
		{
			// Tooltip is taller than the desktop
			y = 0;
		} else
		{
			//NOTE: upperleft corner is X1,Y1
			// Desktop has 0,0 as upper left corner
			y = ydisplayStart - size.y;
			// The box sits above the cursor. Near the top it is pinned to y 0, where it may cover
			// the cursor.
			if(y < 0)
				y = 0;
		}

		if (_debug_progress)
		{
			Debug.log.out("CoordinateLocator.fitToDisplay(): x,y " + x + " " + y);
		}
		
		return new Point(x, y);
	}

	private static CoordinateLocator _instance;
	public static boolean _debug_progress =
		DebugProperties.getDebugState("CoordinateLocator.progress");
}
