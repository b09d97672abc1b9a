/*
 * Identity decoding: decode returns the array it was given, unchanged; subclasses override it to
 * inflate.
 */
package com.dalvinia.net.http.parsing;

import java.io.IOException;

/**
 * Removes a content encoding. This base type is the identity encoding.
 */
public class ContentParser
{
	public byte[] decode(byte[] data) throws IOException
	{
		return data;
	}
}
