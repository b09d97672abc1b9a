package com.dalvinia.plugin.wpicore.chart;

import com.webperfcenter.util.Debug;
import com.dalvinia.chart.LineChart;
import com.dalvinia.chart.WpiChart;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.plugin.wpicore.image.ImageConverter;
import com.dalvinia.swt.async.AsyncUpdater;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

/**
 * Canvas control that displays a chart produced by a WpiChart.
 * The JFreeChart is created on a background queue; the rendered result is cached
 * as an SWT Image until the chart changes or the control is resized.
 * 
 * Intermediate rendering buffers are held by soft references so that they get
 * released on memory pressure and recreated later.
 */
public class ChartControl extends Canvas
{
	/**
	 * Creates a new ChartControl without a chart maker.
	 */
	public ChartControl(Composite parent, int swt_style) {
		// NO_BACKGROUND is safe because every paint either draws the cached image over the whole
		// area or fills the damaged area. NO_REDRAW_RESIZE is cleared so a resize repaints the
		// whole control.
		super(parent, (swt_style | SWT.NO_BACKGROUND) & ~SWT.NO_REDRAW_RESIZE);
		this.clearChartMaker();
		this.addControlListener(_responder);
		this.addDisposeListener(_responder);
		this.addPaintListener(_responder);
	}
	
	/**
	 * Set the WpiChart with which the chart will be rendered. This method must be
	 * invoked from the UI thread.
	 * @param chart_maker
	 * @param destroy_chart_maker whether the given chart maker should be destroyed when
	 * 							  the chart is removed
	 */
	public void setChart(WpiChart chart_maker, boolean destroy_chart_maker) {
		this.checkWidget();
		// Setting the same maker again keeps the current chart and cached image. The old maker is
		// destroyed under the ownership flag it was given.
		if (_chart_maker != chart_maker)
		{
			this.destroyChartMaker();
			_chart_maker = chart_maker;
		}
		// A null maker is never owned, so destroyChartMaker never calls destroy() on null.
		_destroy_chart_maker = destroy_chart_maker & (chart_maker != null);
		this.redraw();
	}
	
	/**
	 * Sets the BufferedImage mode (TYPE_*) of the Image
	 */
	public void setImageMode(int image_mode) {
		this.checkWidget();
		// Existing buffers are not reset. The new type applies only once they are reallocated
		// after a resize or after a soft reference is cleared.
		_image_mode = image_mode;
	}
	
	/**
	 * Destroys the cached Image representation of the chart if it wasn't already destroyed
	 * @return whether the image was destroyed
	 */
	boolean destroyImage() {
		// The field is swapped to null first so each image is handed off for disposal once.
		// Disposal is queued on the UI thread, so this can be called from other threads.
		Image the_image = _current_image;
		_current_image = null;
		if (the_image != null)
		{
			// destroy the image on the UI thread
			this.getDisplay().asyncExec(new Runnable() {
				public void run() {
					the_image.dispose();
				}
			});
		}

		// refresh() relies on this to request a redraw only when something was discarded.
		return the_image != null;
	}
	
	void destroyChart() {
		this.destroyImage();
		if (_current_chart != null) {
			// Detach from the old chart so its later changes no longer refresh this control.
			_current_chart.removeChangeListener(_responder);
			_current_chart = null;
		}
	}
	
	/**
	 * Destroys the chart and, if it is owned by this control, the chart maker
	 */
	void destroyChartMaker() {
		this.destroyChart();
		// Only a maker set with destroy_chart_maker true is destroyed. The field is left for the
		// caller to replace or clear.
		if (_destroy_chart_maker)
			_chart_maker.destroy();
	}
	
	/**
	 * Destroys the cache for the buffered image and the SWT image data. Does not destroy the ChartMaker
	 * nor the actual cache Image.
	 */
	void destroyInternalCaches() {
		_chart_image = null;
		_swt_image_data_cache = null;
	}
	
	/**
	 * Clears the chart maker
	 */
	void clearChartMaker() {
		_chart_maker = null;
		_destroy_chart_maker = false;
	}
	
