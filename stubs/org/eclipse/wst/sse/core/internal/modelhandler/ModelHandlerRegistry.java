package org.eclipse.wst.sse.core.internal.modelhandler;

import org.eclipse.jface.text.Document;
import org.eclipse.wst.sse.core.internal.ltk.modelhandler.IModelHandler;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;

/**
 * Small stand-in for the WST SSE model handler registry, written from its callers: every content
 * type gets a handler whose models hold a plain text document.
 */
public class ModelHandlerRegistry
{
  private static final ModelHandlerRegistry _instance = new ModelHandlerRegistry();

  /** A plain document as the structured document. */
  static class PlainStructuredDocument extends Document implements IStructuredDocument
  {
  }

  public static ModelHandlerRegistry getInstance()
  {
    return _instance;
  }

  /**
   * The content type is ignored here, and each model holds a plain document with none of the SSE
   * structured regions.
   */
  public IModelHandler getHandlerForContentTypeId(String content_type_id)
  {
    return () -> () -> {
      IStructuredDocument document = new PlainStructuredDocument();
      return (IStructuredModel) () -> document;
    };
  }
}
