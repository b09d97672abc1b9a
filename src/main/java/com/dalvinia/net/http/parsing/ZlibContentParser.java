/*
 * Inflates "deflate" bodies with java.util.zip, sniffing the first two bytes to choose
 * zlib-wrapped or raw (nowrap) mode.
 */
package com.dalvinia.net.http.parsing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * The "deflate" content encoding: zlib-wrapped, or raw deflate as some servers send it.
 */
public class ZlibContentParser extends ContentParser
{
	@Override
	public byte[] decode(byte[] data) throws IOException
	{
		// a zlib header has (CMF*256 + FLG) % 31 == 0 and CM 8
		boolean wrapped = data.length > 1 && (data[0] & 0x0f) == 8 && (((data[0] & 0xff) << 8) | (data[1] & 0xff)) % 31 == 0;
		// Example: 0x78 0x9C has CM 8 and 0x789C = 30876 = 31 × 996, so it is inflated as zlib;
		// data shorter than two bytes is treated as raw.
		try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data), new Inflater(!wrapped)))
		{
			return in.readAllBytes();
		}
	}
}
