/*
 * Lets paths be serialized between machines and lets each side map them to its own File.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.Serializable;

/**
 * A file named independently of the machine: resolved to a local {@link File} where it is used.
 */
public interface IFilePath extends Serializable
{
  File getFile();
}
