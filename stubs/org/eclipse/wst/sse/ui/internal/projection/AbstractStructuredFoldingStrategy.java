package org.eclipse.wst.sse.ui.internal.projection;

import org.eclipse.jface.text.source.projection.ProjectionViewer;

/**
 * Small stand-in for the WST SSE folding strategy base, written from its callers: attached to one
 * projection viewer between {@link #setViewer} and {@link #uninstall}.
 */
public abstract class AbstractStructuredFoldingStrategy
{
  protected ProjectionViewer _viewer;

  public void setViewer(ProjectionViewer viewer)
  {
    _viewer = viewer;
  }

  public void uninstall()
  {
    _viewer = null;
  }

  /** Computes the folding regions of the viewer's document. */
  public abstract void init();
}
