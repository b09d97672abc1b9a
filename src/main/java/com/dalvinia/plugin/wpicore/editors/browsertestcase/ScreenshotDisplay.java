/*
 * Shows a screenshot thumbnail on a canvas and opens the full image in a popup when the user
 * clicks it. The paint listener centres whatever image is held in _background. While the pointer
 * is inside and a screenshot is set, it also draws a pressed or unpressed overlay at the top-left
 * corner. setScreenshot and updateScreenshot choose _background: the cached empty image, the
 * screenshot's stored thumbnail, or a thumbnail built in the background by
 * SerialImageOperationProcessor and stored back on the screenshot. Entering the canvas swaps in a
 * grayscale copy of the thumbnail, and leaving it restores the normal background through
 * updateScreenshot.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.Debug;
import com.dalvinia.realbrowsers.model.steps.ScreenShot;
import com.dalvinia.swt.ImageViewer;
import com.dalvinia.swt.PopupShell;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.image.CreateGrayscaleOperation;
import com.dalvinia.swt.image.CreateThumbnailOperation;
import com.dalvinia.swt.image.ImageOperation;
import com.dalvinia.swt.image.ImageOperationListener;
import com.dalvinia.swt.image.SerialImageOperationProcessor;

import java.io.ByteArrayInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A canvas that displays a screenshot.
 */
public class ScreenshotDisplay extends Canvas {
    /**
     * Screenshot being shown; null means the empty placeholder image is painted and clicks open
     * nothing.
     */
    private ScreenShot _screenshot;
    /**
     * Image painted at the centre of the canvas; the listeners and setters below swap it between
     * the placeholder, the thumbnail and the grayscale thumbnail.
     */
    private Image _background;

