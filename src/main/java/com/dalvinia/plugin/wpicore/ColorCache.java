/*
 * Holds the application's colours as static SWT Color fields, which initialize creates on a given
 * Display and cleanup disposes. initialize must run before any field is read, because the fields
 * are null until then. After cleanup, the fields still refer to the disposed colours.
 */
package com.dalvinia.plugin.wpicore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * 
 * Reduce reliance on system Colors.
 * 
 * 
 */
public class ColorCache
{
   public static Color BLACK;

   public static Color WHITE;

   public static Color RED;

   public static Color RED_BG;

   public static Color RED_DARK;

   public static Color RED_RUST;

   public static Color GREEN;

   public static Color GREEN_DARK;

   public static Color GREEN_BG;

   public static Color BLUE;

   public static Color YELLOW;

   public static Color YELLOW_BG;

   public static Color GREY_BG;

   public static Color MED_GREY_BG;

   public static Color GOUCH_BLUE;

   public static Color RECORDING_LIGHT_RED;

   public static Color LIGHT_GREY;

   public static Color PALE_BROWN;

   public static Color PALE_BLUE;

   public static Color PALE_RED;
   
   public static Color BLUE_BG;
   
   public static Color GOUCH_GREY;


   /**
    * Finds colours by reflection, so a newly added static Color field is disposed without editing
    * this method. The static RGB constants and null fields fail the instanceof test and are
    * skipped. A failure on one field is swallowed, so the remaining fields are still disposed.
    */
   public static void cleanup()
   {
      for(Field f : ColorCache.class.getDeclaredFields())
      {
         if(Modifier.isStatic(f.getModifiers()))
         {
            try
            {
               Object o = f.get(null);
               if(o instanceof Color)
                  ((Color) o).dispose();
            }
            catch(Exception e)
            {
            }
         }
      }

   }


   /**
    * Each call allocates new Color objects on the display. LIGHT_GREY and GREY_BG use the same RGB
    * value but are separate objects, and cleanup disposes both of them.
    */
   public static void initialize(Display display)
   {
      BLACK = new Color(display, 0, 0, 0);
      WHITE = new Color(display, 255, 255, 255);
      RED = new Color(display, 255, 0, 0);
      RED_DARK = new Color(display, 200, 0, 0);
      RED_BG = new Color(display, 255, 240, 240);
      RED_RUST = new Color(display, 140, 43, 0);
      GREEN = new Color(display, 0, 255, 0);
      GREEN_DARK = new Color(display, 0, 127, 0);
      GREEN_BG = new Color(display, 235, 255, 235);
      BLUE = new Color(display, 0, 0, 255);
      YELLOW = new Color(display, 255, 255, 0);
      YELLOW_BG = new Color(display, 255, 255, 225);
      GREY_BG = new Color(display, 240, 240, 240);
      MED_GREY_BG = new Color(display, 150, 150, 150);

      GOUCH_BLUE = new Color(display, GOUCH_BLUE_RGB);
      RECORDING_LIGHT_RED = new Color(display, RECORDING_LIGHT_RED_RGB);
      LIGHT_GREY = new Color(display, 240, 240, 240);
      PALE_BROWN = new Color(display, PALE_BROWN_RGB);
      PALE_BLUE = new Color(display, PALE_BLUE_RGB);
      PALE_RED = new Color(display, PALE_RED_RGB);
      BLUE_BG = new Color(display, 240, 240, 255);
      GOUCH_GREY = new Color(display, GOUCH_GREY_RGB);
   }

   /**
    * These static finals are set during class initialization, so they hold their values before
    * initialize can run even though they are declared below it.
    */
   private static final RGB GOUCH_BLUE_RGB = new RGB(97, 158, 234);
   private static final RGB GOUCH_GREY_RGB = new RGB(109, 109, 109);
   private static final RGB RECORDING_LIGHT_RED_RGB = new RGB(128, 47, 52);
   private static final RGB PALE_BROWN_RGB = new RGB(232, 232, 0);
   private static final RGB PALE_BLUE_RGB = new RGB(199, 199, 255);
   private static final RGB PALE_RED_RGB = new RGB(255, 185, 185);
}
