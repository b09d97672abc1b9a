/*
 * Parses requests and responses from byte streams and checks that each one serializes back to
 * exactly the bytes it was read from. Bodies are delimited by Content-Length, by chunking, by
 * status and request method, or by end of stream, and gzip and deflate content decode to text. A
 * parse stops at the end of one message, so a single stream can feed several successive parses.
 * Malformed input raises ParsingException, and a transaction survives being cloned.
 */
package com.dalvinia.net.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.parsing.BodyParserEOS;
import com.dalvinia.net.http.parsing.BodyParserFactory;
import com.dalvinia.net.http.parsing.BodyParserNone;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.HttpMessageParser;
import com.dalvinia.net.http.parsing.ParsingException;

/** Requests and responses read from and written back to wire bytes. */
class HttpMessageWireTest
{
	static byte[] bytes(String s)
	{
		// ISO-8859-1 maps each char to one byte, so wire lengths equal string lengths.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static HttpResponse response(byte[] wire, HttpRequest request) throws Exception
	{
		// The request argument lets the parser decide how the body is delimited, for example after
		// a HEAD request; tests pass null when no request applies.
		return HttpMessageParser.parseResponse(new ByteArrayInputStream(wire), request);
	}

	@Test
	void requestWithLengthBodyRoundTrips() throws Exception
	{
		// Content-Length 17 covers exactly user=al&pw=a%26b1; the GET line after it, 16 bytes
		// long, belongs to a following message.
		byte[] wire = bytes("POST /login?next=%2Fhome HTTP/1.1\r\nHost: example.com:8080\r\nContent-Type: application/x-www-form-urlencoded\r\n"
			+ "Content-Length: 17\r\n\r\nuser=al&pw=a%26b1GET / HTTP/1.1\r\n");
		HttpRequest request = HttpMessageParser.parseRequest(new ByteArrayInputStream(wire));
		assertEquals(HttpRequestMethod.POST, request.getRequestLine().getMethod());
		// The full URL is built from the Host header and the request path; false gives the http
		// scheme.
		assertEquals("http://example.com:8080/login?next=%2Fhome", request.getFullURL(false));
		assertEquals("example.com:8080/login?next=%2Fhome", request.getHostPathQuery());
		// The serialized request equals the wire bytes minus those 16 trailing bytes, so nothing
		// of the next message was taken into the body.
		assertArrayEquals(java.util.Arrays.copyOf(wire, wire.length - 16), request.toBytes());
		assertEquals(request.toBytes().length, request.getLength());
	}

	@Test
	void chunkedGzipResponseDecodes() throws Exception
	{
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz))
		{
			out.write("h\u00e9llo world".getBytes(StandardCharsets.UTF_8));
		}
		byte[] z = gz.toByteArray();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		wire.writeBytes(bytes("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=\"UTF-8\"\r\nContent-Encoding: gzip\r\nTransfer-Encoding: chunked\r\n\r\n"));
		// The first chunk holds 5 bytes and carries a chunk extension that the parser must skip;
		// the rest of the gzip stream follows as a second chunk.
		wire.writeBytes(bytes(Integer.toHexString(5) + ";ext=1\r\n"));
		wire.write(z, 0, 5);
		wire.writeBytes(bytes("\r\n" + Integer.toHexString(z.length - 5) + "\r\n"));
		wire.write(z, 5, z.length - 5);
		// A zero-size chunk ends the body; the trailer header and a blank line then close the
		// message.
		wire.writeBytes(bytes("\r\n0\r\nX-Trailer: t\r\n\r\n"));
		HttpResponse response = response(wire.toByteArray(), null);
		// Serialization reproduces the chunked framing, including the extension and the trailer.
		assertArrayEquals(wire.toByteArray(), response.toBytes());
		// The content length counts the dechunked body while it is still gzip-compressed.
		assertEquals(z.length, response.getContentLength());
		// The quotes around the charset parameter are stripped.
		assertEquals("UTF-8", response.getSpecifiedTextCharsetName());
		assertEquals("h\u00e9llo world", ContentDecoder.decodeText(response));
		// Decoded, the text is 12 bytes: é takes two bytes in UTF-8 and the other ten chars take
		// one byte each.
		assertEquals(12, response.getContent().getDataLength());
	}

	@Test
	void deflateRawAndWrappedBothDecode() throws Exception
	{
		// With raw true the data is bare deflate, and with false it is wrapped in the zlib header
		// and checksum; both must decode under Content-Encoding deflate.
		for (boolean raw : new boolean[] { true, false })
		{
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream out = new DeflaterOutputStream(z, new Deflater(6, raw)))
			{
				out.write(bytes("deflated"));
			}
			ByteArrayOutputStream wire = new ByteArrayOutputStream();
			wire.writeBytes(bytes("HTTP/1.1 200 OK\r\nContent-Encoding: deflate\r\nContent-Length: " + z.size() + "\r\n\r\n"));
			wire.writeBytes(z.toByteArray());
			assertEquals("deflated", ContentDecoder.decodeText(response(wire.toByteArray(), null)));
		}
	}

	@Test
	void bodyDelimitingFollowsStatusAndMethod() throws Exception
	{
		HttpRequest head = HttpMessageParser.parseRequest(new ByteArrayInputStream(bytes("HEAD / HTTP/1.1\r\nHost: h\r\n\r\n")));
		// a HEAD response has no body even with a length; the next response follows directly
		byte[] two = bytes("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nHTTP/1.0 200 OK\r\n\r\nrest of stream");
		ByteArrayInputStream in = new ByteArrayInputStream(two);
		// The 100 Continue interim response is skipped, so the first parse returns the 200.
		HttpResponse first = HttpMessageParser.parseResponse(in, head);
		assertEquals(200, first.getStatusLine().getStatusCode());
		assertNull(first.getBody());
		// Because the request was HEAD, the parser type chosen for this response's body is the
		// none parser.
		assertEquals(BodyParserNone.class, BodyParserFactory.determineParserType(first, head));
		// Parsing continues on the same stream. The HTTP/1.0 response has neither a length nor
		// chunking, so its body runs to the end of the stream.
		HttpResponse eos = HttpMessageParser.parseResponse(in, null);
		assertEquals(BodyParserEOS.class, BodyParserFactory.determineParserType(eos, null));
		assertEquals("rest of stream", new String(eos.getBody().peekBytes(), StandardCharsets.ISO_8859_1));
		assertEquals(HttpVersion.V10, eos.getStatusLine().getVersion());
	}

	@Test
	void malformedMessagesAreRejected()
	{
		// Each of these fails to parse: a non-numeric status code, a header line with no colon, a
		// body shorter than its Content-Length, and a chunk size that is not hex.
		assertThrows(ParsingException.class, () -> response(bytes("HTTP/1.1 abc OK\r\n\r\n"), null));
		assertThrows(ParsingException.class, () -> response(bytes("HTTP/1.1 200 OK\r\nno colon\r\n\r\n"), null));
		assertThrows(ParsingException.class, () -> response(bytes("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nshort"), null));
		assertThrows(ParsingException.class, () -> response(bytes("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n"), null));
	}

	@Test
	void headersFoldFindAndRemove() throws Exception
	{
		HeaderSet headers = HttpMessageParser.parseHeaders(new ByteArrayInputStream(bytes(
			"Connection: keep-alive\r\nX-Long: a\r\n b\r\nconnection: Close\r\n\r\n")));
		// The continuation line, which starts with a space, is joined to the previous value with a
		// single space.
		assertEquals("a b", headers.getHeaderValue(1));
		assertEquals(2, headers.findHeaderByID(HeaderID.CONNECTION, 0));
		assertEquals("Close", headers.getHeaderValueMap(2).getBaseValue());
		// Returns the number of headers removed; both Connection headers go despite their
		// different case.
		assertEquals(2, headers.removeHeaders(HeaderID.CONNECTION));
		// Serialization puts the folded value on one line and ends with the blank line.
		assertEquals("X-Long: a b\r\n\r\n", new String(headers.peekBytes(), StandardCharsets.ISO_8859_1));
	}

	@Test
	void transactionSurvivesSerializationCopy() throws Exception
	{
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(HttpRequestFactory.createGET("https://example.com/a?b=1"));
		txn.setResponse(HttpResponseFactory.createOkBody(bytes("body")));
		txn.setSecure(true);
		// The clone has its own request object but the same URL, the same secure flag and the same
		// response bytes.
		HttpTransaction copy = HttpTransactionFactory.cloneTransaction(txn);
		assertNotSame(txn.getRequest(), copy.getRequest());
		assertEquals("https://example.com/a?b=1", copy.getRequest().getFullURL(copy.isSecure()));
		assertArrayEquals(txn.getResponse().toBytes(), copy.getResponse().toBytes());
	}
}
