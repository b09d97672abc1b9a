package com.dalvinia.plugin.wpicore.workbench.actions;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * The basic clipboard actions to be emulated explicitly when
 * possible.
 *
 */
public enum WidgetSpecificClipboardActions
{
   /**
    * The enum constants are the operations. Each strategy handles all three.
    */
   CUT,
   COPY,
   PASTE;

   /**
    * Attempts to commit this clipboard action to the widget currently
    * holding keyboard focus.
    *
    * @return boolean
    *    true if successful, false if not (either due to no control
    *    having focus or a general failure)
    */
   public boolean commit()
   {
      // getCurrent is null off the UI thread. In that case no widget is touched.
      Display display = Display.getCurrent();

      /*
       * If there is no display, we are not coming from a UI event
       * thread.
       */
      if (display == null) return false;

      // May be null when nothing has focus. Every strategy then rejects it, and the result is
      // false.
      Control c = display.getFocusControl();
      // Strategies are tried in order, and the first one that accepts the control and succeeds
      // ends the search.
      for (Strategy<?> exec : STRATEGIES)
      {
         boolean committed = commit(exec, c);
         if (committed) return true;
      }

      return false;
   }

   /**
    * Attempts to commit this clipboard action to the given strategy
    * type.
    *
    * @param exec
    *    The strategy with which to manipulate control.
    * @param control
    *    The control to be manipulated by the given strategy.
    *
    * @return boolean
    *    true iff control was the type strategy could work with and
    *    the operation was successful
    */
   private <T extends Control> boolean commit(Strategy<T> exec, Control control)
   {
      // The type parameter ties getValid's result to commit's argument, so no cast is needed
      // between them.
      T valid_control = exec.getValid(this, control);
      if (valid_control == null) return false;

      return exec.commit(this, valid_control);
   }

   /**
    * A widget type that can perform cut, copy and paste itself: getValid filters by type, and
    * commit acts.
    */
   private interface Strategy<T extends Control>
   {

      /**
       * Returns the control expected to be worked with, which is
       * usually the one passed as the argument.  If not valid, null
       * returned.
       */
      T getValid(WidgetSpecificClipboardActions action, Control widget);

      /**
       * Perform this clipboard action on the valid control.
       */
      boolean commit(WidgetSpecificClipboardActions action, T control);
   }

   /**
    * Installed strategies, tried in order.
    */
   private static Strategy<?>[] STRATEGIES;

   static
   {
      // Text and StyledText are unrelated widget types, so at most one of these accepts a given
      // control.
      STRATEGIES = new Strategy<?>[] { textControl(),
                                       styledTextControl() };
   }

   private static Strategy<Text> textControl()
   {
      return new Strategy<Text>()
      {

         public Text getValid(WidgetSpecificClipboardActions action,
            Control widget)
         {
            if (widget instanceof Text) return (Text) widget;
            return null;
         }

         public boolean commit(WidgetSpecificClipboardActions action,
            Text control)
         {
            switch (action)
            {
               case CUT:
               {
                  control.cut();
                  return true;
               }
               case COPY:
               {
                  control.copy();
                  return true;
               }
               case PASTE:
               {
                  control.paste();
                  return true;
               }
               // Every constant is handled above, so this branch is reached only if a new constant
               // is added without a case.
               default:
               {
                  /*
                   * Should not happen
                   */
                  return false;
               }
            }
         }
      };
   }

   private static Strategy<StyledText> styledTextControl()
   {
      return new Strategy<StyledText>()
      {

         public StyledText getValid(WidgetSpecificClipboardActions action,
            Control widget)
         {
            if (widget instanceof StyledText) return (StyledText) widget;
            return null;
         }

         public boolean commit(WidgetSpecificClipboardActions action,
            StyledText control)
         {
            switch (action)
            {
               case CUT:
               {
                  control.cut();
                  return true;
               }
               case COPY:
               {
                  control.copy();
                  return true;
               }
               case PASTE:
               {
                  control.paste();
                  return true;
               }
               default:
               {
                  /*
                   * Should not happen
                   */
                  return false;
               }
            }
         }
      };
   }

}
