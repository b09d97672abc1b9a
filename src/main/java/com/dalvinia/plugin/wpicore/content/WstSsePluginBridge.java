/*
 * Connects the plugin's text viewers to the WST structured source editor and the JSDT JavaScript
 * tools. Callers get a StructuredTextViewer from createSourceViewer and can set up JavaScript
 * partitioning and a matching viewer configuration through the two configureJavascript methods.
 * displayMessage loads text into a structured model for a content type, applies the first
 * registered viewer configuration that succeeds, hooks up the format action and turns on folding.
 * FoldUninstaller keeps each folding strategy tied to one document and uninstalls it when the
 * viewer's input changes or its control is disposed.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;
import org.eclipse.wst.jsdt.internal.ui.JavaScriptPlugin;
import org.eclipse.wst.jsdt.ui.text.JavaScriptSourceViewerConfiguration;
import org.eclipse.wst.jsdt.ui.text.JavaScriptTextTools;
import org.eclipse.wst.sse.core.internal.ltk.modelhandler.IModelHandler;
import org.eclipse.wst.sse.core.internal.modelhandler.ModelHandlerRegistry;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.ui.internal.ExtendedConfigurationBuilder;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;
import org.eclipse.wst.sse.ui.internal.projection.AbstractStructuredFoldingStrategy;

@SuppressWarnings("restriction")
class WstSsePluginBridge extends TextEditorPluginBridge {

	/**
	 * Ties a folding strategy to the viewer's current input. Once connected, a new input document
	 * or the disposal of the viewer's control uninstalls the strategy and drops both listeners.
	 * This way a strategy installed for one document is removed when displayMessage sets the next
	 * document on the same viewer.
	 */
	static class FoldUninstaller implements ITextInputListener, DisposeListener {

		private final ProjectionViewer					_viewer;
		private final AbstractStructuredFoldingStrategy	_provider;

		FoldUninstaller(final ProjectionViewer viewer, final AbstractStructuredFoldingStrategy provider) {
			_viewer = viewer;
			_provider = provider;
		}

		@Override
		public void inputDocumentAboutToBeChanged(final IDocument oldInput, final IDocument newInput) {
		}

		@Override
		public void inputDocumentChanged(final IDocument oldInput, final IDocument newInput) {
			disconnect();
		}

		void connect() {
			_viewer.addTextInputListener(this);
			_viewer.getControl().addDisposeListener(this);
			_provider.setViewer(_viewer);
		}

		void disconnect() {
			_provider.uninstall();
			_viewer.removeTextInputListener(this);
			final Control ctrl = _viewer.getControl();
			if (ctrl != null) {
				ctrl.removeDisposeListener(this);
			}
		}

		@Override
		public void widgetDisposed(final DisposeEvent evt) {
			disconnect();
		}
	}

	/**
	 * Writes a warning-level status with code 0 to the plugin's log, with the exception attached.
	 */
	static void log(final String message, final Exception ex) {
		WpiCore.getDefault()
				.getLog()
				.log(new Status(IStatus.WARNING, "com.dalvinia.wpicore", 0, message, ex));
	}

	public static ProjectionViewer createSourceViewer(final Composite parent, final IVerticalRuler vertruler,
			final IOverviewRuler ovruler, final boolean showannotations, final int style) {

		return new StructuredTextViewer(parent, vertruler, ovruler, showannotations, style);
	}

	public static IBeautifyAction createBeautifyAction(final IViewPart part) {
		return new FormatSourceAction(part);
	}

	/**
	 * Uses the same partitioning name as configureJavascriptDocument, so a viewer configured here
	 * reads the partitions that method installs on its document.
	 */
	public static void configureJavascriptFormatting(final ISourceViewer viewer) {
		final JavaScriptPlugin plugin = JavaScriptPlugin.getDefault();
		final JavaScriptTextTools jstt = plugin.getJavaTextTools();
		viewer.configure(new JavaScriptSourceViewerConfiguration(
				jstt.getColorManager(),
				plugin.getCombinedPreferenceStore(),
				null,
				"___java_partitioning"));
	}

	public static void configureJavascriptDocument(final IDocument document) {
		final JavaScriptTextTools jstt = JavaScriptPlugin.getDefault().getJavaTextTools();
		jstt.setupJavaDocumentPartitioner(document, "___java_partitioning");
	}

	/**
	 * Builds a structured model with the content type's model handler and fills its document with
	 * storage.toString(); the same storage is later handed to the format action. An annotation
	 * model is made when annotations are shown or the viewer supports projection, and it gets the
	 * movement damager listener only when annotations are shown.
	 */
	public static void displayMessage(final SourceViewer viewer, final Object storage,
			final boolean show_annotations, final IContentType content_type) throws CoreException {

		final IModelHandler handler = ModelHandlerRegistry.getInstance().getHandlerForContentTypeId(
				content_type.getId());
		final IStructuredModel model = handler.getModelLoader().createModel();
		final IStructuredDocument document = model.getStructuredDocument();
		document.set(storage.toString());

		IAnnotationModel annotation_model = null;
		if (show_annotations || viewer instanceof ProjectionViewer) {
			annotation_model = new AnnotationModel();
			if (show_annotations) {
				annotation_model.addAnnotationModelListener(new AnnotationMovementDamager(viewer));
			}
		}

		viewer.setDocument(document, annotation_model);

		// Configurations registered for the content type are tried in order. The first one whose
		// setup finishes without a RuntimeException ends the method, and each failure is logged
		// before the next one is tried. If none succeed or none are registered, the viewer keeps
		// the new document without a configuration.
		final ExtendedConfigurationBuilder configs = ExtendedConfigurationBuilder.getInstance();
		for (final SourceViewerConfiguration configuration : configs.getConfigurations(
				"sourceViewerConfiguration",
				content_type.getId())) {

			try {
				viewer.configure(configuration);

				// The format action registered for this viewer, if there is one, learns the
				// document, model, storage and content type it should format.
				final FormatSourceAction format_action = FormatSourceAction.ACTION_MAP.get(viewer);
				if (format_action != null) {
					format_action.register(document, model, storage, content_type);
				}

				if (viewer instanceof ProjectionViewer) {
					final AbstractStructuredFoldingStrategy folder = (AbstractStructuredFoldingStrategy) configs
							.getConfiguration("foldingstrategy", content_type.getId());
					if (folder != null) {
						final ProjectionViewer pv = (ProjectionViewer) viewer;
						// connect hands the strategy its viewer, so it has to run before
						// projection is enabled and init is called.
						new FoldUninstaller(pv, folder).connect();
						pv.enableProjection();
						folder.init();
					}
				}

				return;
			} catch (final RuntimeException re) {
				log("Error configuring source viewer " + configuration.getClass(), re);
			}
		}
	}
}
