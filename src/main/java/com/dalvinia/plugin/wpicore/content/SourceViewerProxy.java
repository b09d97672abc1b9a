package com.dalvinia.plugin.wpicore.content;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.VerticalRuler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.AnnotationPreferenceLookup;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;

/**
 * Wraps a source viewer; with no annotation types it has no rulers, painter or annotation model.
 */
public class SourceViewerProxy
{
	protected final SourceViewer _viewer;

	private final AnnotationPainter _painter;

	private final IAnnotationAccess _annotation_access;
	

	/**
	 * Order matters: createViewer reads _annotation_access and _overview_ruler, and the painter
	 * needs the viewer.
	 */
	SourceViewerProxy(Composite parent, int style, String ...annotationtypes)
	{
		_annotation_types = annotationtypes;
		boolean useannotations = annotationtypes.length > 0;
		if (useannotations)
		{
			_annotation_access = new DefaultMarkerAnnotationAccess();
			// _color_cache is a field initializer, so it is already set here even though it is
			// declared further down.
			_overview_ruler =
				new OverviewRuler(_annotation_access, 15, _color_cache);
		}
		else
		{
			_annotation_access = null;
			_overview_ruler = null;
		}
		_viewer = createViewer(parent, style);

		if (useannotations)
		{
			_painter = new AnnotationPainter(_viewer, _annotation_access);
			initializePainter();
			_viewer.addPainter(_painter);
			_viewer.addTextPresentationListener(_painter);
		}
		else
		{
			_painter = null;
		}
		// With no annotation types the loop in configureAnnotations never runs, so the null ruler
		// and painter are not touched there.
		configureAnnotations();
	}

	/**
	 * Registers the box styles so annotation types whose text style is "BOX" or "DASHED_BOX" can
	 * be drawn.
	 */
	private void initializePainter()
	{
		// 1 = solid box, 2 = dashed box
		_painter.addTextStyleStrategy("BOX", new AnnotationPainter.BoxStrategy(1));
		_painter.addTextStyleStrategy("DASHED_BOX",
			new AnnotationPainter.BoxStrategy(2));
	}

	/**
	 * If necessary, set the color of the highlighting for a particular
	 * annotation type.
	 * 
	 * @param type
	 *           annotation type on which the color is being set
	 * @param color
	 *           color to highlight the annotation type with
	 */
	public void setAnnotationColor(String type, Color color)
	{
		// Both may be null when the proxy was built without annotation types.
		if (_overview_ruler != null)
		{
			_overview_ruler.setAnnotationTypeColor(type, color);
		}
		if (_painter != null)
		{
			_painter.setAnnotationTypeColor(type, color);
		}
	}

	/**
	 * Set up the annotations for the viewer based on the preferences set by the user.
	 * Annotation types without preferences are skipped.
	 */
	private void configureAnnotations()
	{
		Control ctrl = getControl();

		AnnotationPreferenceLookup pref_lookup = new AnnotationPreferenceLookup();
		for (String annotation_type : _annotation_types)
		{
			AnnotationPreference prefs = pref_lookup.getAnnotationPreference(annotation_type);
			if (prefs != null)
			{
				RGB rgb = prefs.getColorPreferenceValue();
				Color color;
				if (rgb != null)
				{
					color = _color_cache.getColor(rgb);
				}
				else
				{
					// This annotation type has no default color. Create a default annotation color
					// based on the widget.
					color = ContentViewerFactory.createDefaultAnnotationColor(ctrl);
				}

				// Configure and initialize the overview ruler, if this annotation displays one.
				if (prefs.getOverviewRulerPreferenceValue())
				{
					// Safe to dereference: reaching this loop means annotation types were given,
					// so the ruler exists.
					_overview_ruler.addAnnotationType(annotation_type);
					_overview_ruler.setAnnotationTypeColor(annotation_type, color);
					_overview_ruler.setAnnotationTypeLayer(annotation_type, prefs
						.getPresentationLayer());
				}

				// Configure and initialize the text ruler, if this annotation displays one.
				if (prefs.getTextPreferenceValue())
				{
					if (prefs.getHighlightPreferenceValue())
					{
						_painter.addHighlightAnnotationType(annotation_type);
					}
					else
					{
						// The style id selects a strategy such as those registered in
						// initializePainter.
						_painter.addAnnotationType(annotation_type, prefs.getTextStyleValue());
					}
					_painter.setAnnotationTypeColor(annotation_type, color);
				}
			}
		}
	}

	public AnnotationPainter getPainter()
	{
		return _painter;
	}

	protected SourceViewer createViewer(Composite parent, int style)
	{
		VerticalRuler ruler = null;
		// The vertical ruler is 16 pixels wide; the overview ruler is 15.
		if (useAnnotations())
		{
			ruler = new VerticalRuler(16, _annotation_access);
		}
		SourceViewer viewer =
			new SourceViewer(parent, (IVerticalRuler)ruler, _overview_ruler, true, style);

		IPresentationReconciler reconciler = new PresentationReconciler();
		reconciler.install(viewer);
		return viewer;
	}

	public ISourceViewer getViewer()
	{
		return _viewer;
	}

	public ITextSelection getSelection()
	{
		ISelection selection = _viewer.getSelection();
		// Any non-text selection is reported as null.
		if (!(selection instanceof ITextSelection))
		{
			return null;
		}
		return (ITextSelection)selection;
	}

	public Control getControl()
	{
		return _viewer.getControl();
	}

	public void setDocument(String content, IAnnotationModel model)
	{
		// Each call builds a new Document; the previous one is not kept.
		_viewer.setDocument(new Document(content), model);
		if (_painter != null)
		{
			// The document has been reset.  Paint the text widget now with an internal paint
			// request (8).
			_painter.paint(8);
		}
	}

	/**
	 * True iff annotations are displayed on this viewer.
	 * @return true if any annotation types were given
	 */
	private boolean useAnnotations()
	{
		return _annotation_types.length > 0;
	}

	public void setDocument(String content)
	{
		IAnnotationModel model = null;
		if (useAnnotations())
		{
			// Each document gets a new annotation model when annotations are used; otherwise the
			// model is null.
			model = createAnnotationModel();
		}
		setDocument(content, model);
	}

	public IAnnotationModel createAnnotationModel()
	{
		return new AnnotationModel();
	}

	private final ISharedTextColors _color_cache = EditorsUI.getSharedTextColors();
	private final IOverviewRuler _overview_ruler;

	private final String[] _annotation_types;

	public static SourceViewerProxy createProxy(Composite parent, int style, String ...annotation_types)
	{
		return new SourceViewerProxy(parent, style, annotation_types);
	}
}
