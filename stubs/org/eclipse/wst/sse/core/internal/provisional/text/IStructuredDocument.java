package org.eclipse.wst.sse.core.internal.provisional.text;

import org.eclipse.jface.text.IDocument;

/**
 * Small stand-in for the WST SSE structured document, written from its callers: a text document.
 */
public interface IStructuredDocument extends IDocument
{
}
