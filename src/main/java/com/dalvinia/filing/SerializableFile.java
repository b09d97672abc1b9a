/*
 * On the sender, writeObject appends a flag after the default fields and, when the file exists,
 * its length and bytes. readObject on the receiver reads exactly that many bytes into a new
 * temporary file, which cleanupTemporaryFiles then deletes there. On the sender, cleanup deletes
 * the file only when its source was a TempFilePath.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;

/**
 * A file that travels with its content when serialized (to or from an engine or agent), with the
 * path it is meant for at the other end. The received content is kept in a temporary file until
 * {@link #cleanupTemporaryFiles()}.
 */
public class SerializableFile implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final IFilePath _destination;
  private transient File _file;
  private transient boolean _temporary;
  /**
   * Transient, so a receiver has no listener; only the sending side reports progress.
   */
  private transient FileTransferListener _listener;

  public SerializableFile(IFilePath path)
  {
    this(path, path);
  }

  /** The content of {@code source} here, meant for {@code destination} at the other end. */
  public SerializableFile(IFilePath source, IFilePath destination)
  {
    _file = source.getFile();
    _temporary = source instanceof TempFilePath;
    _destination = destination;
  }

  public File getFile()
  {
    return _file;
  }

  /** The path the file is meant for at the other end. */
  public IFilePath getDestination()
  {
    return _destination;
  }

  public void setListener(FileTransferListener listener)
  {
    _listener = listener;
  }

  /** Deletes the local copy when it is a temporary file. */
  public void cleanupTemporaryFiles()
  {
    if (_temporary && _file != null)
      _file.delete();
  }

  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.defaultWriteObject();
    // A missing file is sent as a false flag with no length, and the receiver ends with no
    // content.
    boolean exists = _file.isFile();
    out.writeBoolean(exists);
    if (!exists)
      return;
    out.writeLong(_file.length());
    try (InputStream in = Files.newInputStream(_file.toPath()))
    {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0;)
      {
        out.write(buffer, 0, n);
        if (_listener != null)
          _listener.bytesTransferred(n);
      }
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    _file = File.createTempFile("transfer", ".tmp");
    _temporary = true;
    if (!in.readBoolean())
    {
      // The temporary file is removed, but _file still names that path, so getFile returns a file
      // that does not exist.
      _file.delete();
      return;
    }
    long remaining = in.readLong();
    try (OutputStream out = new FileOutputStream(_file))
    {
      byte[] buffer = new byte[8192];
      while (remaining > 0)
      {
        // Reading at most the bytes still owed keeps the stream aligned for the objects that
        // follow; a read may return fewer bytes than asked, so the loop repeats.
        int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
        if (n < 0)
          throw new IOException("The file content ended early");
        out.write(buffer, 0, n);
        remaining -= n;
      }
    }
  }
}
