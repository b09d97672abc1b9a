/*
 * An icon label whose image compares the viewer's selected engine count with the recommendation.
 * One listener follows both the recommendation and the viewer's assignment changes and queues each
 * redraw asynchronously against the label. The listener is removed from both when the label is
 * disposed.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A pass icon while the engines selected reach the recommended count, a fail icon while they fall
 * short, and nothing while there is no recommendation.
 */
class EngineRecommendationPassFailIcon
{
   EngineRecommendationPassFailIcon(Composite parent, final EngineCountRecommendation rec, final EngineSelectionViewer viewer)
   {
      _label = new Label(parent, SWT.NONE);
      _rec = rec;
      _viewer = viewer;
      final EngineSelectionListener listener = new EngineSelectionListener()
      {
         public void engineSelectionChanged()
         {
            AsyncUpdater.asyncIfNotDisposed(_label, new Runnable()
            {
               public void run()
               {
                  update();
               }
            });
         }
      };
      rec.addListener(listener);
      // The same listener is added to both sources, so a change in either one recomputes the icon.
      viewer.addAssignmentListener(listener);
      _label.addDisposeListener(e -> {
         rec.removeListener(listener);
         viewer.removeAssignmentListener(listener);
      });
      // shown once the viewer has built its controls (it creates the icon before its spinner)
      listener.engineSelectionChanged();
   }

   private void update()
   {
      int recommended = _rec.getRecommendedLoadEngines();
      // No recommendation clears both image and tooltip, so the icon shows nothing.
      if (recommended <= 0)
      {
         _label.setImage(null);
         _label.setToolTipText(null);
         return;
      }
      // Reaching the count passes: with 4 recommended, 4 selected engines show the pass icon and 3
      // show the fail icon.
      boolean pass = _viewer.countSelectedEngines() >= recommended;
      _label.setImage(WPImageCache.getInstance().getImage(pass ? PASS : FAIL));
      // The tooltip carries the recommended count in either state.
      _label.setToolTipText(TextFactory.getText(pass ? "EngineRecommendation.met" : "EngineRecommendation.not_met",
            new Object[] { recommended }));
   }

   /** The size of the icons. */
   Point getRecommendedSize()
   {
      // Measured from the pass image, so a caller can reserve room before any image is set.
      Rectangle r = WPImageCache.getInstance().getImage(PASS).getBounds();
      return new Point(r.width, r.height);
   }

   Control getControl()
   {
      return _label;
   }

   /**
    * Names of the images looked up in the image cache.
    */
   private static final String PASS = "pass.gif";
   private static final String FAIL = "fail.gif";
   private final Label _label;
   private final EngineCountRecommendation _rec;
   private final EngineSelectionViewer _viewer;
}
