/*
 * Repaints the parts of a text viewer where annotations appear, move or disappear, by listening to
 * an annotation model and comparing each annotation's current position with a cached copy. Both
 * listener entry points hand their work to scheduleUpdate, which runs it later on the viewer's
 * control. Incremental events update the cache annotation by annotation, while world changes and
 * invalid events go through refreshFromModel, which rescans the whole model. Each repaint batch is
 * bracketed by setRedraw(false) and setRedraw(true) so the damaged regions are drawn together.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Coordinates1D;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModelEvent;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IAnnotationModelListenerExtension;
import org.eclipse.swt.widgets.Control;

class AnnotationMovementDamager implements IAnnotationModelListener, IAnnotationModelListenerExtension {
	
	final TextViewer _text_viewer;
	
	AnnotationMovementDamager (TextViewer viewer) {
		_text_viewer = viewer;
	}
	
	/**
	 * Last known range of each annotation, stored as copies so an entry keeps the old range even
	 * if the model's Position object is later changed in place.
	 */
	final Map<Annotation,Position> _annotations = new HashMap<Annotation,Position>();
	
	void foundDirtyRegion (int offset, int length) {
		// Passing false leaves the redraw state alone, because callers already bracket whole
		// batches with setRedraw.
		_text_viewer.changeTextPresentation(new TextPresentation (
			new Region(offset,length),1), false);
	}
	
	static Position clone (Position position) {
		return new Position(position.offset,position.length);
	}
	
	private void scheduleUpdate (Runnable runnable) {
		Control ctrl = _text_viewer.getControl();
		// Without a control there is nothing to repaint, so the update is dropped.
		if ( ctrl != null ) {
			AsyncUpdater.asyncIfNotDisposed(ctrl,runnable);
		}
	}
	
	void processChangedAnnotation (Position previous, Position updated) {
		// An annotation that kept the same range needs no repaint.
		if ( updated.equals(previous) ) {
			return;
		}
		// When the ranges overlap, only the part that differs at each end is repainted. For example,
		// previous 10+10 and updated 14+12 repaint 10+4 and 20+6.
		if ( Coordinates1D.doRangesOverlap(previous.offset,previous.length,
				updated.offset,updated.length)) {
			int len = updated.offset - previous.offset;
			if ( len != 0 ) {
				foundDirtyRegion(Math.min(previous.offset,updated.offset),Math.abs(len));
			}
			len = (updated.offset + updated.length) - (previous.offset + previous.length);
			if ( len != 0 ) {
				foundDirtyRegion(Math.min(previous.offset + previous.length,updated.offset + updated.length), Math.abs(len));
			}
		} else {
			// Disjoint ranges repaint the whole previous range.
			foundDirtyRegion(previous.offset,previous.length);
		}
	}
	
	public void modelChanged(final AnnotationModelEvent event) {
		if ( event.isWorldChange() ) {
			modelChanged(event.getAnnotationModel());
		} else 
		if ( !event.isEmpty() ) {
			scheduleUpdate(new Runnable() {
				public void run() {
					IAnnotationModel model = event.getAnnotationModel();
					// When the event is no longer valid, its details are ignored and the cache is
					// rebuilt against the full model instead.
					if ( !event.isValid() ) {
						refreshFromModel(model);
						return;
					}
					_text_viewer.setRedraw(false);
					for ( Annotation added : event.getAddedAnnotations() ) {
						Position position = model.getPosition(added);
						if ( position != null ) {
							_annotations.put(added,AnnotationMovementDamager.clone(position));
						}
					}
					for ( Annotation changed : event.getChangedAnnotations() ) {
						Position updated = model.getPosition(changed);
						if ( updated == null ) {
							continue;
						}
						// The put returns the cached range, so an annotation seen for the first
						// time is only cached and causes no repaint.
						Position previous = _annotations.put(changed,AnnotationMovementDamager.clone(updated));
						if ( previous != null ) {
							processChangedAnnotation(previous,updated);
						}
					}
					for ( Annotation removed : event.getRemovedAnnotations() ) {
						// The event's recorded position is preferred, and the cached range is used
						// when the event has none.
						Position pos = event.getPositionOfRemovedAnnotation(removed);
						Position del = _annotations.remove(removed);
						if ( pos == null ) {
							pos = del;
						}
						if ( pos != null ) {
							foundDirtyRegion(pos.offset,pos.length);
						}
					}
					_text_viewer.setRedraw(true);
				}
			});
		}
	}
	
	void refreshFromModel (IAnnotationModel model) {
		_text_viewer.setRedraw(false);
		//
		// Force damage of all cached annotations that have changed 
		// or no longer exist
		//
		Iterator<Map.Entry<Annotation,Position>> positions = _annotations.entrySet().iterator();
		while ( positions.hasNext() ) {
			Map.Entry<Annotation,Position> entry = positions.next();
			Position previous = entry.getValue();
			// An annotation missing from the model has its old range repainted and is dropped from
			// the cache.
			Position updated = model.getPosition(entry.getKey());
			if ( updated == null ) {
				foundDirtyRegion(previous.offset,previous.length);
				positions.remove();
				continue;
			}
			processChangedAnnotation(previous,updated);
		}
		_text_viewer.setRedraw(true);
		//
		// And prime the cache with any new annotations that
		// have appeared
		//
		Iterator<Annotation> annotations = model.getAnnotationIterator();
		// Every model annotation is put back, which also replaces the ranges of changed entries so
		// later comparisons start from the current positions.
		while ( annotations.hasNext() ) {
			Annotation annotation = annotations.next();
			_annotations.put(annotation,clone(model.getPosition(annotation)));
		}
	}
	
	public void modelChanged(final IAnnotationModel model) {
		scheduleUpdate(new Runnable() { public void run() {
			refreshFromModel(model);
		}});
	}
}
