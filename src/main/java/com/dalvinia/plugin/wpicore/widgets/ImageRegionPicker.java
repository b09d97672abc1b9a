/*
 * Shows an image on a canvas and overlays clickable rectangular regions on it. Mouse moves and
 * enters mark each region as hovered or not, and exits clear every hover. Only regions whose hover
 * state changed are repainted, with a margin around them. Painting draws the image, then each
 * region's hover outline and label. A mouse-up inside a region calls its clicked method, and
 * overlapping regions each get the call. setImage must be called before createControl because the
 * canvas is sized from the image.
 */
package com.dalvinia.plugin.wpicore.widgets;

import com.dalvinia.plugin.wpicore.ColorCache;

import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ImageRegionPicker
{

   public void setImage(Image image)
   {
      _image = image;
   }
   
   
   public void addImageRegion(ImageRegion region)
   {
      // Regions are kept in a HashSet, so paint and click order is not fixed and the same instance
      // added twice is kept once.
      _regions.add(region);
   }
   
   
   /**
    * UNDERLINE draws a line along the region's bottom edge and RECTANGULAR draws an outline, both
    * only while hovered; NO_OUTLINE draws neither, only the label.
    */
   public enum ImageRegionMode
   {
      UNDERLINE,
      RECTANGULAR,
      NO_OUTLINE,;
   }

   
   public abstract static class ImageRegion
   {
      public ImageRegion(Rectangle rect, ImageRegionMode mode, String text)
      {
         _rectangle = rect;
         _draw_mode = mode;
         _text = text;
      }


      /*
       * True iff x,y is in the rectangle represented by this object.
       */
      private boolean contains(int x, int y)
      {
         return _rectangle.contains(x, y);
      }

      private void setHovered(boolean mouse_is_hovering)
      {
         // The dirty flag is set only when the hover state flips, so repeated moves within the
         // same region cause no repaint.
         if (_mouse_is_hovering!=mouse_is_hovering)
            _dirty = true;
         _mouse_is_hovering = mouse_is_hovering;
      }

      public abstract void clicked();

      private void paintSelectedRectangle(GC gc)
      {
         Rectangle r = _rectangle;
         // Outlines appear only while hovered, but the label below is drawn whenever the text is
         // non-null.
         if (_mouse_is_hovering && _draw_mode==ImageRegionMode.UNDERLINE)
         {
            gc.setLineWidth(3);
            gc.setAlpha(ALPHA);
            gc.setForeground(ColorCache.GOUCH_BLUE);
            gc.drawLine(r.x, r.y+r.height, r.x+r.width, r.y+r.height);
         }
         if (_mouse_is_hovering && _draw_mode==ImageRegionMode.RECTANGULAR)
         {
            gc.setLineWidth(1);
            gc.setAlpha(ALPHA);
            gc.setForeground(ColorCache.WHITE);
            // A white rounded outline offset by one pixel, then black rounded and square outlines,
            // give an edge that contrasts with both light and dark image areas.
            gc.drawRoundRectangle(r.x+1, r.y+1, r.width-1, r.height-1, 1, 1);
            gc.setForeground(ColorCache.BLACK);
            gc.drawRoundRectangle(r.x, r.y, r.width-1, r.height-1, 1, 1);
            gc.setForeground(ColorCache.BLACK);
            gc.drawRoundRectangle(r.x, r.y, r.width, r.height, 0, 0);
         }

         if (_text != null)
         {
            gc.setAlpha(NO_ALPHA);
            gc.setForeground(ColorCache.WHITE);
            gc.setBackground(ColorCache.GOUCH_BLUE);
            Point text_extent = gc.stringExtent(_text);
            // Centres the label horizontally and puts its top 8/7 of the text height above the
            // bottom edge. For y=10, height=50 and a 14-pixel text height, the top lands at
            // 10+50-16=44, so the text ends inside the region.
            gc.drawText(_text, _rectangle.x + _rectangle.width / 2 - text_extent.x / 2,
                     _rectangle.y + _rectangle.height - text_extent.y * 8 / 7,
                     SWT.DRAW_TRANSPARENT);
         }

      }

      private void redraw(Canvas c)
      {
         // A clean region returns at once, so only regions whose hover changed request a repaint.
         if (!_dirty)
            return;
         _dirty = false;

         Rectangle r = _rectangle;
         // The damage area extends 10 pixels on every side, so outline and underline pixels drawn
         // on or just past the rectangle's edge are repainted too.
         c.redraw(r.x - 10, r.y - 10, r.width + 20, r.height + 20, false);
      }

      /**
       * whether the mouse is hovering over the region represented by this object
       */
      private boolean _mouse_is_hovering;
      /**
       * dirty flag used for redraw
       */
      private boolean _dirty;
      /**
       * Flag indicating how to draw the rectangle that represents this region
       */
      private ImageRegionMode _draw_mode;
      
      /**
       * spatial rectangle that represents the extents of this region
       */
      private final Rectangle _rectangle;

      /**
       * The constructor always replaces this value; a null text suppresses the label.
       */
      private String _text = ""; //$NON-NLS-1$
   }


   public Control createControl(Composite parent)
   {
      createImageRegion(parent);
      return _canvas;
   }


   private void createImageRegion(Composite parent)
   {
      // With NO_BACKGROUND, SWT does not clear the canvas before painting, and the paint listener
      // draws the image over it instead.
      _canvas = new Canvas(parent, SWT.NO_BACKGROUND);
      
      _canvas.setBackground(null);
      parent.setBackground(null);

      // size the canvas to the image; only takes effect if the parent uses a GridLayout
      _canvas.setLayoutData(new GridData(_image.getImageData().width, _image.getImageData().height));

      _canvas.addPaintListener(new PaintListener()
      {
         public void paintControl(PaintEvent e)
         {
            // Advanced graphics with antialiasing smooth the rounded outlines and the translucent
            // strokes.
            e.gc.setAdvanced(true);
            e.gc.setAntialias(SWT.ON);
            e.gc.drawImage(_image, 0, 0);
            for (ImageRegion r : _regions)
               r.paintSelectedRectangle(e.gc);
         }

      });

      _canvas.addMouseMoveListener(new MouseMoveListener()
      {

         public void mouseMove(MouseEvent e)
         {
            noticeMouse(e);
         }
      });

      _canvas.addMouseTrackListener(new MouseTrackListener()
      {

         public void mouseHover(MouseEvent e)
         {
         }


         public void mouseEnter(MouseEvent e)
         {
            noticeMouse(e);
         }


         public void mouseExit(MouseEvent e)
         {
            forgetMouse();
         }

      });

      _canvas.addMouseListener(new MouseListener()
      {

         public void mouseDoubleClick(MouseEvent e)
         {
            // do nothing
         }


         public void mouseDown(MouseEvent e)
         {
            // do nothing
         }


         public void mouseUp(MouseEvent e)
         {
            for (ImageRegion r : _regions)
            {
               // Every region containing the release point is clicked, whether or not it was
               // marked hovered.
               if (r.contains(e.x, e.y))
                  r.clicked();
            }
         }

      });
   }


   private void noticeMouse(MouseEvent e)
   {
      for (ImageRegion r : _regions)
      {
         // Hover is recomputed for every region from the current pointer, so moving from one
         // region to another clears one and sets the other in the same pass.
         r.setHovered(r.contains(e.x, e.y));
      }
      redraw();
   }


   private void forgetMouse()
   {
      for (ImageRegion r : _regions)
         r.setHovered(false);
      redraw();
   }


   private void redraw()
   {
      for (ImageRegion r : _regions)
      {
         // Each region repaints only its own area, and only if its hover state changed since the
         // last redraw.
         r.redraw(_canvas);
      }
   }


   private HashSet<ImageRegion> _regions = new HashSet<ImageRegion>();

   private Image _image;
   private Canvas _canvas;

   /**
    * Outlines are drawn at alpha 150 so the image shows through them, while labels use 255, which
    * is fully opaque.
    */
   private static final int ALPHA = 150;
   private static final int NO_ALPHA = 255;
}
