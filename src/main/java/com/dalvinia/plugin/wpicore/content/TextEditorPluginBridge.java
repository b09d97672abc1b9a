package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import java.util.ResourceBundle;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.editors.text.IStorageDocumentProvider;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.AnnotationPreferenceLookup;
import org.eclipse.ui.texteditor.FindNextAction;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

class TextEditorPluginBridge
{
	/**
	 * The provider connection must be balanced by a disconnect; after success the
	 * DisconnectionListener owns it.
	 */
	public static void displayDocument(SourceViewer viewer, IStorageEditorInput input,
		boolean annotations, IDocumentProvider docprovider)
		throws CoreException
	{
		docprovider.connect(input);
		DisconnectionListener listener = null;
		try
		{
			IAnnotationModel annotation_model = null;
			// A projection viewer also gets the provider's annotation model when annotations are
			// off.
			if (annotations || viewer instanceof ProjectionViewer)
			{
				annotation_model = docprovider.getAnnotationModel(input);
				if (annotations)
				{
					annotation_model.addAnnotationModelListener(new AnnotationMovementDamager(
						viewer));
				}
			}
			IStorage storage = input.getStorage();
			if (storage instanceof IEncodedStorage
				&& docprovider instanceof IStorageDocumentProvider)
			{
				// A null charset leaves the provider's encoding unchanged; otherwise the storage
				// charset is applied before the document is fetched.
				String encoding = ((IEncodedStorage)storage).getCharset();
				if (encoding != null)
				{
					((IStorageDocumentProvider)docprovider).setEncoding(input, encoding);
				}
			}
			viewer.setDocument(docprovider.getDocument(input), annotation_model);
			DisconnectionListener dl =
				new DisconnectionListener(viewer, docprovider, input);
			// Once attached, the listener takes over the connection, so the finally block must not
			// disconnect.
			dl.attach();
			listener = dl;
		}
		finally
		{
			// Disconnect unless a listener has taken over the connection.
			if (listener == null)
			{
				docprovider.disconnect(input);
			}
		}
	}

	/**
	 * Set up all the annotations for the viewer based on the preferences set by
	 * the user. Create simple default appearances for annotation types that
	 * have no preferences.
	 */
	public static void configureAnnotationsFromPreferences(IOverviewRuler overview,
		AnnotationPainter painter, ISharedTextColors colors,
		Control ctrl, String[] annotation_types)
	{
		AnnotationPreferenceLookup pref_lookup = new AnnotationPreferenceLookup();
		for (String annotation_type : annotation_types)
		{
			AnnotationPreference prefs =
				pref_lookup.getAnnotationPreference(annotation_type);
			if (prefs == null)
			{
				// Types with no preferences still get a simple default look, unlike
				// SourceViewerProxy, which skips them.
				ContentViewerFactory.configureAnnotationWithSimpleDefaults(overview,
					painter, ctrl, annotation_type);
			}
			else
			{
				RGB rgb = prefs.getColorPreferenceValue();
				Color color;
				if (rgb != null)
				{
					color = colors.getColor(rgb);
				}
				else
				{
					// This annotation type has no default color. Create a
					// default annotation color
					// based on the widget.
					color = ContentViewerFactory.createDefaultAnnotationColor(ctrl);
				}

				// Configure and initialize the overview ruler, if this
				// annotation displays one.
				if (prefs.getOverviewRulerPreferenceValue())
				{
					overview.addAnnotationType(annotation_type);
					overview.setAnnotationTypeColor(annotation_type, color);
					overview.setAnnotationTypeLayer(annotation_type, prefs
						.getPresentationLayer());
				}

				// Configure and initialize the text ruler, if this annotation
				// displays one.
				if (prefs.getTextPreferenceValue())
				{
					if (prefs.getHighlightPreferenceValue())
					{
						painter.addHighlightAnnotationType(annotation_type);
					}
					else
					{
						// No text style is passed, unlike SourceViewerProxy, which uses the
						// preference's style.
						painter.addAnnotationType(annotation_type);
					}
					painter.setAnnotationTypeColor(annotation_type, color);
				}
			}
		}
	}

	/**
	 * Create the find/replace, find next and find previous actions for the
	 * given part and register them as global action handlers.
	 * 
	 * @param part
	 *            Find/replace action runs in the context of a particular window
	 * @param bars
	 *            action bars on which the handlers are registered
	 * @return a runnable that updates the created actions
	 */
	public static Runnable createFindActions(IWorkbenchPart part, IActionBars bars)
	{
		// Bundle keys are prefixed with the part's simple class name; for a part class Foo, keys
		// such as "Foo.FindReplace." must exist in the bundle.
		String prefix = part.getClass().getSimpleName();

		ResourceBundle bundle = TextFactory.getDefaultFactory().getUnifiedBundle();

		FindReplaceAction findreplace =
			new FindReplaceAction(bundle, prefix + ".FindReplace.", part);
		findreplace.setActionDefinitionId("org.eclipse.ui.edit.findReplace");
		findreplace.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("find.gif"));
		bars.setGlobalActionHandler(ITextEditorActionConstants.FIND, findreplace);

		// The last argument chooses direction: true searches forward, false backward.
		FindNextAction findnext = new FindNextAction(bundle, prefix + ".FindNext.", part, true);
		findnext.setActionDefinitionId("org.eclipse.ui.edit.findNext");
		bars.setGlobalActionHandler("FindNext", findnext);

		FindNextAction findprev = new FindNextAction(bundle, prefix + ".FindPrevious.", part, false);
		findprev.setActionDefinitionId("org.eclipse.ui.edit.findPrevious");
		bars.setGlobalActionHandler("FindPrevious", findprev);
		// The caller runs this to refresh the enabled state of all three actions.
		return new UpdateDispatchRunner(findreplace, findnext, findprev);
	}
}
