package org.eclipse.wst.sse.core.internal.format;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;

/**
 * Small stand-in for the WST SSE format processor, written from its callers: reformats the text of
 * a structured model in place.
 */
public interface IStructuredFormatProcessor
{
  void formatModel(IStructuredModel model);

  void setProgressMonitor(IProgressMonitor monitor);
}
