package org.eclipse.wst.jsdt.ui.text;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Small stand-in for the WST JSDT text tools, written from its callers: partitions a JavaScript
 * document into comments, strings and code.
 */
public class JavaScriptTextTools
{
  public static final String COMMENT = "__js_comment";
  public static final String STRING = "__js_string";
  /**
   * Just two partition types here; the JSDT partitioner separates JSDoc, single-line and
   * multi-line comments, strings and characters.
   */
  static final String[] PARTITIONS = { COMMENT, STRING };

  public ColorRegistry getColorManager()
  {
    return JFaceResources.getColorRegistry();
  }

  public void setupJavaDocumentPartitioner(IDocument document, String partitioning)
  {
    RuleBasedPartitionScanner scanner = new RuleBasedPartitionScanner();
    Token comment = new Token(COMMENT);
    Token string = new Token(STRING);
    scanner.setPredicateRules(new IPredicateRule[] { new MultiLineRule("/*", "*/", comment, (char) 0, true),
        new EndOfLineRule("//", comment), new SingleLineRule("\"", "\"", string, '\\'),
        new SingleLineRule("'", "'", string, '\\') });
    IDocumentPartitioner partitioner = new FastPartitioner(scanner, PARTITIONS);
    partitioner.connect(document);
    ((IDocumentExtension3) document).setDocumentPartitioner(partitioning, partitioner);
  }
}