    /**
     * Constructor
     */
    public ScreenshotDisplay(Composite parent) {
        // With NO_BACKGROUND, SWT does not fill the control before painting, so only what the
        // paint listener draws appears.
        super(parent, SWT.NO_BACKGROUND);

        // Starts on the placeholder so painting has an image even before setScreenshot is called.
        _background = WPImageCache.getInstance().getImage("empty_screenshot.png");

        addPaintListener(new PaintListener() {
            // Centres the image in the event area: a 100x80 image in a 120x90 area is drawn at
            // (10, 5), and a larger image gets negative offsets and is cropped evenly on both
            // sides.
            public void paintControl(PaintEvent e)
            {
                // we have the background screenshot (or blank image)
                e.gc.drawImage(_background,
                        (e.width - _background.getBounds().width) / 2,
                        (e.height - _background.getBounds().height) / 2);

                // if there's a screenshot, show the overlay for manipulating it
                if (_mouse_in && (_screenshot != null))
                {
                    // The pressed overlay is drawn while the button is held, so mouseDown and
                    // mouseUp each change the look.
                    if (_mouse_down)
                    {
                        e.gc.drawImage(WPImageCache.getInstance().getImage("ClickToEnlageOverlay-MouseDown.png"), 0, 0);
                    }
                    else
                    {
                        e.gc.drawImage(WPImageCache.getInstance().getImage("ClickToEnlageOverlay.png"), 0, 0);
                    }
                }
            }
        });

        addMouseListener(new MouseListener() {
            public void mouseDoubleClick(MouseEvent e) {  }

            public void mouseDown(MouseEvent e) {
                // redraw() only queues a repaint, so the flag set on the next line is already in
                // place when the paint runs.
                redraw();
                _mouse_down = true;
            }

            public void mouseUp(MouseEvent e) {
                redraw();
                _mouse_down = false;

                // open a new PopupImageViewer to see the screenshot
                if (_screenshot != null && _screenshot.getFullScreenshot() != null)
                {
                    // The popup opens only when full image bytes exist; a screenshot that has only
                    // a thumbnail opens nothing.
                    PopupImageViewer viewer = new PopupImageViewer(
                            getDisplay().getActiveShell(),
                            _screenshot.getFullScreenshot());

                    // Maps a rectangle at the canvas's own origin into display coordinates (null
                    // target), sized to the initial popup size plus 30 on each axis; with the
                    // defaults it is 930 by 630 pixels, anchored at the canvas's top-left on
                    // screen.
                    Rectangle r = getShell().getDisplay().map(ScreenshotDisplay.this,
                            null,
                            new Rectangle(0, 0, POPUP_VIEWER_INITIAL_WIDTH + 30, POPUP_VIEWER_INITIAL_HEIGHT + 30));

                    viewer.open(r);
                }
            }
        });

        addMouseTrackListener(new MouseTrackListener() {
            public void mouseEnter(MouseEvent e) {  // don't actually need to redraw here
                _mouse_in = true;

                // if we have a screenshot, switch the cursor to show one can be enlarged
                if (_screenshot != null)
                {
                    // this notifies the user that they can click on
                    // the screenshot thumbnail to enlarge it
                    setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));

                    // if we have a thumbnail, make a grayscale version of it, then display it
                    if (_screenshot.getThumbnail() != null) {
                        // The grayscale copy is built asynchronously; on success it is saved on
                        // the screenshot as the light thumbnail and becomes the background until
                        // mouseExit restores the plain one.
                        SerialImageOperationProcessor.getInstance().process(
                                new CreateGrayscaleOperation(_screenshot.getThumbnail(), getDisplay()),
                                new ImageOperationListener() {
                                    @Override
                                    public void operationComplete(ImageOperation operation) {
                                        if (operation.isSuccess()) {
                                            _screenshot.setLightThumbnail(operation.getResult());

                                            _background = operation.getResult();
                                            AsyncUpdater.getInstance().redraw(ScreenshotDisplay.this);
                                        } else {
                                            Debug.log.out("ScreenshotDisplay.operationComplete() - Unable to create lightened thumbnail");
                                        }
                                    }
                                });
                    }
                }
            }

            public void mouseExit(MouseEvent e) { // only need to redraw if the thumbnail changes
                _mouse_in = false;
                // Re-running updateScreenshot puts the normal thumbnail, or the placeholder, back
                // in place of the grayscale image set on entry.
                updateScreenshot();

                // reset the cursor to indicate we can't actually click on the thumbnail
                setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            }

            public void mouseHover(MouseEvent e) {  }
        });
    }

    /**
     * Sets the screenshot to display in the canvas
     *
     * @param screenshot
     */
    public void setScreenshot(ScreenShot screenshot)
    {
        _screenshot = screenshot;
        // Chooses and requests the new background at once, so the canvas does not keep showing the
        // previous screenshot's image.
        updateScreenshot();
    }

    public void updateScreenshot()
    {
        // A screenshot without full image bytes is treated like no screenshot and shows the
        // placeholder, even if it has a thumbnail.
        if (_screenshot ==  null || _screenshot.getFullScreenshot() == null)
        {
            setNoScreenshotBackground();
        }
        else
        {
            setScreenshotBackground();
        }
    }

    private void setNoScreenshotBackground() {
        _background = WPImageCache.getInstance().getImage("empty_screenshot.png");
        AsyncUpdater.getInstance().redraw(this);
    }

    private void setScreenshotBackground() {
        // A thumbnail already stored on the screenshot is used directly; otherwise one is built at
        // 120 by 90 and stored on it, so later calls skip the work.
        if (_screenshot.getThumbnail() != null) {
            _background = _screenshot.getThumbnail();
            AsyncUpdater.getInstance().redraw(this);
        } else {
            // Captured so the callback can tell whether setScreenshot switched screenshots while
            // the thumbnail was being made.
            final ScreenShot screenshot = _screenshot;
            SerialImageOperationProcessor.getInstance().process(
                    new CreateThumbnailOperation(_screenshot.getFullScreenshot(),
                            getDisplay(), SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT),
                    new ImageOperationListener() {
                        @Override
                        public void operationComplete(ImageOperation operation) {
                            if (operation.isSuccess()) {
                                screenshot.setThumbnail(operation.getResult());

                                // The thumbnail is kept on its own screenshot either way, but it
                                // becomes the background only if that screenshot is still the one
                                // displayed.
                                if (screenshot == _screenshot) {
                                    _background = operation.getResult();
                                    AsyncUpdater.getInstance().redraw(ScreenshotDisplay.this);
                                }
                            } else {
                                Debug.log.out("ScreenshotDisplay.operationComplete() - Unable to create thumbnail");
                            }
                        }
                    });
        }
    }


    /**
     * Members used to determine if we need to show the overlay, and how to render it
     */
    private boolean _mouse_in = false;
    private boolean _mouse_down = false;

    /**
     * Thumbnail size, used both for generated thumbnails and for the layout hints in setSizeHints.
     */
    private static int SCREENSHOT_WIDTH = 120;
    private static int SCREENSHOT_HEIGHT = 90;

    /**
     * Initial popup size; the click handler adds 30 to each value for the rectangle it hands to
     * the popup.
     */
    public static int POPUP_VIEWER_INITIAL_WIDTH = 900;
    public static int POPUP_VIEWER_INITIAL_HEIGHT = 600;

    /**
     * Shell used to show the full size screenshot to the user
     */
    class PopupImageViewer extends PopupShell {
        private ImageViewer _viewer;
        private ImageData _image_data;

        /**
         * Constructor
         */
        PopupImageViewer(Shell parent, byte[] image) {
            super(parent);
            // Decodes the full screenshot bytes with SWT's ImageData, which throws if the bytes
            // are not an image format SWT can read.
            _image_data = new ImageData(new ByteArrayInputStream(image));
            _viewer.setImageData(_image_data);
        }

        /*
         * @see PopupShell#createContents(Shell)
         */
        @Override
        protected Control createContents(Shell shell) {
            // create the viewer, which will hold the ImageData once it's available
            _viewer = new ImageViewer(shell);

            // add a listener to listen to mouse button up events
            _viewer.addListener(SWT.MouseUp, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // Any mouse-up on the image hides the popup, so one click both views and
                    // closes it.
                    setVisible(false);
                }
            } );
            return _viewer;
        }

        /*
         * @see PopupShell#getChildSize()
         */
        @Override
        protected Point getChildSize(Rectangle rect) {
            // Gives the popup the image's natural pixel size, ignoring the rectangle passed in.
            return new Point(_image_data.width, _image_data.height);
        }
    }

    /**
     * Fills in the thumbnail size as width and height hints and returns the same GridData, so
     * callers can size the canvas in one expression.
     */
    public static GridData setSizeHints(GridData layout_data) {
        layout_data.widthHint = SCREENSHOT_WIDTH;
        layout_data.heightHint = SCREENSHOT_HEIGHT;
        return layout_data;
    }
}
