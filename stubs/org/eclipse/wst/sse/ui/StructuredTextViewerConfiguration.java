package org.eclipse.wst.sse.ui;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.graphics.RGB;

/**
 * Small stand-in for the WST SSE structured text viewer configuration, declared for the markup
 * (XML and HTML) content types in plugin.xml: colours comments and tags of the document.
 */
public class StructuredTextViewerConfiguration extends SourceViewerConfiguration
{
  @Override
  public IPresentationReconciler getPresentationReconciler(ISourceViewer viewer)
  {
    // This base class colours comments and tags on the whole document itself, whereas in SSE the
    // markup colouring comes from the content type's own configuration subclass.
    RuleBasedScanner scanner = new RuleBasedScanner();
    scanner.setRules(new IRule[] { new MultiLineRule("<!--", "-->", token("xml.comment", new RGB(63, 95, 191))),
        new MultiLineRule("<", ">", token("xml.tag", new RGB(63, 127, 127))) });
    DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
    PresentationReconciler reconciler = new PresentationReconciler();
    reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
    reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
    return reconciler;
  }

  private static Token token(String key, RGB rgb)
  {
    ColorRegistry colors = JFaceResources.getColorRegistry();
    if (!colors.hasValueFor(key))
      colors.put(key, rgb);
    return new Token(new TextAttribute(colors.get(key)));
  }
}
