package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: accepts the file names matching a regular expression.
 */
public class MatchFilter implements FilenameFilter
{
  private final Pattern _pattern;

  public MatchFilter(String regex)
  {
    _pattern = Pattern.compile(regex);
  }

  public boolean accept(File dir, String name)
  {
    return _pattern.matcher(name).matches();
  }
}
