/*
 * Ties a document provider's connection to one input to the life of a text viewer. After attach
 * registers it for the viewer's input changes and its text widget's disposal, whichever event
 * comes first calls disconnect, which releases the input from the provider and unregisters both
 * listeners, so later events do nothing. attach needs a viewer whose text widget is not null.
 */
package com.dalvinia.plugin.wpicore.content;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Attached to a text viewer and disconnects its provider when the viewer's
 * input changes or the viewer's control is disposed.
 */
class DisconnectionListener implements ITextInputListener, DisposeListener
{
	private final ITextViewer _viewer;
	private final IDocumentProvider _provider;
	private final Object _input;

	DisconnectionListener(ITextViewer viewer, IDocumentProvider dp, Object input)
	{
		_viewer = viewer;
		_provider = dp;
		_input = input;
	}

	private void disconnect()
	{
		_provider.disconnect(_input);
		_viewer.removeTextInputListener(this);
		// The widget may already be null here, so the dispose listener is removed only when a
		// widget exists.
		Control ctrl = _viewer.getTextWidget();
		if (ctrl != null)
			ctrl.removeDisposeListener(this);
	}

	@Override
	public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput)
	{
	}

	@Override
	public void inputDocumentChanged(IDocument oldInput, IDocument newInput) {
		// Any input change, not just one away from this input, ends the connection.
		disconnect();
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		disconnect();
	}

	public void attach()
	{
		_viewer.addTextInputListener(this);
		// Throws if the viewer has no text widget yet.
		_viewer.getTextWidget().addDisposeListener(this);
	}
}
