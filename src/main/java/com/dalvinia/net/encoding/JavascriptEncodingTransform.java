/*
 * Converts byte buffers through UTF-8 text, using escape for ENCODE and JavascriptDecoder.unescape
 * for DECODE; invert pairs the two so that each undoes the other.
 */
package com.dalvinia.net.encoding;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.webperfcenter.util.TextFactory;

/**
 * Escapes a UTF-8 value for a JavaScript string literal, or removes such escapes.
 */
public enum JavascriptEncodingTransform implements InvertableTransform
{
	ENCODE, DECODE;

	public String getName()
	{
		return TextFactory.getText("JavascriptEncodingTransform." + name());
	}

	public ByteBuffer transform(ByteBuffer value)
	{
		// Works on a duplicate so the caller's buffer position is left where it was.
		ByteBuffer in = value.duplicate();
		byte[] bytes = new byte[in.remaining()];
		in.get(bytes);
		String s = new String(bytes, StandardCharsets.UTF_8);
		String result = this == DECODE ? JavascriptDecoder.unescape(s) : escape(s);
		return ByteBuffer.wrap(result.getBytes(StandardCharsets.UTF_8));
	}

	public Transform invert()
	{
		return this == ENCODE ? DECODE : ENCODE;
	}

	static String escape(String s)
	{
		StringBuilder out = new StringBuilder(s.length() + 8);
		for (char c : s.toCharArray())
		{
			switch (c)
			{
				case '\\': out.append("\\\\"); break;
				case '"': out.append("\\\""); break;
				case '\'': out.append("\\'"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					// Control characters and all characters from 0x7f up are written as a
					// backslash, u and four lowercase hex digits, so é (0xe9) gives 00e9.
					// Characters beyond 16 bits are escaped as their two surrogate halves, because
					// the loop goes char by char.
					if (c < 0x20 || c >= 0x7f) out.append(String.format("\\u%04x", (int)c));
					else out.append(c);
			}
		}
		return out.toString();
	}
}
