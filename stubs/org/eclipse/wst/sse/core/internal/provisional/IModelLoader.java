package org.eclipse.wst.sse.core.internal.provisional;

/**
 * Small stand-in for the WST SSE model loader, written from its callers: creates an empty
 * structured model.
 */
public interface IModelLoader
{
  IStructuredModel createModel();
}
