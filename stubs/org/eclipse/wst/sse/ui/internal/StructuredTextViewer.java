package org.eclipse.wst.sse.ui.internal;

import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Small stand-in for the WST SSE structured text viewer, written from its callers: a projection
 * viewer.
 */
public class StructuredTextViewer extends ProjectionViewer
{
  public StructuredTextViewer(Composite parent, IVerticalRuler vertical_ruler, IOverviewRuler overview_ruler,
      boolean show_annotations, int style)
  {
    super(parent, vertical_ruler, overview_ruler, show_annotations, style);
  }
}
