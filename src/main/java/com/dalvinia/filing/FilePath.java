/*
 * Subclasses supply getFile, and the relative name is derived from the resolved local files.
 */
package com.dalvinia.filing;

/**
 * A file path that can be named relative to a folder path.
 */
public abstract class FilePath implements IFilePath
{
  private static final long serialVersionUID = 1L;

  /** This path relative to {@code base}, with '/' separators. */
  public String getNameRelativeTo(IFilePath base)
  {
    // Uses absolute paths and turns '\' into '/': base /a with file /a/b/c gives "b/c".
    return base.getFile().getAbsoluteFile().toPath().relativize(getFile().getAbsoluteFile().toPath()).toString()
        .replace('\\', '/');
  }
}
