/*
 * Receives the byte count of each chunk SerializableFile writes, on the serializing thread.
 */
package com.dalvinia.filing;

/**
 * Told of the bytes of a {@link SerializableFile} as they are sent.
 */
public interface FileTransferListener
{
  void bytesTransferred(int count);
}
