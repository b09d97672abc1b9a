package com.dalvinia.plugin.wpicore.jface;

import com.dalvinia.plugin.wpicore.ColorCache;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Encapsulates drawing of rectangular tags for JFace functionality.
 * 
 * 
 */
public class ColorfulTag
{
   /**
    * Enumerates the color families we support.  Each maps to a bold color, a faint
    * color and a contrasting text color.
    */
   public static enum TagColor
   {
      RED, YELLOW, GREEN, BLUE, BLACK, GREY;
      
      public Color bold()
      {
         // Bold is the outline and fill color of solid tags. For BLACK and GREY it is the same
         // grey that other families use elsewhere.
         switch( this )
         {
         case RED:
            return ColorCache.RECORDING_LIGHT_RED;
         case YELLOW:
            return ColorCache.PALE_BROWN;
         case GREEN:
            return ColorCache.GREEN_DARK;
         case BLUE:
            return ColorCache.GOUCH_BLUE;
         case BLACK:
            return ColorCache.BLACK;
         case GREY:
            return ColorCache.MED_GREY_BG;
         default:
         	return ColorCache.BLACK;
         }
      }

      public Color faint()
      {
         switch( this )
         {
         case RED:
            return ColorCache.RED_BG;
         case YELLOW:
            return ColorCache.YELLOW;
         case GREEN:
            return ColorCache.GREEN_BG;
         case BLUE:
            return ColorCache.BLUE_BG;
         case BLACK:
            return ColorCache.MED_GREY_BG;
         case GREY:
            return ColorCache.GREY_BG;
         default:
        	 return ColorCache.BLACK;
         }
      }
      
      /**
       * Return a color to use for text that will be drawn on the bold color of a tag.
       */
      public Color contrast()
      {
         switch( this )
         {
         case RED:
            return ColorCache.WHITE;
         case YELLOW:
            return ColorCache.BLACK;
         case GREEN:
            return ColorCache.WHITE;
         case BLUE:
            return ColorCache.WHITE;
         case BLACK:
            return ColorCache.WHITE;
         case GREY:
            return ColorCache.WHITE;
         default:
            return ColorCache.WHITE;
         }
      }
   }
   
   /**
    * Supported shapes for tags.  A given shape is used in both its filled and outline forms.
    */
   public static enum Shape
   {
      ROUNDED_RECTANGLE, PARALLELOGRAM
   }
   
   /**
    * Tag style.
    * 
    * Several convenience methods are included which create common styles, these are the
    * expected way of creating instances.
    */
   public static class Style
   {
      private final Shape rectangle_shape;
      // If null, this part of the tag will not be drawn.
      private final Color outline_color;
      /**
       * The tag body is drawn only when both outline and interior colors are non-null.
       */
      private final Color interior_color;
      private final Color text_color;
      private final Color left_extension_color;
      private final Color overline_color;
      
      /**
       * Private so that styles are built through the factory methods below.
       */
      private Style( final Shape shape, Color outline, Color interior, Color text, Color left_extension, Color overline )
      {
         rectangle_shape = shape;
         outline_color = outline;
         interior_color = interior;
         text_color = text;
         left_extension_color = left_extension;
         overline_color = overline;
      }
      
      
      public int getHorizIndent() { return _horiz_indent; }
      
      /**
       * Set a horizontal indentation for tags drawn in this style.
       *
       * @param x_indent_px  number of pixels to indent this style. 
       */
      public void setHorizIndent( final int x_indent_px ) { _horiz_indent = x_indent_px; }
      
      private int _horiz_indent = 0;
   }
   
   
   /**
    * Create a style for a solid-filled tag.
    *
    * @param color  color to use.
    */
   public static Style filledStyle( final TagColor color )
   {
      // Solid tag: bold border and fill with the contrasting text color.
      return new Style( Shape.ROUNDED_RECTANGLE, color.bold(), color.bold(), color.contrast(), null, null );
   }
   

   public static Style outlineStyle( final TagColor color )
   {
      // Outlined tag: bold border, faint fill and black text.
      return new Style( Shape.ROUNDED_RECTANGLE, color.bold(), color.faint(), ColorCache.BLACK, null, null );
   }
   

