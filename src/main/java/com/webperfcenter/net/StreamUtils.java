/*
 * Static stream helpers; readAndClose drains a Reader in 8192-char chunks into a StringBuilder and
 * closes it even when reading fails.
 */
package com.webperfcenter.net;

import java.io.IOException;
import java.io.Reader;

/**
 * Stream helpers.
 */
public class StreamUtils
{
	/** Reads the reader to its end and closes it. */
	public static StringBuilder readAndClose(Reader in) throws IOException
	{
		try (Reader r = in)
		{
			StringBuilder text = new StringBuilder();
			char[] buf = new char[8192];
			for (int n; (n = r.read(buf)) >= 0;)
			{
				text.append(buf, 0, n);
			}
			return text;
		}
	}
}
