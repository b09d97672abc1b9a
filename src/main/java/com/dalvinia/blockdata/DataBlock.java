/*
 * A source of stored bytes that any caller can read through a fresh stream.
 */
package com.dalvinia.blockdata;

import java.io.IOException;
import java.io.InputStream;

/**
 * A block of stored bytes (e.g. a log file kept with a test result), read as a stream.
 */
public interface DataBlock
{
    InputStream getInputStream() throws IOException;
}
