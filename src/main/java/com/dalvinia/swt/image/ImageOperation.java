/*
 * Serves as the base for a single image-processing step: subclasses implement processImage and
 * read their input through the conversion helpers. A source given as an AWT BufferedImage, SWT
 * Image, SWT ImageData or encoded bytes is kept as given and converted on demand. Bytes are
 * decoded with ImageIO, and images cross between AWT and SWT through SwtUtils. execute runs the
 * step, stores the resulting Image and records the outcome, while the listener slot lets a
 * processor report completion.
 */
package com.dalvinia.swt.image;

import com.webperfcenter.util.Debug;
import com.dalvinia.swt.SwtUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public abstract class ImageOperation {
	
	/**
	 * Three-state outcome: null until execute finishes, then true or false.
	 */
	private Boolean _success = null;
	protected Display _display;
	protected Object _source;
	/**
	 * Assigned only when processImage returns normally; it stays null before execute and after a
	 * failure.
	 */
	private Image _result;
	private ImageOperationListener _listener;
	
	/**
	 * Base class for image processing operations.
	 * @param original - the AWT BufferedImage, SWT Image, SWT ImageData or byte[] to be processed
	 * @param display - SWT display
	 */
	protected ImageOperation(Object original, Display display) {
		if (original == null || display == null) {
			throw new IllegalArgumentException("Parameters cannot be null");
		}
		_source = original;
		_display = display;
	}

	public void setListener(ImageOperationListener listener) {
		_listener = listener;
	}
	
	public ImageOperationListener getListener() {
		return _listener;
	}
	
	/**
	 * Get the image AFTER being processed
	 */
	public Image getResult() {
		return _result;
	}

	/**
	 * Whether or not the operation has been completed yet
	 */
	public boolean isComplete() {
		// Becomes true once execute has finished, because both the success path and the failure
		// path assign _success.
		return _success != null;
	}
	
	/**
	 * Whether the operation completed successfully or not.
	 * A false result means processing encountered an error.
	 * True means the operation completed.
	 */
	public boolean isSuccess() {
		return _success;
	}
	
	public void execute() {
		try {
			// Any Throwable from processImage, including the IllegalArgumentException the helpers
			// throw for an unsupported source, is caught here, logged and recorded as a failure.
			_result = processImage();
			_success = true;
		} 
		catch (Throwable t) {
			_success = false;
			Debug.log.out("ImageOperation.execute()", t);
		}
	}
	
	/**
	 * Perform the image operation and return the resulting image
	 */
	public abstract Image processImage();
	
	/**
	 * An AWT source is returned unchanged, bytes are decoded and give null on an IOException, and
	 * SWT sources go through their ImageData to SwtUtils.convertToAWT.
	 */
	protected BufferedImage getSourceAsBufferedImage() {
		if (_source instanceof BufferedImage) { 
			return (BufferedImage)_source;
		} else if (_source instanceof byte[]) {
			BufferedImage buffered_image;
			try {
				// ImageIO.read also returns null when no registered reader recognizes the bytes,
				// so a null result can come from either path.
				buffered_image = ImageIO.read(ImageIO.createImageInputStream(new ByteArrayInputStream((byte[])_source)));
			} catch (IOException e) {
				return null;
			}
			return buffered_image;
		} else if (_source instanceof Image) {
			return SwtUtils.convertToAWT(((Image)_source).getImageData());
		} else if (_source instanceof ImageData) {
			return SwtUtils.convertToAWT((ImageData)_source);
		} else {
			throw new IllegalArgumentException("Source image must be an AWT BufferedImage, SWT Image, SWT ImageData or byte[]");
		}
	}
	
	/**
	 * Image and ImageData sources need no decoding; AWT and byte sources are converted with
	 * SwtUtils.convertToSWT, and undecodable bytes give null.
	 */
	protected ImageData getSourceAsSwtImageData() {
		if (_source instanceof Image) { 
			return ((Image)_source).getImageData();
		} else if (_source instanceof ImageData) {
			return (ImageData)_source;
		} else {
			BufferedImage awt_image;
			if (_source instanceof BufferedImage) {
				awt_image = (BufferedImage)_source;
			} else if (_source instanceof byte[]) {
				try {
					awt_image = ImageIO.read(ImageIO.createImageInputStream(new ByteArrayInputStream((byte[])_source)));
				} catch (IOException e) {
					return null;
				}
			} else {
				throw new IllegalArgumentException("Source image must be an AWT BufferedImage, SWT Image, SWT ImageData or byte[]");
			}
			return SwtUtils.convertToSWT(awt_image);
		}
	}
	
	/**
	 * An Image source is returned itself, while every other source produces a new Image on
	 * _display, which holds native resources until it is disposed.
	 */
	protected Image getSourceAsSwtImage() {
		if (_source instanceof Image) { 
			return (Image)_source;
		} else if (_source instanceof ImageData) {
			return new Image(_display, (ImageData)_source);
		} else {
			BufferedImage awt_image;
			if (_source instanceof BufferedImage) {
				awt_image = (BufferedImage)_source;
			} else if (_source instanceof byte[]) {
				try {
					awt_image = ImageIO.read(ImageIO.createImageInputStream(new ByteArrayInputStream((byte[])_source)));
				} catch (IOException e) {
					return null;
				}
			} else {
				throw new IllegalArgumentException("Source image must be an AWT BufferedImage, SWT Image, SWT ImageData or byte[]");
			}
			return new Image(_display, SwtUtils.convertToSWT(awt_image));
		}
	}
}
