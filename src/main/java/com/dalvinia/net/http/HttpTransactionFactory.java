/*
 * Makes deep copies of transactions by writing one to an in-memory object stream and reading it
 * back.
 */
package com.dalvinia.net.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Copies transactions.
 */
public class HttpTransactionFactory
{
	/** A deep copy, made by serializing the transaction. */
	public static HttpTransaction cloneTransaction(HttpTransaction source) throws CloneNotSupportedException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes))
			{
				// Closing the output stream at the end of this block flushes it before its bytes
				// are read below.
				out.writeObject(source);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
			{
				return (HttpTransaction)in.readObject();
			}
		}
		catch (IOException | ClassNotFoundException e)
		{
			// A serialization or class-loading failure surfaces as CloneNotSupportedException,
			// with the original exception as its cause.
			CloneNotSupportedException cnse = new CloneNotSupportedException(e.toString());
			cnse.initCause(e);
			throw cnse;
		}
	}
}
