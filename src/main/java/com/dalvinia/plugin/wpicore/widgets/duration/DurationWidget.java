/*
 * Wraps a DurationSelector in a two-column SWT composite so a duration can be edited, optionally
 * with a small label beneath it showing how much of the selected duration remains against an
 * inflight duration. Reads and writes go through getSelection and setSelection to the selector.
 * Listeners added with addSelectionListener are wrapped so that setSelection calls made from
 * inside them are dropped, using a shared flag. The static FACTORY adapts the widget to the Editor
 * interface, turning each selection event into a Modification that replaces the edited value with
 * the widget's current duration.
 */
package com.dalvinia.plugin.wpicore.widgets.duration;

import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.swt.WPFontCache;
import com.dalvinia.util.Duration;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.EnumSet;
import java.util.Map;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Displays a duration that a user can edit.
 */
public class DurationWidget
   extends Composite
{
   public DurationWidget(Composite parent, int style)
   {
      // Offers every value of Duration.Unit and no remaining-time label.
      this(parent, style, EnumSet.allOf(Duration.Unit.class));
   }

   public DurationWidget(Composite parent, int style, EnumSet<Duration.Unit> units)
   {
      // Same as the four-argument constructor with remaining-time support turned off.
      this(parent, style, false, units);
   }

   public DurationWidget(Composite parent, int style, boolean support_inflight_status, EnumSet<Duration.Unit> units)
   {
      super(parent, style);
      // Two columns with no margins and one pixel between them; the optional labels below span
      // both columns.
      GridLayout layout = GridLayoutFactory.swtDefaults().margins(0, 0).numColumns(2).create();
      layout.horizontalSpacing = 1;
      layout.verticalSpacing = 0;
      setLayout(layout);

      if (support_inflight_status)
      {
         // Takes a full row above the selector in the same small font as the remaining-time label
         // added below it.
         Label dummy = new Label(this, SWT.NONE);
         dummy.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false, 2, 1));
         dummy.setFont(WPFontCache.getInstance().getSmallFont());
      }

      _selector = new DurationSelector(this, units);
      // The first GridData fills horizontally and the second is end-aligned; both are centred
      // vertically.
      _selector.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false),
                              new GridData(SWT.END, SWT.CENTER, false, false));

      if (support_inflight_status)
      {
         _time_remaining = new Label(this, SWT.NONE);
         _time_remaining.setFont(WPFontCache.getInstance().getSmallFont());
         // in order to give the needed vertical space, put some text in (which is hidden, anyway)
         _time_remaining.setText("-------------");
         _time_remaining.setAlignment(SWT.CENTER);
         _time_remaining.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
         // Starts hidden; setInflightDuration and setEnabled decide when it is shown.
         _time_remaining.setVisible(false);
      } else
      {
         // Null marks that remaining-time support is off; setInflightDuration and setEnabled both
         // check for it.
         _time_remaining = null;
      }
   }

   /**
    * Sets an overlay that describes the duration left within an test
    */
   public void setInflightDuration(Duration inflight)
   {
      if (_time_remaining == null)
      {
         return;
      }

      // A null duration hides the label but leaves its previous text and colour in place, and a
      // disabled widget never shows it.
      _time_remaining.setVisible(inflight != null && isEnabled());
      if (inflight != null)
      {
         // Remaining time is the selected duration minus the inflight one, in milliseconds: a
         // selection of 10 minutes (600000) with 4 minutes inflight (240000) gives 360000, shown
         // in black; with 12 minutes inflight it gives -120000, shown in red.
         long diff = _selector.getSelection().toMilliSeconds() - inflight.toMilliSeconds();
         _time_remaining.setText(TextFactory.getText("X_remaining", DateUtil.toDurationString(diff, 1)));
         if (diff < 0)
         {
            _time_remaining.setForeground(ColorCache.RED);
         } else
         {
            _time_remaining.setForeground(ColorCache.BLACK);
         }
      }
   }

   public Duration getSelection()
   {
      return _selector.getSelection();
   }

   /** Sets the selected duration to <i>d</i>. */
   public void setSelection(Duration d)
   {
      // Drops the value while a wrapped selection listener is running, so a listener cannot push a
      // value back into the selector during its own event.
      if (_ignore_updates_during_selection_event)
      {
         return;
      }
      _selector.setSelection(d);
   }

   public void setMaxScalarByDigits(int digits)
   {
      _selector.setMaxScalarByDigits(digits);
   }

   public void setMinimumScalarValue(int min)
   {
      _selector.setMinimumScalarValue(min);
   }

   /**
    * Adds a SelectionListener to the duration control. While inside the listener's methods, calls to setSelection
    * are ignored.
    */
   public void addSelectionListener(final SelectionListener listener)
   {
      _selector.addDurationListener(new SelectionListener()
      {
         public void widgetSelected(SelectionEvent event)
         {
            try
            {
               // The flag is set before the call and cleared in finally, so an exception from the
               // listener cannot leave setSelection permanently ignoring values.
               _ignore_updates_during_selection_event = true;
               listener.widgetSelected(event);
            } finally
            {
               _ignore_updates_during_selection_event = false;
            }
         }

         public void widgetDefaultSelected(SelectionEvent event)
         {
            try
            {
               _ignore_updates_during_selection_event = true;
               listener.widgetDefaultSelected(event);
            } finally
            {
               _ignore_updates_during_selection_event = false;
            }
         }

      });
   }

   @Override
   public void setToolTipText(String string)
   {
      super.setToolTipText(string);
      // Only direct children get the text, after the composite's own tooltip is set.
      for (Control ctrl : getChildren())
      {
         ctrl.setToolTipText(string);
      }
   }

   @Override
   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      _selector.setEnabled(enabled);
      // Disabling hides the remaining-time label; setInflightDuration likewise requires isEnabled
      // before showing it.
      if (_time_remaining != null)
      {
         _time_remaining.setVisible(enabled);
      }
      // Re-lays out the children after the enabled and visibility changes.
      layout();
   }

   /**
    * A factory that can create Duration widgets.
    * <p>
    * The created editors DO NOT UNDERSTAND THE OFF-TYPE VALUE - THEY DO NOT 'BLANK'!!
    */
   public static final EditorFactory<Duration> FACTORY = new EditorFactory<Duration>()
   {
      public Editor<Duration> createControl(Composite parent, final ChangeListener<Modification<Duration>> listener)
      {
         // Each call creates a new widget offering every unit and no remaining-time label.
         final DurationWidget widget = new DurationWidget(parent, SWT.NONE);
         widget.addSelectionListener(new SelectionListener()
         {
            public void widgetDefaultSelected(SelectionEvent event)
            {
               // Default selection, such as pressing Enter, is handled the same as an ordinary
               // selection.
               widgetSelected(event);
            }

            public void widgetSelected(SelectionEvent event)
            {
               // The duration is read once when the event fires; the Modification ignores the
               // value it is given and returns that snapshot, so applying it replaces whatever the
               // listener holds.
               final Duration selection = widget.getSelection();
               listener.changed(new Modification<Duration>()
               {
                  public Duration modify(Duration e)
                  {
                     return selection;
                  }
               });
            }
         });
         return new Editor<Duration>()
         {
            public void setValue(Duration t)
            {
               // Goes through setSelection, so a value set back while the change listener is still
               // running inside the selection event is dropped.
               widget.setSelection(t);
            }

            public Control getControl()
            {
               return widget;
            }

            public void hint(Map<String, Object> hints)
            {
               // not interested
            }
         };
      }
   };

   /**
    * Receives every value, limit and listener call that this widget forwards.
    */
   private final DurationSelector _selector;

   /**
    * Null unless the widget was built with remaining-time support.
    */
   private final Label _time_remaining;

   /**
    * True only while a listener wrapped by addSelectionListener is running; setSelection returns
    * early while it is set.
    */
   private boolean _ignore_updates_during_selection_event;

}
