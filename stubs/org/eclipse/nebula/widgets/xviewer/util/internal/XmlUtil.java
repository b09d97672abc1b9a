package org.eclipse.nebula.widgets.xviewer.util.internal;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: reads the text of a tag and escapes text for XML.
 */
public class XmlUtil
{
  /** The text between the first {@code <tag>} and the following {@code </tag>}, or null. */
  public static String getTagData(String xml, String tag)
  {
    int start = xml.indexOf("<" + tag + ">");
    if (start < 0)
      return null;
    start += tag.length() + 2;
    int end = xml.indexOf("</" + tag + ">", start);
    return end < 0 ? null : xml.substring(start, end);
  }

  public static String escape(String text)
  {
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  public static String unescape(String text)
  {
    return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
  }
}