   public static Style extensionStyle( final TagColor color )
   {
      // Like the solid tag, plus a chevron in the bold color at the left end.
      return new Style( Shape.ROUNDED_RECTANGLE, color.bold(), color.bold(), color.contrast(), color.bold(), null );
   }
   
   
   public static Style overlineStyle( final TagColor color )
   {
      // No box: black text under a line in the bold color.
      return new Style( Shape.ROUNDED_RECTANGLE, null, null, ColorCache.BLACK, null, color.bold() );
   }
   
   
   public static Style plaintextStyle( final TagColor color )
   {
      // Text only, drawn in the bold color.
      return new Style( Shape.ROUNDED_RECTANGLE, null, null, color.bold(), null, null );
   }
   

   public static Style parallelogramStyle( final TagColor color )
   {
      return new Style( Shape.PARALLELOGRAM, color.bold(), color.bold(), color.contrast(), null, null );
   }
   
   
   /**
    * Create a tag.
    *
    * @param string   text to draw.
    * @param style    style to use.
    */
   public ColorfulTag( final String string, final Style style )
   {
      _string = string;
      _style = style;
   }
   
   // Width of line around outline amount.
   private final int LINE_WIDTH = 2;     
   private final int HALF_LINE_WIDTH = LINE_WIDTH / 2;     
   private final int MARGIN = 2;         // separation between outline and fill.
   private final int DOUBLE_MARGIN = 2 * MARGIN;
   
   private String _string;
   private Style _style;

   
   /**
    * Size of the tag including margins, indent and end caps. This is also the space drawRow
    * reserves for it.
    */
   public Point extent(GC gc)
   {
      Point result = gc.textExtent( _string );
      // The sample sentence sets a minimum height, so tags with short or empty text share one
      // height.
      result.y = Math.max( result.y, gc.textExtent( "The quick brown fox jumped over the lazy dog." ).y );

      // Worked example: for text 50x14 (sample also 14) with no indent, x = 54 and y = 18. Then x
      // becomes 63, or 72 for a parallelogram.
      result.x += DOUBLE_MARGIN + _style.getHorizIndent();
      result.y += DOUBLE_MARGIN;
      
      // Half a height is added for the rounded ends.
      result.x += result.y / 2;
      if (_style.rectangle_shape == Shape.PARALLELOGRAM)
      {
          result.x += result.y / 2;  // needed for parallelogram shape
      }

      return result;
   }

   public void draw( GC gc, Point where )
   {
      // Turn on advanced graphics and antialiasing
      gc.setAdvanced(true);
      gc.setAntialias( SWT.ON );
      // Colors and line width are restored in the finally block; the advanced and antialias
      // settings stay on afterwards.
      Color save_fg = gc.getForeground();
      Color save_bg = gc.getBackground();
      int save_lw = gc.getLineWidth();
      
      Point extent = extent( gc );
      Rectangle bounds = new Rectangle( where.x, where.y, extent.x, extent.y );
      try
      {
         if (_style.outline_color != null)
         {
            gc.setForeground( _style.outline_color );
         }

         if (_style.interior_color != null)
         {
            gc.setBackground( _style.interior_color );
         }

         gc.setLineWidth( LINE_WIDTH );

         // Draw outlined box.

         if (_style.interior_color != null && _style.outline_color != null)
         {
            // The box starts MARGIN in from the left, with end arcs of half the tag height.
            gc.setBackground( _style.interior_color );
            gc.setForeground( _style.outline_color );
            // The following lines implement the tag.
            drawFilledRectangle( gc, bounds.x + MARGIN, bounds.y + MARGIN, bounds.width - MARGIN, bounds.height
                  - 2 * MARGIN, bounds.height / 2, bounds.height / 2 );
         }


         if (_style.left_extension_color != null)
         {
            gc.setBackground( _style.left_extension_color );
            gc.setForeground( _style.left_extension_color );
            // The following lines implement the chevron.
            drawFilledRectangle( gc, bounds.x - bounds.height * 3 / 9, bounds.y + MARGIN, bounds.height, bounds.height
                  - DOUBLE_MARGIN, 1, 1 );
         }

         if (_style.overline_color != null)
         {
            gc.setForeground( _style.overline_color );
            // The overline is drawn MARGIN thick, then the normal width is restored for any later
            // drawing.
            gc.setLineWidth( MARGIN );
            gc.drawLine( bounds.x + MARGIN, bounds.y + MARGIN - 0, bounds.x + MARGIN + bounds.width, bounds.y + MARGIN
                  - 0 );
            gc.setLineWidth( LINE_WIDTH );
         }

         // Draw the text on top of the bulk of the tag.
         gc.setForeground( _style.text_color );
         // The text is offset by 2/5 of the height plus the style indent, and drawn transparently
         // over the box.
         gc.drawText( _string, _style.getHorizIndent() + bounds.x + (bounds.height * 2 / 5), bounds.y + 1, true );
      }
      finally
      {
         gc.setForeground( save_fg );
         gc.setBackground( save_bg );
         gc.setLineWidth( save_lw );
      }
   }

