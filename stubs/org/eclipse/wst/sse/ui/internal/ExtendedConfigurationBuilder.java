package org.eclipse.wst.sse.ui.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * Small stand-in for the WST SSE extended configuration builder, written from its callers: the
 * configurations of a kind ("sourceViewerConfiguration", "foldingstrategy") declared for a content
 * type in the extension point org.eclipse.wst.sse.ui.editorConfiguration (elements of that name
 * whose "target" lists the content type id), made from their "class". A content type with no
 * source viewer configuration declared gets a plain one.
 */
public class ExtendedConfigurationBuilder
{
  public static final String EXTENSION_POINT = "org.eclipse.wst.sse.ui.editorConfiguration";

  private static final ExtendedConfigurationBuilder _instance = new ExtendedConfigurationBuilder();

  public static ExtendedConfigurationBuilder getInstance()
  {
    return _instance;
  }

  public List<SourceViewerConfiguration> getConfigurations(String type, String content_type_id)
  {
    List<SourceViewerConfiguration> result = new ArrayList<SourceViewerConfiguration>();
    // Only SourceViewerConfiguration objects are kept here, while SSE's builder returns every
    // configuration made for the type.
    for (Object configuration : create(type, content_type_id))
      if (configuration instanceof SourceViewerConfiguration)
        result.add((SourceViewerConfiguration) configuration);
    // A plain configuration is added when none is declared, which SSE's builder does not do.
    if (result.isEmpty() && "sourceViewerConfiguration".equals(type))
      result.add(new SourceViewerConfiguration());
    return result;
  }

  public Object getConfiguration(String type, String content_type_id)
  {
    List<Object> configurations = create(type, content_type_id);
    return configurations.isEmpty() ? null : configurations.get(0);
  }

  private static List<Object> create(String type, String content_type_id)
  {
    IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(EXTENSION_POINT);
    if (point == null)
      return Collections.emptyList();
    List<Object> result = new ArrayList<Object>();
    for (IConfigurationElement element : point.getConfigurationElements())
    {
      String target = element.getAttribute("target");
      if (!type.equals(element.getName()) || target == null || !Arrays.asList(target.split("\\s*,\\s*")).contains(content_type_id))
        continue;
      try
      {
        result.add(element.createExecutableExtension("class"));
      }
      catch (CoreException e)
      {
        Platform.getLog(ExtendedConfigurationBuilder.class).error("can't make the " + type + " for " + content_type_id, e);
      }
    }
    return result;
  }
}
