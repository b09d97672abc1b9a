/*
 * Adapter through which the compare viewer gets a shared document for a field element. Each field
 * gets a new FieldElementInput as its document key, and connect and disconnect pass that key
 * straight to the document provider. Nothing is ever saved back, since flushDocument does nothing.
 */
package com.dalvinia.plugin.wpicore.compare.document;

import com.dalvinia.plugin.wpicore.compare.diff.FieldMapElement;

import org.eclipse.compare.ISharedDocumentAdapter;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Lets the text compare viewer show a field's value as a document (URL-decoded unless the
 * encoded form is asked for) rather than as raw bytes: the document is keyed by a
 * FieldElementInput, which carries that text.
 */
public class FieldElementDocumentAdapter implements ISharedDocumentAdapter
{
    @Override
    public IEditorInput getDocumentKey(Object element)
    {
        if (element instanceof FieldMapElement.FieldElement)
        {
            return new FieldElementInput((FieldMapElement.FieldElement)element);
        }
        // Any other element gets no key and therefore no shared document.
        return null;
    }

    @Override
    public void connect(IDocumentProvider provider, IEditorInput documentKey) throws CoreException
    {
        // Each connect must be matched by a disconnect with the same key, so the provider can
        // release the document.
        provider.connect(documentKey);
    }

    @Override
    public void disconnect(IDocumentProvider provider, IEditorInput documentKey)
    {
        provider.disconnect(documentKey);
    }

    @Override
    public void disconnect(Object element)
    {
        // Connections are released through disconnect(provider, key).
    }

    @Override
    public void flushDocument(IDocumentProvider provider, IEditorInput documentKey, org.eclipse.jface.text.IDocument document, boolean overwrite)
    {
        // The compared messages are read-only.
    }
}