   private void drawFilledRectangle( GC gc, int x, int y, int width, int height, int arc1, int arc2 )
   {
      // For a parallelogram, the top edge is shifted left by two thirds of the height. For
      // example, height 14 gives a shift of 9.
      int skew = (height * 2 / 3);

      if (_style.rectangle_shape == Shape.ROUNDED_RECTANGLE)
      {
         // Round rectangle
         gc.fillRoundRectangle( x, y, width, height, arc1, arc2 );
         gc.drawRoundRectangle( x, y, width, height, arc1, arc2 );
      }
      else
      {
         // Parallelogram
         final int poly[] =
         { x - skew, y,                  // Upper-left
            x + width - skew, y,         // Upper-right
            x + width, y + height,       // Lower-right
            x, y + height                // Lower-left
            };

         gc.fillPolygon( poly );
         gc.drawPolygon( poly );
      }
   }
   
   
   // Inter-tag margin.
   private static int SEPARATION = 2;
   
   
   /**
    * Compute the extent of a stack of rows of ColorfulTags.
    *
    * @param gc     Graphics context to draw into.
    * @param rows   Array of rows of tags to draw.
    *
    * @return       Extent of smallest bounding rectangle of resulting drawn stack.
    */
   public static Point calculateStackExtent( final GC gc, final List<List<ColorfulTag>> rows )
   {
      // Width is the widest row and height is the sum of row heights, with no gap between rows. An
      // empty list gives (0,0).
      Point result = new Point( 0, 0 );
      for (final List<ColorfulTag> row : rows)
      {
         final Point extent = calculateRowExtent( gc, row );
         result.x = Math.max( result.x, extent.x );
         result.y += extent.y;
      }
      return result;
   }
      
   
   /**
    * Draw rows of ColorfulTags in a stacked layout.
    *
    * @param gc     Graphics context to draw into.
    * @param where  Location where drawing should start.
    * @param rows   Array of rows of tags to draw.
    */
   public static void drawStack( final GC gc, final Point where, final List<List<ColorfulTag>> rows )
   {
      final List<List<ColorfulTag>> drawn_so_far = new ArrayList<List<ColorfulTag>>();

      for (final List<ColorfulTag> row : rows)
      {
         Point here = new Point( where.x, where.y);
         // Each row is placed below the total height of the rows already drawn.
         here.y += calculateStackExtent( gc, drawn_so_far ).y;
         drawRow( gc, here, row );
         drawn_so_far.add( row );
      }
   }
   
   
   /**
    * Compute the extent of a row of ColorfulTags.
    *
    * @param gc     Graphics context to draw into.
    * @param tags   Array of tags to draw in a row.
    *
    * @return       Extent of smallest bounding rectangle of resulting drawn row.
    */
   public static Point calculateRowExtent( final GC gc, final List<ColorfulTag> tags )
   {
      Point result = new Point( 0, 0 );
      for (final ColorfulTag tag : tags)
      {
         final Point extent = tag.extent( gc );
         result.x += extent.x;
         result.y = Math.max( result.y, extent.y );
      }
      
      // A separation is added after every tag, including the last. Tags 40, 50 and 60 wide give
      // 150 + 6 = 156.
      result.x += SEPARATION * tags.size(); 
      
      return result;
   }
   
   
   /**
    * Draw an array of ColorfulTags in a row-oriented layout.
    *
    * @param gc     Graphics context to draw into.
    * @param where  Location where drawing should start.
    * @param tags   Array of tags to draw in a row.
    */
   public static void drawRow( final GC gc, final Point where, final List<ColorfulTag> tags )
   {
      final List<ColorfulTag> drawn_so_far = new ArrayList<ColorfulTag>();

      for (final ColorfulTag tag : tags)
      {
         Point here = new Point( where.x, where.y);
         // Each tag starts after the extents and separations of the tags before it. The second tag
         // after a 40-wide tag starts at where.x + 42.
         here.x += calculateRowExtent( gc, drawn_so_far ).x;
         tag.draw( gc, here );
         drawn_so_far.add( tag );
      }
   }

}
