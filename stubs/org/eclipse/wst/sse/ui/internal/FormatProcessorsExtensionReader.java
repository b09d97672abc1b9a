package org.eclipse.wst.sse.ui.internal;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.wst.sse.core.internal.format.IStructuredFormatProcessor;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;

/**
 * Small stand-in for the WST SSE format processor registry, written from its callers: markup
 * (XML/HTML) content types get a processor that puts each tag on its own line, indented by depth;
 * other content types have none.
 */
public class FormatProcessorsExtensionReader
{
  private static final FormatProcessorsExtensionReader _instance = new FormatProcessorsExtensionReader();

  public static FormatProcessorsExtensionReader getInstance()
  {
    return _instance;
  }

  public IStructuredFormatProcessor getFormatProcessor(String content_type_id)
  {
    String id = content_type_id.toLowerCase();
    if (!id.contains("xml") && !id.contains("html"))
      return null;
    return new IStructuredFormatProcessor()
    {
      public void setProgressMonitor(IProgressMonitor monitor)
      {
      }

      public void formatModel(IStructuredModel model)
      {
        IDocument document = model.getStructuredDocument();
        document.set(indentMarkup(document.get()));
      }
    };
  }

  static String indentMarkup(String text)
  {
    StringBuilder out = new StringBuilder();
    int depth = 0;
    for (String part : text.replaceAll(">\\s*<", ">\n<").split("\n"))
    {
      String line = part.trim();
      if (line.isEmpty())
        continue;
      boolean closing = line.startsWith("</");
      if (closing && depth > 0)
        depth--;
      for (int i = 0; i < depth; i++)
        out.append("  ");
      out.append(line).append('\n');
      boolean opening = line.startsWith("<") && !closing && !line.startsWith("<?") && !line.startsWith("<!")
          && !line.endsWith("/>") && !line.contains("</");
      if (opening)
        depth++;
    }
    return out.toString();
  }
}
