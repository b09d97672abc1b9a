/*
 * Paints an insertion annotation as a 2-pixel vertical line at the annotation's offset, as tall as
 * that line; the length argument is not used.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

/**
 * Draws an insertion (a source inserted between two characters) as a vertical bar at its offset.
 */
class DataSourceInsertionPainter implements AnnotationPainter.IDrawingStrategy {

	@Override
	public void draw(Annotation annotation, GC gc, StyledText text, int offset, int length, Color color) {
		if (gc == null) {
			// Called to clear: redraw the place of the bar.
			if (offset >= 0 && offset <= text.getCharCount()) {
				Point p = text.getLocationAtOffset(offset);
				// A 3-pixel strip starting at x-1 covers the 2-pixel bar on either side of x.
				text.redraw(p.x - 1, p.y, 3, text.getLineHeight(offset), true);
			}
			return;
		}
		Point p = text.getLocationAtOffset(offset);
		Color old = gc.getForeground();
		gc.setForeground(color);
		gc.setLineWidth(2);
		gc.drawLine(p.x, p.y, p.x, p.y + text.getLineHeight(offset) - 1);
		// The previous foreground is restored so later drawing with this GC keeps its own colour.
		gc.setForeground(old);
	}
}
