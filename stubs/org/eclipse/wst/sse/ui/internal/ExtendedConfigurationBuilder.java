package org.eclipse.wst.sse.ui.internal;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * Small stand-in for the WST SSE extended configuration builder, written from its callers: every
 * content type gets one plain source viewer configuration; no other configuration kinds (folding
 * strategies) are registered.
 */
public class ExtendedConfigurationBuilder
{
  private static final ExtendedConfigurationBuilder _instance = new ExtendedConfigurationBuilder();

  public static ExtendedConfigurationBuilder getInstance()
  {
    return _instance;
  }

  public List<SourceViewerConfiguration> getConfigurations(String type, String content_type_id)
  {
    if (!"sourceViewerConfiguration".equals(type))
      return Collections.emptyList();
    return Collections.singletonList(new SourceViewerConfiguration());
  }

  public Object getConfiguration(String type, String content_type_id)
  {
    return null;
  }
}
