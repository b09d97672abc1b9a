/*
 * Stores only names and resolves the base folder through SystemFileBase on every getFile call, so
 * a path sent to another machine maps to that machine's folder.
 */
package com.dalvinia.filing;

import java.io.File;

/**
 * A path under one of the {@link SystemFileBase} folders: the base's name and a relative path
 * ('/' separated). Equal paths name the same file on every machine.
 */
public class SimpleFilePath extends FilePath
{
  private static final long serialVersionUID = 1L;

  private final String _base;
  private final String _relative;

  SimpleFilePath(String base, String relative)
  {
    _base = base;
    _relative = relative;
  }

  public SimpleFilePath(SimpleFilePath parent, String relative)
  {
    // An empty parent path avoids a leading slash: INSTALL plus "commons.jar" gives relative
    // "commons.jar", and adding "lib" to that gives "commons.jar/lib".
    this(parent._base, parent._relative.isEmpty() ? relative : parent._relative + "/" + relative);
  }

  @Override
  public File getFile()
  {
    File base = SystemFileBase.resolve(_base);
    return _relative.isEmpty() ? base : new File(base, _relative);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof SimpleFilePath && ((SimpleFilePath) o)._base.equals(_base)
        && ((SimpleFilePath) o)._relative.equals(_relative);
  }

  @Override
  public int hashCode()
  {
    return _base.hashCode() * 31 + _relative.hashCode();
  }

  @Override
  public String toString()
  {
    return _base + ":" + _relative;
  }
}
