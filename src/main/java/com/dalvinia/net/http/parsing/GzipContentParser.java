/*
 * Decodes gzip bodies by reading a GZIPInputStream to its end, bypassing the inherited zlib
 * sniffing entirely; data without a gzip header raises an IOException.
 */
package com.dalvinia.net.http.parsing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * The "gzip" content encoding.
 */
public class GzipContentParser extends ZlibContentParser
{
	@Override
	public byte[] decode(byte[] data) throws IOException
	{
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data)))
		{
			return in.readAllBytes();
		}
	}
}
