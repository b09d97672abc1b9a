/*
 * Paints a source image stretched to a fixed display size, building the scaled copy lazily on
 * first paint and reusing it afterwards. Setting a new source image or display size drops the
 * cached copy so the next paint rebuilds it. Disposing the panel disposes both the current source
 * image and the scaled copy.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ImagePanel extends Canvas
{
	public ImagePanel(Composite parent, int style)
	{
		super(parent, style);
		addPaintListener(new PaintListener()
		{
			@Override
			public void paintControl(PaintEvent e)
			{
				ImagePanel.this.paintControl(e);
			}
		});
		addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				if(_source_image != null)
					_source_image.dispose();
				if(_scaled_image != null)
					_scaled_image.dispose();
			}
		});
	}

	public void setSourceImage(Image image)
	{
		_source_image = image;
		if(_scaled_image != null)
		{
			_scaled_image.dispose();
			_scaled_image = null;
		}
	}

	public void setDisplaySize(Point size)
	{
		_size = size;
		if(_scaled_image != null)
		{
			_scaled_image.dispose();
			_scaled_image = null;
		}
	}

	/**
	 * Ignores both hints and returns the size from setDisplaySize, so layouts give the panel
	 * exactly that size, 0 by 0 until one is set.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		return _size;
	}

	private void paintControl(PaintEvent e)
	{
		if(_source_image == null)
			return;

		final GC gc = e.gc;
		// Copies only the damaged region from the cached image to the same place, so a partial
		// repaint doesn't redraw the whole panel.
		gc.drawImage(getScaledImage(), e.x, e.y, e.width, e.height, e.x, e.y,
				e.width, e.height);
	}

	private Image getScaledImage()
	{
		if(_scaled_image == null)
		{
			_scaled_image = new Image(getDisplay(), _size.x, _size.y);
			final GC gc = new GC(_scaled_image);
			// Scaling is done once with smoothing and then cached until the size or source image
			// changes or the panel is disposed.
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			// Stretches the full source bounds into _size, so a 400x300 source shown at 200x100 is
			// halved in width and cut to a third in height.
			gc.drawImage(_source_image, 0, 0, _source_image.getBounds().width,
					_source_image.getBounds().height, 0, 0, _size.x, _size.y);
			gc.dispose();
		}
		return _scaled_image;
	}

	private Image _source_image = null;
	private Image _scaled_image = null;
	private Point _size = ImagePanel.INVISIBLE;
	private static final Point INVISIBLE = new Point(0, 0);
}
