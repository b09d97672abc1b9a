/*
 * Owner-draw label provider that lays out an optional icon followed by stacked rows of colored
 * tags. measure and paint each ask the supplied provider for the same icon and tag rows, so the
 * size reported agrees with what is drawn. ColorfulTag computes the stack's extent and also draws
 * it.
 */
package com.dalvinia.plugin.wpicore.jface;

import java.util.List;

import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * Draws each element of a viewer as its icon followed by a stack of {@link ColorfulTag} rows, as
 * given by an {@link IColorfulTagLabelProvider}.
 */
public class ColorfulTagLabelProvider extends OwnerDrawLabelProvider
{
   public ColorfulTagLabelProvider(IColorfulTagLabelProvider provider)
   {
      _provider = provider;
   }

   @Override
   protected void measure(Event event, Object element)
   {
      Point extent = ColorfulTag.calculateStackExtent(event.gc, _provider.getColorfulTags(element));
      Image icon = _provider.getIcon(element);
      Rectangle icon_bounds = icon == null ? new Rectangle(0, 0, 0, 0) : icon.getBounds();
      // The gap counts only when there is an icon: a 16-pixel icon with 40-pixel-wide tags gives
      // 16 + 3 + 40 = 59.
      event.width = icon_bounds.width + (icon == null ? 0 : GAP) + extent.x;
      event.height = Math.max(icon_bounds.height, extent.y);
   }

   @Override
   protected void paint(Event event, Object element)
   {
      int x = event.x;
      Image icon = _provider.getIcon(element);
      List<List<ColorfulTag>> rows = _provider.getColorfulTags(element);
      if (icon != null)
      {
         Rectangle bounds = icon.getBounds();
         // Centred vertically; when the row is shorter than the icon, the offset is clamped to 0
         // and the icon starts at the top.
         event.gc.drawImage(icon, x, event.y + Math.max(0, (event.height - bounds.height) / 2));
         x += bounds.width + GAP;
      }
      // Tags start at the row's top edge; unlike the icon, they are not centred.
      ColorfulTag.drawStack(event.gc, new Point(x, event.y), rows);
   }

   private static final int GAP = 3;
   private final IColorfulTagLabelProvider _provider;
}
