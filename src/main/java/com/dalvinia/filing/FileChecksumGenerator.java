/*
 * Streams a file through a SHA-256 digest and returns the result as 64 lowercase hex digits.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes files' SHA-256 checksums, as hex text.
 */
public class FileChecksumGenerator
{
  public String getChecksum(File file) throws IOException
  {
    try (InputStream in = Files.newInputStream(file.toPath()))
    {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[8192];
      // read returns -1 at end of stream and, with a non-empty buffer, never 0, so a positive
      // count is the only data case.
      for (int n; (n = in.read(buffer)) > 0;)
        digest.update(buffer, 0, n);
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest())
        hex.append(String.format("%02x", b));
      return hex.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      // Every Java platform must provide SHA-256, so this is not expected.
      throw new IllegalStateException(e);
    }
  }
}
