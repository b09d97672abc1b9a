/*
 * A label that shows the recommendation text, redraws itself whenever the recommendation changes,
 * and unsubscribes when it is disposed.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** Shows how many load engines are recommended for the test, following the recommendation. */
class EngineRecommendationLabel
{
   EngineRecommendationLabel(Composite parent, final EngineCountRecommendation rec)
   {
      _label = new Label(parent, SWT.NONE);
      final EngineSelectionListener listener = new EngineSelectionListener()
      {
         public void engineSelectionChanged()
         {
            // The listener may be called on the thread that changed the count, so the update is
            // handed to AsyncUpdater with the label instead of touching the widget here.
            AsyncUpdater.asyncIfNotDisposed(_label, new Runnable()
            {
               public void run()
               {
                  update(rec);
               }
            });
         }
      };
      rec.addListener(listener);
      // Removing the listener on dispose stops the recommendation from calling back into a
      // disposed label.
      _label.addDisposeListener(e -> rec.removeListener(listener));
      // Shows the current value at once, without waiting for the first change.
      update(rec);
   }

   private void update(EngineCountRecommendation rec)
   {
      int engines = rec.getRecommendedLoadEngines();
      // A recommendation of zero or less shows empty text.
      _label.setText(engines > 0 ? TextFactory.getText("EngineRecommendation.recommended", new Object[] { engines }) : "");
      // Lays out the parent again, as the text width changes with the count.
      _label.getParent().layout(true);
   }

   Control getControl()
   {
      return _label;
   }

   private final Label _label;
}
