/*
 * Checks how URLs, request bodies, header values and text decoders are split into located fields
 * and turned back. Body fields are not copied out: each Field gives a start and a length within
 * the request body, and region() decodes that range as text, so every value assertion goes through
 * it. The post helper builds the requests that the body tests parse.
 */
package com.dalvinia.net.http;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;
import com.dalvinia.net.encoding.JavascriptEncodingTransform;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.net.http.parsing.FileUploadField;
import com.dalvinia.net.http.parsing.FormField;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.HttpParsers;
import com.dalvinia.net.http.parsing.PartField;

/** URLs, form bodies, header values and value decoders split into fields and back. */
class FieldParsingTest
{
	/**
	 * Builds a POST to /f with the given Content-Type. The body is encoded as ISO-8859-1, so each
	 * char becomes one byte and field offsets equal char offsets.
	 */
	static HttpRequest post(String type, String body)
	{
		HeaderSet headers = new HeaderSet();
		headers.addHeader(HeaderID.CONTENT_TYPE, type);
		return new HttpRequest(new RequestLine(HttpRequestMethod.POST, new HttpUrl("/f"), HttpVersion.V11), headers,
			new MessageBody(body.getBytes(StandardCharsets.ISO_8859_1)));
	}

	static String region(HttpRequest request, Field f)
	{
		// Decodes the field's value range out of the request body as text.
		return ContentDecoder.decodeTextContent(request, f.getFieldValueStart(), f.getFieldValueLength(), Integer.MAX_VALUE);
	}

	@Test
	void urlSplitsIntoPathSegmentsAndQueryParameters()
	{
		HttpUrl url = new HttpUrl("https://shop.example:8443/a/b%20c/?x=1&flag&y=");
		assertEquals("shop.example", url.getHost());
		assertEquals("8443", url.getPort());
		assertTrue(url.isSecure());
		// The trailing slash yields a third, empty segment, and segments keep their percent
		// escapes undecoded.
		assertEquals(3, url.getNumberPathSegments());
		assertEquals("b%20c", url.getPathSegment(1));
		assertEquals("", url.getLastPathSegment());
		// The query x=1&flag&y= has three parameters: flag has no equals sign, so it is not a
		// pair, while y= is a pair with an empty value.
		assertEquals(3, url.getNumberQueryParameters());
		assertFalse(url.isQueryParameterNameValuePair(1));
		assertEquals("", url.getQueryParameterValue(2));
		HttpUrl relative = new HttpUrl("/p?q");
		// A path-only URL has no host or port, so both getters return null rather than a default.
		assertNull(relative.getHostPort());
		assertNull(relative.getPort());
		assertEquals("/p?q", relative.getPathQuery());
	}

	@Test
	void formBodyFieldsLocateNamesAndValues()
	{
		HttpRequest request = post("application/x-www-form-urlencoded", "user=a%20b&empty=&flag");
		BodyFieldMap map = BodyFieldMap.parse(request);
		assertEquals(3, map.getNumberFields());
		assertEquals("user", map.getFieldName(0));
		Field user = map.getFieldByIndex(0);
		assertTrue(user instanceof FormField && user.requiresUrlEncoding());
		// The value range is raw body text, so a%20b stays escaped.
		assertEquals("a%20b", region(request, user));
		assertEquals(0, map.getFieldByIndex(1).getFieldValueLength());
		assertFalse(map.getFieldByIndex(2).isFieldNameValuePair());
		// Offsets count from the body start: user=a%20b takes 0 to 9, & is at 10, empty= takes 11
		// to 16, & is at 17, and flag begins at 18.
		assertEquals(18, map.getFieldByIndex(2).getFieldStart());
	}

	@Test
	void multipartBodySplitsIntoPartsAndUploads()
	{
		// Boundary XX separates two parts; the second carries a filename, so it is parsed as an
		// upload rather than a plain part.
		String body = "--XX\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHello\r\n"
			+ "--XX\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nline1\r\nline2\r\n--XX--\r\n";
		HttpRequest request = post("multipart/form-data; boundary=XX", body);
		BodyFieldMap map = BodyFieldMap.parse(request);
		assertEquals(2, map.getNumberFields());
		assertTrue(map.getFieldByIndex(0) instanceof PartField);
		assertEquals("Hello", region(request, map.getFieldByIndex(0)));
		FileUploadField upload = (FileUploadField)map.getFieldByIndex(1);
		assertEquals("a.txt", upload.getFileName());
		// The CRLF before the next boundary belongs to the delimiter, so the value ends after
		// line2 while the inner CRLF stays.
		assertEquals("line1\r\nline2", region(request, upload));
		// A text/plain body yields no fields even though it looks like a form pair.
		assertEquals(0, BodyFieldMap.parse(post("text/plain", "a=b")).getNumberFields());
	}

	@Test
	void headerValuesParse() throws Exception
	{
		assertEquals("h", HostHeaderParser.getHost("h:81"));
		assertEquals(81, HostHeaderParser.getPort("h:81", true));
		// With no port in the value, passing true yields 443; the brackets of an IPv6 literal stay
		// part of the host, as the next check shows.
		assertEquals(443, HostHeaderParser.getPort("[::1]", true));
		assertEquals("[::1]", HostHeaderParser.getHost("[::1]:8080"));
		long t = 784111777000L; // Sun, 06 Nov 1994 08:49:37 GMT
		// The same instant is given in the three HTTP date forms: RFC 1123, RFC 850 with a
		// two-digit year, and asctime with a space-padded day.
		assertEquals(t, HttpParsers.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
		assertEquals(t, HttpParsers.parseDate("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
		assertEquals(t, HttpParsers.parseDate("Sun Nov  6 08:49:37 1994").getTime());
		// Text in none of these forms raises ParseException rather than returning null.
		assertThrows(java.text.ParseException.class, () -> HttpParsers.parseDate("yesterday"));
	}

	@Test
	void decodersAndJavascriptTransformInvert() throws Exception
	{
		IVariableDecoder js = new JavascriptDecoder(IVariableDecoder.NULL_DECODER);
		assertEquals("a\"b\n\u00e9A\\q", js.toDecodedForm(CharBuffer.wrap("a\\\"b\\n\\u00e9\\x41\\\\q")));
		IVariableDecoder html = EntityDecoder.getHtmlEntityDecoder(IVariableDecoder.NULL_DECODER);
		// Both named entities and the numeric form &#62; are resolved.
		assertEquals("<a & \u00e9>", html.toDecodedForm(CharBuffer.wrap("&lt;a &amp; &eacute;&#62;")));
		ByteBuffer value = ByteBuffer.wrap("say \"h\u00e9\"\n".getBytes(StandardCharsets.UTF_8));
		ByteBuffer encoded = JavascriptEncodingTransform.ENCODE.transform(value);
		// duplicate() lets the decode move its own position, so encoded stays fully readable for
		// the inverse transform below.
		assertEquals("say \\\"h\\u00e9\\\"\\n", StandardCharsets.UTF_8.decode(encoded.duplicate()).toString());
		// The inverse restores the original UTF-8 bytes; ByteBuffer.equals compares the remaining
		// bytes.
		assertEquals(value, ((JavascriptEncodingTransform)JavascriptEncodingTransform.ENCODE.invert()).transform(encoded));
	}
}