	/**
	 * We maintain an SWT Image representation of the AWT BufferedImage so that we can avoid converting
	 * between the two on every paint event 
	 * @return the Image representation of the chart, or null if the chart is not ready
	 */
	Image getImage() {
		if (_current_image == null)
		{
			JFreeChart chart = this.getChart();
			if (chart != null)
			{
				// draw the chart at twice the resolution, then down-sample it
				// to our display resolution for better antialiasing
				int width = _dimensions.width * 2;
				int height = _dimensions.height * 2;
				BufferedImage highResImg = new BufferedImage(width, height, _image_mode);
				Graphics2D highResGfx = highResImg.createGraphics();
				highResGfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				highResGfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				highResGfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				highResGfx.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				highResGfx.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
				highResGfx.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
				highResGfx.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				highResGfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				highResGfx.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
				// This replaces the VALUE_TEXT_ANTIALIAS_ON set above, because the last value set
				// for a key is the one used.
				highResGfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR);
				// The chart lays out for the display size in logical units, while each unit covers
				// 2x2 pixels.
				highResGfx.scale(2, 2);
				chart.draw(highResGfx, new Rectangle(0, 0, _dimensions.width, _dimensions.height));
				highResGfx.dispose();
				
				// draw the high-resolution image scaled down onto the cached display-size buffer
				BufferedImage img = this.getRenderingImage();
				Graphics2D gfx = (Graphics2D) img.getGraphics();
				gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				// This is a 2:1 bicubic reduction back to display size, e.g. 800x600 to 400x300.
				gfx.drawImage(highResImg, 0, 0, _dimensions.width, _dimensions.height, null);
				gfx.dispose();
	
				// update our Image from the rendered BufferedImage caching what ImageData
				// we can in the process		
				ImageData cached = null;
				if (_swt_image_data_cache != null)
					cached = _swt_image_data_cache.get();
				// When a different ImageData is returned, the soft reference is replaced so the
				// next conversion can reuse it.
				ImageData converted = ImageConverter.convertToSWT(img, cached, true);
				if (converted != cached)
					// update the cache
					_swt_image_data_cache = new SoftReference<ImageData>(converted);
				// This Image is released only through destroyImage().
				_current_image = new Image(this.getDisplay(), converted);
			}
		}
		return _current_image;
	}
	
	/**
	 * We keep a cached BufferedImage here so that we can avoid reallocating the backing buffer
	 * on every render
	 * @return the backing buffer we use for rendering the chart
	 */
	private BufferedImage getRenderingImage() {
		BufferedImage img = null;
		if (_chart_image != null) {
			// Try to use the cached backing buffer
			img = _chart_image.get();
		}
		// The soft reference may have been cleared under memory pressure, or dropped on resize, so
		// a new buffer is built at the current size.
		if (img == null)
		{
			// Buffer doesn't exist, allocate one
			img = new BufferedImage(_dimensions.width, _dimensions.height, _image_mode);
			_chart_image = new SoftReference<BufferedImage>(img);
		}
		return img;
	}
	
	/***
	 * Returns the JFreeChart object that we are painting the widget using. The chart object is created
	 * lazily on a background queue. This call returns a JFreeChart object if available or null if the
	 * chart has not been created yet or the ChartMaker is null.
	 * @return the JFreeChart or null if it is not ready
	 */
	private JFreeChart getChart() {
		if (_current_chart == null && _chart_maker != null) {
			// getAndSet keeps at most one creation task queued. The task clears the flag, and
			// until then paintControl skips painting.
			if (!_needs_new_chart.getAndSet(true)) {
				// We only want one creation call to be submitted at one time.
				// The colors are read here on the UI thread and converted to AWT colors
				// for use by the background task.
				final Color bg = Charting.convertAndDispose(this.getBackground());
				Color fg_ = Charting.convertColor(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
				if (fg_.equals(bg))
					// The preferred shadow color matches the background - so use the normal foreground
					// instead.
					fg_ = Charting.convertAndDispose(this.getForeground());
				final Color fg = fg_;
				final Color background_paint = Charting.convertColor(this.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				MetricStorageService.getInstance().sendToAlternateQueue(new Runnable() {
					public void run() {
						// Re-read at run time because the maker may have been replaced or cleared
						// since the task was queued.
						WpiChart chart_maker = _chart_maker;
						if (chart_maker != null) {
							// This is the same lock paintControl holds, so a chart is never built
							// while a paint is rendering.
							synchronized (chart_maker.getModificationLock()) {
								try {
									JFreeChart new_chart = chart_maker.createChart(bg);
									if (new_chart == null)
										// no chart could be created; a redraw is still
										// requested in the finally block
										return;
									
									Plot plot = new_chart.getPlot();
									plot.setBackgroundPaint(background_paint);
									if (plot instanceof XYPlot) {
										XYPlot xy = (XYPlot) plot;
										LineChart.setAxisAppearance(xy.getDomainAxis(), fg);
										LineChart.setAxisAppearance(xy.getRangeAxis(), fg);
									}
									// The listener is added before the chart is published, so no
									// change after publishing is missed.
									new_chart.addChangeListener(_responder);
									// Volatile, so the UI thread sees the new chart on its next
									// paint.
									_current_chart = new_chart;
								} finally
								{
									// This must be cleared on every path, including exceptions and
									// a null chart. Otherwise no new task is ever queued and
									// paints are skipped forever.
									_needs_new_chart.set(false);
									AsyncUpdater.getInstance().redraw(ChartControl.this);
								}
							}
						} else
							// No chart maker yet
							_needs_new_chart.set(false);
					}
				});
			}
		}
		return _current_chart;
	}
	
	/**
	 * Handles all event responses in one section of code segregated by the event type
	 */
	class ChartResponder implements ChartChangeListener, ControlListener, DisposeListener, PaintListener
	{
		public void widgetDisposed(DisposeEvent evt) {
			// Order matters here: destroyChartMaker reads the ownership flag that clearChartMaker
			// resets.
			ChartControl.this.destroyChartMaker();
			ChartControl.this.destroyInternalCaches();
			ChartControl.this.clearChartMaker();
		}
		
		public void paintControl(PaintEvent evt) {
			if (_needs_new_chart.get()) {
				// The chart is still being built - skip painting until it is finished.
				return;
			}
			// The local copy keeps the lock and the null check on the same object even if setChart
			// runs meanwhile.
			WpiChart chart_maker = _chart_maker;		// Ensure we don't go null inside the try block
			if (chart_maker != null)
			{
				try
				{
					// The lock order is the maker's modification lock, then this control.
					synchronized (chart_maker.getModificationLock())
					{
						synchronized (ChartControl.this)
						{
							Image image = ChartControl.this.getImage();
							if (image != null)
								evt.gc.drawImage(image, 0, 0);
							else
								evt.gc.fillRectangle(evt.x, evt.y, evt.width, evt.height);
						}
					}
				} catch (RuntimeException re) {
					Debug.log.out("ChartControl.paintControl() - exception while rendering chart:", re);
					// Fill the damaged area so no stale or partial pixels remain, since
					// NO_BACKGROUND skips erasing.
					evt.gc.fillRectangle(evt.x, evt.y, evt.width, evt.height);
				}
			} else {
				// no chart - fill the damaged area with the background
				evt.gc.fillRectangle(evt.x, evt.y, evt.width, evt.height);
			}
		}
		
		public void controlMoved(ControlEvent evt) {
			// Don't care about the widget changing location
		}
		
		public void controlResized(ControlEvent evt) {
			// Change the dimensions of the canvas and clear the cached images so they get
			// re-created at the right size
			Point sz = ChartControl.this.getSize();
			_dimensions.width = sz.x;
			_dimensions.height = sz.y;
			// Throw out the old Images so they don't eat up memory.
			ChartControl.this.destroyInternalCaches();
			ChartControl.this.destroyImage();		
		}
		
		public void chartChanged(ChartChangeEvent evt) {
			ChartControl.this.refresh();
		}
	}

	/**
	 * Request a new render at the Widget level.
	 */
	public void refresh() {
		// Only when a cached image was discarded is a redraw requested. With no image, the next
		// paint renders anyway.
		if (this.destroyImage())
			AsyncUpdater.getInstance().redraw(this);
	}

	private int _image_mode = BufferedImage.TYPE_INT_ARGB;
	private final ChartResponder _responder = new ChartResponder();
	// The chart maker is released when the widget is disposed so that it is not leaked.
	WpiChart _chart_maker;
	/**
	 * Whether the chart maker should be destroyed when the chart is destroyed
	 */
	private boolean _destroy_chart_maker;
	
	/**
	 * the JFreeChart is what is actually being rendered; it is regenerated on demand
	 * from the WpiChart.
	 */
	private volatile JFreeChart _current_chart = null;
	/**
	 * Volatile because destroyImage may swap it from a thread other than the UI thread.
	 */
	private volatile Image _current_image = null;
	private Reference<BufferedImage> _chart_image = null;
	private Reference<ImageData> _swt_image_data_cache = null;
	/** The dimensions of the canvas; only updated when the widget gets resized */
	final Rectangle _dimensions = new Rectangle();
	/**
	 * Concurrency tool to prevent chart creation from piling up on the task queue
	 */
	private AtomicBoolean _needs_new_chart = new AtomicBoolean(false);
}
