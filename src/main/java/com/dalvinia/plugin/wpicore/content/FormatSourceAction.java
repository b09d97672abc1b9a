/*
 * A check-box action that reformats the structured documents registered on it, or puts their text
 * back. register finds a format processor by content type and keeps the document's source, model
 * and processor. run formats every registered document when checked, and resets each to its source
 * text when unchecked. The action is enabled only while a document is registered. attachTo records
 * the action in the shared ACTION_MAP and drops a viewer's document when its input changes or its
 * control is disposed.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.wst.sse.core.internal.format.IStructuredFormatProcessor;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.ui.internal.FormatProcessorsExtensionReader;

/**
 * Implements beautify on view parts to reformat contents.
 */
class FormatSourceAction extends Action implements ITextInputListener, IBeautifyAction
{
	public FormatSourceAction(IViewPart part)
	{
		// As a check box, isChecked tells run whether to format or restore; it starts disabled
		// until register adds a document.
		super(TextFactory.getText("Beautify"), AS_CHECK_BOX);
		_status_line = part.getViewSite().getActionBars().getStatusLineManager();
		setEnabled(false);
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("beautify.png"));
	}

	@Override
	public void run() {
		// The status line may have no monitor, so a NullProgressMonitor stands in and the loops
		// below need no null checks.
		IProgressMonitor monitor = _status_line.getProgressMonitor();
		if (monitor == null)
			monitor = new NullProgressMonitor();
		// One unit of work per registered document, e.g. 3 documents give a total of 3.
		monitor.beginTask(getText(), _document_map.size());

		if (isChecked()) {
			for (DocumentAttributes attributes : _document_map.values()) {
				attributes.applyFormatting(monitor);
				// Cancelling stops after the current document and leaves the rest as they are.
				if (monitor.isCanceled())
					return;
				monitor.worked(1);
			}
		} else {
			// unformatting restores each registered document from its source
			for (Map.Entry<IDocument, DocumentAttributes> me : _document_map.entrySet()) {
				me.getValue().reset(me.getKey());
				if (monitor.isCanceled())
					return;
				monitor.worked(1);
			}
		}
		monitor.done();
	}

	@Override
	public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput) {
	}

	@Override
	public void inputDocumentChanged(IDocument oldInput, IDocument newInput) {
		// The state changes only if the old document was registered; a first input with a null old
		// document changes nothing.
		if (_document_map.remove(oldInput) != null)
			this.updateEnabledState();
	}

	private void updateEnabledState() {
		setEnabled(!_document_map.isEmpty());
	}

	@Override
	public void attachTo(final SourceViewer viewer)
	{
		// remove the action (and the TextViewer reference) when dispose is called on the control
		viewer.getControl().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Disposal removes the viewer from the shared map and drops its current document,
				// which may disable the action.
				ACTION_MAP.remove(viewer);
				inputDocumentChanged(viewer.getDocument(), null);
				viewer.removeTextInputListener(FormatSourceAction.this);
			}
		});
		// The map entry stays until the viewer's control is disposed.
		ACTION_MAP.put(viewer, this);
		viewer.addTextInputListener(this);
	}

	void register(IDocument document, IStructuredModel model,
			Object source, IContentType ct)
	{
		// The content type must be non-null.
		IStructuredFormatProcessor processor =
			FormatProcessorsExtensionReader.getInstance().getFormatProcessor(ct.getId());
		if (processor != null) {
			DocumentAttributes attributes = new DocumentAttributes(source, model, processor);
			_document_map.put(document, attributes);
			// When the box is already checked, a new document is formatted at once; this monitor
			// may be null and is passed on unchanged, with -1 meaning an unknown amount of work.
			if (this.isChecked()) {
				IProgressMonitor monitor = _status_line.getProgressMonitor();
				if (monitor != null)
					monitor.beginTask(getText(), -1);
				attributes.applyFormatting(monitor);
				if (monitor != null)
					monitor.done();
			}
		} else
			_document_map.remove(document);

		// Runs after both branches, so a document with no processor also drops any earlier entry
		// and may disable the action.
		this.updateEnabledState();
	}

	static class DocumentAttributes
	{
		DocumentAttributes(Object source, IStructuredModel model,
				IStructuredFormatProcessor processor)
		{
			_source = source;
			_model = model;
			_processor = processor;
		}

		void reset(IDocument document)
		{
			// Replaces the whole document text with the string form of the stored source.
			document.set(_source.toString());
		}

		void applyFormatting(IProgressMonitor monitor)
		{
			// The monitor is set only for this call; since exceptions are caught and logged, it is
			// always cleared afterwards.
			_processor.setProgressMonitor(monitor);
			try {
				_processor.formatModel(_model);
			}
			catch (Exception ex) {
				WstSsePluginBridge.log("Unable to apply source reformatting", ex);
			}
			_processor.setProgressMonitor(null);
		}

		private final Object _source;
		private final IStructuredFormatProcessor _processor;
		private final IStructuredModel _model;
	}

	// The mapping of documents to source Object/StructuredModel/Processor
	// tuples.
	private final Map<IDocument, DocumentAttributes> _document_map = new HashMap<IDocument, DocumentAttributes>();
	private final IStatusLineManager _status_line;

	/**
	 * Static, so it is shared by every instance and holds viewers until their controls are
	 * disposed.
	 */
	final static Map<SourceViewer, FormatSourceAction> ACTION_MAP =
		new HashMap<SourceViewer, FormatSourceAction>();
}
