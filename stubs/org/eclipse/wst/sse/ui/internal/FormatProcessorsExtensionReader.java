package org.eclipse.wst.sse.ui.internal;

import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.wst.sse.core.internal.format.IStructuredFormatProcessor;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;

/**
 * Small stand-in for the WST SSE format processor registry, written from its callers: markup
 * (XML/HTML) content types get a processor that puts each tag on its own line, indented by depth
 * (HTML void elements such as &lt;img&gt; open no level); other content types have none.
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
    // The processor is chosen here by whether the id contains "xml" or "html", not read from SSE's
    // format processor extension point, and other ids get null.
    String id = content_type_id.toLowerCase();
    if (!id.contains("xml") && !id.contains("html"))
      return null;
    final boolean html = id.contains("html");
    return new IStructuredFormatProcessor()
    {
      // The monitor is ignored in this stub.
      public void setProgressMonitor(IProgressMonitor monitor)
      {
      }

      public void formatModel(IStructuredModel model)
      {
        IDocument document = model.getStructuredDocument();
        document.set(indentMarkup(document.get(), html));
      }
    };
  }

  /** In HTML (html true) a void element such as &lt;img&gt; or &lt;br&gt; opens nothing. */
  static String indentMarkup(String text, boolean html)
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
          && !line.endsWith("/>") && !line.contains("</") && !(html && HTML_VOID.matcher(line).lookingAt());
      if (opening)
        depth++;
    }
    return out.toString();
  }

  private static final Pattern HTML_VOID = Pattern.compile(
      "<(area|base|br|col|embed|hr|img|input|keygen|link|meta|param|source|track|wbr)(?![\\w-])", Pattern.CASE_INSENSITIVE);
}
