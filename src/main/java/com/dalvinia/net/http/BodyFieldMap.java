/*
 * Finds the form fields in a message body and records where each field's whole text and its value
 * lie. The Content-Type header decides whether the URL-encoded parser or the multipart parser
 * runs. The body is read as ISO-8859-1, so every recorded offset is also a byte offset into the
 * body. A body of any other type, or a missing body or Content-Type, gives an empty map.
 */
package com.dalvinia.net.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.net.http.parsing.FileUploadField;
import com.dalvinia.net.http.parsing.FormField;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.PartField;

/**
 * The fields of a form body (application/x-www-form-urlencoded or multipart/form-data), located
 * in the body bytes.
 */
public class BodyFieldMap
{
	private BodyFieldMap(List<Field> fields)
	{
		_fields = fields;
	}

	/** The fields of the message's body; empty when the body is not a form. */
	public static BodyFieldMap parse(BaseMessage message)
	{
		List<Field> fields = new ArrayList<Field>();
		MessageBody body = message.getBody();
		HeaderValueAttributesMap type = message.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (body != null && type != null)
		{
			// ISO-8859-1 maps each byte to exactly one char, so positions in the string equal byte
			// positions in the body.
			String text = new String(body.peekBytes(), 0, body.getLength(), StandardCharsets.ISO_8859_1);
			if (type.getBaseValue().equalsIgnoreCase("application/x-www-form-urlencoded"))
			{
				parseForm(text, fields);
			}
			else if (type.getBaseValue().equalsIgnoreCase("multipart/form-data") && type.getAttribute("boundary") != null)
			{
				// Multipart delimiters are the boundary attribute with two hyphens in front;
				// without that attribute nothing is parsed.
				parseMultipart(text, "--" + type.getAttribute("boundary"), fields);
			}
		}
		return new BodyFieldMap(fields);
	}

	private static void parseForm(String text, List<Field> fields)
	{
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('&', start);
			if (end < 0) end = text.length();
			// Empty pieces from "&&" or a trailing "&" are skipped. For "a=1&b&&c=": "a" covers
			// 0..3 with its value at 2, length 1. "b" has no '=' inside its piece, so its value
			// offset and length are -1. The empty piece is skipped. "c" gets a value at 9 of
			// length 0.
			if (end > start)
			{
				int eq = text.indexOf('=', start);
				boolean pair = eq >= 0 && eq < end;
				String name = decode(text.substring(start, pair ? eq : end));
				fields.add(new FormField(name, start, end - start, pair ? eq + 1 : -1, pair ? end - eq - 1 : -1));
			}
			start = end + 1;
		}
	}

	private static void parseMultipart(String text, String boundary, List<Field> fields)
	{
		int pos = text.indexOf(boundary);
		while (pos >= 0)
		{
			int part = text.indexOf("\r\n", pos + boundary.length());
			int next = text.indexOf("\r\n" + boundary, pos + boundary.length());
			// Parsing stops at the closing delimiter (the boundary followed by "--") or when no
			// later delimiter exists, so an unterminated last part is dropped.
			if (part < 0 || next < 0 || text.startsWith("--", pos + boundary.length())) break;
			part += 2;
			int content = text.indexOf("\r\n\r\n", part);
			// Parsing also stops at a part whose header block does not end before the next
			// delimiter.
			if (content < 0 || content > next) break;
			String name = null, filename = null;
			for (String line : text.substring(part, content).split("\r\n"))
			{
				if (line.regionMatches(true, 0, "Content-Disposition:", 0, 20))
				{
					HeaderValueAttributesMap cd = new HeaderValueAttributesMap(line.substring(20));
					name = cd.getAttribute("name");
					filename = cd.getAttribute("filename");
				}
			}
			content += 4;
			fields.add(filename != null
				? new FileUploadField(name, filename, part, next - part, content, next - content)
				: new PartField(name, part, next - part, content, next - content));
			// Steps past the CRLF so the next pass starts at the delimiter itself.
			pos = next + 2;
		}
	}

	private static String decode(String s)
	{
		try
		{
			// A malformed percent escape makes the decoder throw; the raw text is then kept as the
			// name.
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return s;
		}
	}

	public int getNumberFields()
	{
		return _fields.size();
	}

	public Field getFieldByIndex(int index)
	{
		return _fields.get(index);
	}

	/** The field's decoded name, or null. */
	public String getFieldName(int index)
	{
		return _fields.get(index).getFieldName();
	}

	private final List<Field> _fields;
}
