package org.eclipse.wst.sse.core.internal.provisional;

import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;

/**
 * Small stand-in for the WST SSE structured model, written from its callers: a model over one
 * structured document.
 */
public interface IStructuredModel
{
  IStructuredDocument getStructuredDocument();
}
