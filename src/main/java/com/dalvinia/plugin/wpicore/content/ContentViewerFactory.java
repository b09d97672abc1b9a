/*
 * Creates and fills read-only JFace source viewers for HTTP requests, responses and plain text,
 * using optional editor integrations when present and plain JFace fallbacks otherwise. The
 * optional features are reached by reflection through two bridge classes loaded by name, so their
 * absence appears as a linkage or reflection failure. rethrowNonClassError lets those failures
 * pass into a fallback while other Errors propagate. createSourceViewer builds the viewer with its
 * annotation rulers and painter. The displayMessageIn overloads clear it, try a structured display
 * chosen by content type when the viewer is a StructuredTextViewer, and otherwise set a plain
 * Document, so a viewer is created first and then displayed into.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.Debug;
import com.dalvinia.jface.SimpleAnnotationAccess;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.plugin.wpicore.resource.BufferedTextElementStorage;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;
import com.dalvinia.plugin.wpicore.resource.TextElementStorage;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.VerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.editors.text.EditorsUI;

public abstract class ContentViewerFactory
{
    /**
     * Width of the annotation column, used both in the projection ruler and in the fallback
     * VerticalRuler.
     */
    static final int ANNOTATION_DECORATION_RULER_WIDTH = 16;

    /**
     * The request goes along with the response so its URL reaches HttpMessageStorage; annotations
     * are enabled exactly when at least one annotation type is given.
     */
    public static SourceViewer createResponseViewer(HttpMessageFilter filter,
                                                    HttpTransaction txn,
                                                    Composite parent,
                                                    int swt_style,
                                                    String... annotation_types)
    {
        return createAndDisplay(parent, swt_style, filter, txn.getRequest(), txn.getResponse(), annotation_types);
    }

    public static SourceViewer createRequestViewer(HttpMessageFilter filter,
                                                   HttpTransaction txn,
                                                   Composite parent,
                                                   int swt_style,
                                                   String... annotation_types)
    {
        HttpRequest request = txn.getRequest();
        // For a request view the request is both the URL source and the displayed message.
        return createAndDisplay(parent, swt_style, filter, request, request, annotation_types);
    }
    
    public static void displayRequestIn(SourceViewer viewer, HttpMessageFilter filter, HttpTransaction txn, boolean enable_annotations)
    {
        HttpRequest request = txn.getRequest();
    	displayMessageIn(viewer, filter, request, request, enable_annotations);
    }

    public static void displayResponseIn(SourceViewer viewer, HttpMessageFilter filter, HttpTransaction txn, boolean enable_annotations)
    {
    	displayMessageIn(viewer, filter, txn.getRequest(), txn.getResponse(), enable_annotations);
    }

	/**
	 * Clearing first drops the previous document and viewer configuration before the plain text is
	 * set.
	 */
	public static void displayTextIn(SourceViewer viewer, String text, boolean enable_annotations)
    {
    	clearContent(viewer);
    	displayPlainTextIn(viewer, text, enable_annotations);
    }

	/**
	 * With annotations a fresh AnnotationModel is attached with an AnnotationMovementDamager
	 * listening to it; without them the document is set with a null model.
	 */
	private static void displayPlainTextIn(SourceViewer viewer, String text, boolean annotations)
	{
    	IAnnotationModel model = null;
    	if(annotations)
    	{
    		model = new AnnotationModel();
    		model.addAnnotationModelListener(new AnnotationMovementDamager(viewer));
    	}

    	viewer.setDocument(new Document(text), model);
	}

	private static SourceViewer createAndDisplay(Composite parent,
                                                 int swt_style,
                                                 HttpMessageFilter filter,
                                                 HttpRequest request,
                                                 BaseMessage message,
                                                 String[] annotation_types)
    {
        SourceViewer viewer = createSourceViewer(parent, swt_style, annotation_types);
        displayMessageIn(viewer, filter, request, message, annotation_types.length > 0);
        return viewer;
    }

	private static IAnnotationAccess createAnnotationAccess()
	{
	   try
	   {
		   // The class is loaded by name so it need not be present; a LinkageError or reflection
		   // failure leads to SimpleAnnotationAccess, while other Errors are rethrown.
		   return (IAnnotationAccess) Class.forName("org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess").getDeclaredConstructor().newInstance();
	   }
	   catch(Throwable t)
	   {
		   // either the operation failed, or the proposed chosen implementation may not be
		   // available -> use the simple version that has no dependencies
		   rethrowNonClassError(t);
		   return new SimpleAnnotationAccess();
	   }
	}
	
	/**
	 * Returns normally for any Exception and for LinkageError such as NoClassDefFoundError, so the
	 * caller can fall back; every other Error, such as OutOfMemoryError, is rethrown.
	 */
	private static void rethrowNonClassError(Throwable t)
	{
		if(t instanceof Error && !(t instanceof LinkageError))
			throw (Error)t;
	}

	/**
	 * Tries a ProjectionViewer built by the WST bridge with projection support installed, and if
	 * the bridge cannot be loaded or invoked, makes a plain SourceViewer. With no annotation
	 * types, no overview ruler, annotation column or painter is created.
	 */
	public static SourceViewer createSourceViewer(Composite parent, int swt_style, String... annotation_types)
	{
		IAnnotationAccess annotation_access = createAnnotationAccess();
		IOverviewRuler overview_ruler = null;
		ISharedTextColors color_cache = EditorsUI.getSharedTextColors();
		boolean use_annotations = annotation_types.length > 0;

		if(use_annotations)
			overview_ruler = new OverviewRuler(annotation_access, 15, color_cache);
		
		SourceViewer viewer;
		try
		{
			CompositeRuler projection_ruler = new CompositeRuler();
			if(use_annotations)
			{
				AnnotationRulerColumn annotation_display = new AnnotationRulerColumn(ANNOTATION_DECORATION_RULER_WIDTH, annotation_access);
				for(String annotation_type : annotation_types)
					annotation_display.addAnnotationType(annotation_type);

				// Index 0 puts the annotation column first in the composite ruler.
				projection_ruler.addDecorator(0, annotation_display);
			}

			ProjectionViewer projection_viewer;
		   	// The static bridge method is invoked with a null receiver; the parameter classes and
		   	// arguments must match its signature, otherwise NoSuchMethodException sends control to
		   	// the fallback branch.
		   	projection_viewer = (ProjectionViewer) getWstSseBridge().getDeclaredMethod(
		   			"createSourceViewer",
		   			Composite.class,
		   			IVerticalRuler.class,
		   			IOverviewRuler.class,
		   			boolean.class,
		   			int.class).invoke(null,
		   					parent,
		   					projection_ruler,
		   					overview_ruler,
		   					use_annotations,
		   					swt_style);

			new ProjectionSupport(projection_viewer, annotation_access, color_cache).install();
			viewer = projection_viewer;
		}
		catch(RuntimeException re)
		{
			// Runtime exceptions raised directly here are not treated as a missing integration and
			// propagate to the caller.
			throw re;
		}
		catch(Throwable t)
		{
			// either the operation failed, or the proposed chosen implementation may not be
			// available -> use the simple version that has no dependencies
			rethrowNonClassError(t);

			VerticalRuler ruler = null;
			if(use_annotations)
				ruler = new VerticalRuler(ANNOTATION_DECORATION_RULER_WIDTH, annotation_access);
			// The fallback gets a VerticalRuler only when annotations are requested, otherwise a
			// null ruler.
			viewer = new SourceViewer(parent, ruler,	overview_ruler, use_annotations, swt_style);
		}

	    if(use_annotations)
	    {
	    	// The painter is registered both as a painter and as a text presentation listener so
	    	// annotation highlights are drawn over the text and kept in step with presentation
	    	// updates.
	    	AnnotationPainter painter = new AnnotationPainter(viewer, annotation_access);
	    	configureAnnotations(overview_ruler, painter, color_cache, viewer.getControl(), annotation_types);
	    	viewer.addPainter(painter);
	    	viewer.addTextPresentationListener(painter);
	    }

	    return viewer;
	}

	/**
	 * When the bridge is unavailable this only writes a debug log and leaves the viewer unchanged.
	 */
	public static void configureJavascriptFormatting(ISourceViewer viewer)
	{
	    try
	    {
		   	getWstSseBridge().getDeclaredMethod("configureJavascriptFormatting", ISourceViewer.class).invoke(null, viewer);
	    }
		catch(RuntimeException re)
		{
			throw re;
		}
	    catch(Throwable t)
	    {
			rethrowNonClassError(t);
			Debug.log.out("ContentViewerFactory - error configuring WST Javascript support, returning viewer without enhanced configuration", t);
	    }
	}
	
	/**
	 * Same pattern as the formatting call: on failure the document keeps its default partitioning.
	 */
	public static void configureJavascriptDocument(IDocument document)
	{
	    try
	    {
		   	getWstSseBridge().getDeclaredMethod("configureJavascriptDocument", IDocument.class).invoke(null, document);
	    }
	    catch(RuntimeException re)
		{
			throw re;
		}
	    catch(Throwable t)
	    {
			rethrowNonClassError(t);
			Debug.log.out("ContentViewerFactory - error configuring WST Javascript support, returning document without javascript partitioning", t);
	    }
	}

	/**
	 * Returns null when the bridge cannot be loaded or invoked, so callers must handle a missing
	 * action.
	 */
	public static IBeautifyAction createBeautifyAction(IViewPart part)
    {
	    try
	    {
		    return (IBeautifyAction) getWstSseBridge().getDeclaredMethod("createBeautifyAction", IViewPart.class).invoke(null, part);
	    }
		catch(RuntimeException re)
		{
			throw re;
		}
		catch(Throwable t)
		{
			rethrowNonClassError(t);
			return null;
		}
    }

	private static void configureAnnotations(IOverviewRuler overview,
                                             AnnotationPainter painter,
                                             ISharedTextColors color_cache,
                                             Control control,
                                             String[] annotation_types)
	{
		try
		{
			// Colors come from preferences through the text editor bridge; if that fails, each
			// requested type is set up with cyan defaults below.
			getTextEditorBridge().getDeclaredMethod("configureAnnotationsFromPreferences",
												      IOverviewRuler.class,
												      AnnotationPainter.class,
												      ISharedTextColors.class,
												      Control.class,
												      String[].class).invoke(null,
												    		               overview,
												    		               painter,
												    		               color_cache,
												    		               control,
												    		               annotation_types);
		}
		catch(RuntimeException re)
		{
			throw re;
		}
		catch(Throwable t)
		{
			rethrowNonClassError(t);

			// call back onto the simple implementation that simply specifies a default color for
			// all requested annotation types
			for(String annotation_type : annotation_types)
				configureAnnotationWithSimpleDefaults(overview, painter, control, annotation_type);
		}
	}

	/**
	 * Registers the type on the overview ruler and the painter with the same color, at layer 0 on
	 * the ruler; overview must be non-null, which holds because this path only runs when
	 * annotation types were given.
	 */
	static void configureAnnotationWithSimpleDefaults(IOverviewRuler overview,
                                                      AnnotationPainter painter,
                                                      Control control,
                                                      String annotation_type)
	{
		Color color  = createDefaultAnnotationColor(control);

		overview.addAnnotationType(annotation_type);
		overview.setAnnotationTypeColor(annotation_type, color);
		overview.setAnnotationTypeLayer(annotation_type, 0);
	    painter.addAnnotationType(annotation_type);
	    painter.setAnnotationTypeColor(annotation_type, color);
	}

	static Color createDefaultAnnotationColor(Control control)
	{
		// System colors belong to the Display, so the returned Color must not be disposed by the
		// caller.
		return control.getDisplay().getSystemColor(SWT.COLOR_CYAN);
	}

    public static void clearContent(SourceViewer viewer)
    {
    	// Setting a null document and model first detaches the old document before unconfigure
    	// resets the viewer.
    	viewer.setDocument(null, null); // disconnect and remove any existing document and annotation model
        viewer.unconfigure(); // removes configuration for any previous document type
    }

	/**
	 * A false result from wstDisplayMessage (no WST, plain text content or a bridge failure) falls
	 * back to the full text in a plain Document; either way the viewer ends read-only.
	 */
	public static void displayMessageIn(SourceViewer viewer, BufferedTextElementStorage storage, boolean annotations)
    {
    	clearContent(viewer);

    	// Comparing the class name as a string avoids loading any WST class when it is not
    	// installed.
    	boolean wst_configuration = viewer.getClass().getName().equals("org.eclipse.wst.sse.ui.internal.StructuredTextViewer");
    	if(wst_configuration)
    		wst_configuration = wstDisplayMessage(viewer, storage, new TextStorageAccess(storage), annotations);

    	if(!wst_configuration)
    		displayPlainTextIn(viewer, storage.getTextContent(), annotations);
    	else
    		// when applying annotations later on some correct viewer refresh does not occur automatically
    		// (e.g. horizontal viewer scrollbar refresh), so always force a repaint
    		viewer.getControl().redraw();

    	// do not allow modifying any messages after they arrive
    	viewer.setEditable(false);
    }
	
	/**
	 * Same flow as the buffered overload, but the text already exists as a String and is used for
	 * both the WST and the plain path.
	 */
	public static void displayMessageIn(SourceViewer viewer,
                                        TextElementStorage storage,
                                        String content,
                                        boolean annotations)
    {
    	clearContent(viewer);

    	boolean wst_configuration = viewer.getClass().getName().equals("org.eclipse.wst.sse.ui.internal.StructuredTextViewer");
    	if(wst_configuration)
    		wst_configuration = wstDisplayMessage(viewer, storage, content, annotations);

    	if(!wst_configuration)
    		displayPlainTextIn(viewer, content, annotations);
    	else
    		// when applying annotations later on some correct viewer refresh does not occur automatically
    		// (e.g. horizontal viewer scrollbar refresh), so always force a repaint
    		viewer.getControl().redraw();

    	// do not allow modifying any messages after they arrive
    	viewer.setEditable(false);
    }

	/* this class defers String conversion until needed
	 */
	private static class TextStorageAccess
	{
		/**
		 * A null storage fails here through Assert rather than later inside toString.
		 */
		TextStorageAccess(BufferedTextElementStorage storage)
		{
			Assert.isNotNull(storage);
			_storage = storage;
		}
		
		@Override
		public String toString()
		{
			// The wrapper keeps no copy, so each call asks the storage for its text again.
			return _storage.getTextContent();
		}

		private final BufferedTextElementStorage _storage;
	}
	
	public static void displayMessageIn(SourceViewer viewer, HttpMessageFilter filter, HttpRequest request, BaseMessage message, boolean annotations)
    {
    	// Wraps the message in an HttpMessageStorage built from the request URL, the filter and
    	// the message, then uses the buffered display path.
    	displayMessageIn(viewer, new HttpMessageStorage(request.getRequestLine().getUrl(), filter, message), annotations);
	}

	/**
	 * Returns true only when the bridge's displayMessage ran; false for a missing extension point,
	 * an unknown or plain text content type, or a load or invoke failure.
	 */
	private static boolean wstDisplayMessage(SourceViewer viewer,
											 TextElementStorage storage,
											 Object storageaccess,
											 boolean annotations)
    {
		// NOTE:
		// There are two levels of checks
		// 1.  WST SSE appears to mark the e.core.runtime.text type as invalid for concrete syntax highlighting, which is okay for
		//     normal text files, however creates a pre-condition that skips the viewer configuration - relying on that separate
		//     check instead to lookup the content type and attempt to pick a viewer.
		// 2.  Test whether any viewer configuration elements are available in the WST SSE plugin.  This check is necessary to prevent
		//     usage of the WST plugin classes when the WST SSE plugin is not even installed into the Eclipse runtime.  If not available
		//     just return with a state indicator replying that a custom WST viewer was not available.
		IExtensionPoint extension_point = Platform.getExtensionRegistry().getExtensionPoint("org.eclipse.wst.sse.ui.editorConfiguration");
    	if(extension_point == null)
    		// the WST SSE plugin is not installed -> exit out and configure with no viewer settings
    		return false;
    	
    	try
    	{
			// The content type is found from input limited to 1024 and from the storage name; a
			// null result means no match.
			IContentType content_type = Platform.getContentTypeManager().findContentTypeFor(storage.getLimitedInput(1024), storage.getName());

			// plain text gets no WST viewer configuration
			if(content_type == null || "org.eclipse.core.runtime.text".equals(content_type.getId()))
				return false;

			// The argument order must match the parameter classes listed in getDeclaredMethod.
			getWstSseBridge().getDeclaredMethod("displayMessage", SourceViewer.class, Object.class, boolean.class, IContentType.class).invoke(null, viewer, storageaccess, annotations, content_type);
			return true;
    	}
    	catch(RuntimeException re)
    	{
    		throw re;
    	}
    	catch(Throwable t)
    	{
    		// this often means the WST SSE libraries are not available
    		rethrowNonClassError(t);
    		return false;
    	}
    }

	/**
	 * The extension interface moves the annotation in place; otherwise it is removed and re-added,
	 * so a null location leaves it removed, and a null model does nothing.
	 */
	public static void setAnnotationPosition(IAnnotationModel annotations, Annotation a, Position location)
    {
		if(annotations instanceof IAnnotationModelExtension)
			((IAnnotationModelExtension)annotations).modifyAnnotationPosition(a, location);
		else
		if(annotations != null)
		{
			annotations.removeAnnotation(a);
			if(location != null)
				annotations.addAnnotation(a, location);
		}
    }

	/**
	 * Both bridges are loaded by name on each call so their optional dependencies are resolved
	 * only when used; failures reach callers as ClassNotFoundException or LinkageError.
	 */
	private static Class<?> getTextEditorBridge() throws ClassNotFoundException, LinkageError
    {
	    return Class.forName("com.dalvinia.plugin.wpicore.content.TextEditorPluginBridge");
    }

	private static Class<?> getWstSseBridge() throws ClassNotFoundException, LinkageError
	{
		return Class.forName("com.dalvinia.plugin.wpicore.content.WstSsePluginBridge");
    }

	/**
	 * Delegates with the viewer's current annotation model; a null model is ignored by
	 * setAnnotationPosition.
	 */
	public static void setAnnotationPostion(SourceViewer viewer, Annotation a, Position location)
    {
		setAnnotationPosition(viewer.getAnnotationModel(), a, location);
    }
}
