package org.eclipse.wst.sse.core.internal.ltk.modelhandler;

import org.eclipse.wst.sse.core.internal.provisional.IModelLoader;

/**
 * Small stand-in for the WST SSE model handler, written from its callers: gives the loader that
 * creates models for one content type.
 */
public interface IModelHandler
{
  IModelLoader getModelLoader();
}
