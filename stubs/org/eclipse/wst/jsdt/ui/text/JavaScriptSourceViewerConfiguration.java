package org.eclipse.wst.jsdt.ui.text;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Small stand-in for the WST JSDT source viewer configuration, written from its callers: colours
 * the comment and string partitions laid down by {@link JavaScriptTextTools}.
 */
public class JavaScriptSourceViewerConfiguration extends SourceViewerConfiguration
{
  private final ColorRegistry _colors;
  private final String _partitioning;

  /**
   * The store and editor are ignored here, whereas JSDT's configuration takes its colours and
   * options from them.
   */
  public JavaScriptSourceViewerConfiguration(ColorRegistry colors, IPreferenceStore store, ITextEditor editor,
      String partitioning)
  {
    _colors = colors;
    _partitioning = partitioning;
  }

  @Override
  public String getConfiguredDocumentPartitioning(ISourceViewer viewer)
  {
    return _partitioning;
  }

  @Override
  public String[] getConfiguredContentTypes(ISourceViewer viewer)
  {
    return new String[] { IDocument.DEFAULT_CONTENT_TYPE, JavaScriptTextTools.COMMENT, JavaScriptTextTools.STRING };
  }

  @Override
  public IPresentationReconciler getPresentationReconciler(ISourceViewer viewer)
  {
    // Only comment and string partitions get a colour here, and plain code keeps the default text
    // colour; JSDT also scans code for keywords.
    PresentationReconciler reconciler = new PresentationReconciler();
    reconciler.setDocumentPartitioning(_partitioning);
    colour(reconciler, JavaScriptTextTools.COMMENT, new RGB(63, 127, 95));
    colour(reconciler, JavaScriptTextTools.STRING, new RGB(42, 0, 255));
    return reconciler;
  }

  private void colour(PresentationReconciler reconciler, String partition, RGB rgb)
  {
    String key = "js" + partition;
    if (!_colors.hasValueFor(key))
      _colors.put(key, rgb);
    RuleBasedScanner scanner = new RuleBasedScanner();
    scanner.setDefaultReturnToken(new Token(new TextAttribute(_colors.get(key))));
    DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
    reconciler.setDamager(dr, partition);
    reconciler.setRepairer(dr, partition);
  }
}
