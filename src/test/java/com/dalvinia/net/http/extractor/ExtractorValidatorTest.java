/*
 * Parses one chunked 200 response from raw wire bytes and runs extractors and validators over it.
 * Regex and string-delimited extractors write what they find into a UserState. They throw when
 * their pattern or source is absent. Validators return null when the transaction passes and a
 * non-null result when it fails.
 */
package com.dalvinia.net.http.extractor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.RegExExtractor.CaptureParameter;
import com.dalvinia.net.http.parsing.HttpMessageParser;
import com.dalvinia.net.http.validator.ContentValidator;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.SizeValidator;
import com.webperfcenter.param.OutOfDataError;

/** Extractors and validators on a response parsed from wire bytes (chunked body). */
class ExtractorValidatorTest
{
	/**
	 * A fresh response is parsed for every use, so no test depends on a body another extraction
	 * has already read. ISO-8859-1 maps each character to a single byte.
	 */
	static HttpResponse response() throws Exception
	{
		String wire = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nX-Token: abc\r\nTransfer-Encoding: chunked\r\n\r\n"
				+ "1a\r\n<input name=sid value=42>\r\n" + "9\r\n<p>ok</p>\r\n0\r\n\r\n";
		return HttpMessageParser.parseResponse(new ByteArrayInputStream(wire.getBytes(StandardCharsets.ISO_8859_1)), null);
	}

	@Test
	void regexExtractsTheGroupOfTheListedMatchAndFailsWithoutOne() throws Exception
	{
		UserState state = new UserState();
		// "<(\\w+)" matches "<input" first and "<p" second; "</p>" does not match because '/' is
		// not a word character. The list entry at index 0 is null, so nothing is stored from the
		// first match. The entry at index 1 stores the second match's group, giving "tag" = "p".
		RegExExtractor extractor = new RegExExtractor(Pattern.compile("<(\\w+)"),
				Arrays.asList(null, Collections.singletonList(new CaptureParameter("tag"))), IVariableDecoder.NULL_DECODER,
				HttpMessageFilters.CONTENT, null);
		extractor.extract(response(), state);
		assertArrayEquals("p".getBytes(), state.getVariable("tag"));

		// The body holds "name=sid value=42" and never "sid=" followed by digits, so there is no
		// match and the extractor raises OutOfDataError.
		RegExExtractor missing = new RegExExtractor(Pattern.compile("sid=(\\d+)"), Collections.singletonList(
				Collections.singletonList(new CaptureParameter("sid"))), null, HttpMessageFilters.CONTENT, null);
		assertThrows(OutOfDataError.class, () -> missing.extract(response(), new UserState()));
	}

	@Test
	void stringDelimitedReadsBetweenAnchorsAndHeaderFilterNeedsTheHeader() throws Exception
	{
		UserState state = new UserState();
		// Takes the bytes between the first "value=" and the following ">", which yields "42".
		new StringDelimitedExtractor("value=".getBytes(), ">".getBytes(), 1, null, "sid", HttpMessageFilters.CONTENT).extract(response(), state);
		assertArrayEquals("42".getBytes(), state.getVariable("sid"));

		// The filter name is lowercase while the header is "X-Token", so the header lookup ignores
		// case. With both delimiters null, the whole header value "abc" is taken.
		new StringDelimitedExtractor(null, null, 1, null, "token", new HttpHeaderMessageFilter("x-token")).extract(response(), state);
		assertArrayEquals("abc".getBytes(), state.getVariable("token"));

		StringDelimitedExtractor absent = new StringDelimitedExtractor(null, null, 1, null, "v", new HttpHeaderMessageFilter("Location"));
		// A header filter naming a header the response lacks fails with its own exception rather
		// than storing nothing.
		assertThrows(ExtractorSourceNotFoundException.class, () -> absent.extract(response(), new UserState()));
	}

	@Test
	void validatorsPassOrFailTheTransaction() throws Exception
	{
		HttpTransaction txn = new HttpTransaction();
		txn.setResponse(response());
		// The second argument inverts the check: true makes finding "<p>ok</p>" a failure. "Error"
		// is absent, so the plain check on it fails.
		assertNull(new ContentValidator("<p>ok</p>", false).validate(txn));
		assertNotNull(new ContentValidator("<p>ok</p>", true).validate(txn));
		assertNotNull(new ContentValidator("Error", false).validate(txn));

		// Accepts ranges and single codes separated by commas, with or without spaces. A pattern
		// like "2xx" is rejected when the validator is constructed.
		assertNull(new FreeformStatusValidator("200-299, 304").validate(txn));
		assertNotNull(new FreeformStatusValidator("301,302").validate(txn));
		assertThrows(IllegalArgumentException.class, () -> new FreeformStatusValidator("2xx"));

		// A maximum of 10 fails this larger body. After the maximum is set back to -1, only the
		// equal-size check of 35 applies, and it passes.
		SizeValidator size = new SizeValidator(-1, 10);
		assertNotNull(size.validate(txn));
		size.setMaxSize(-1);
		size.setEqualSize(35);
		assertNull(size.validate(txn));
		assertEquals(35, response().getContentLength());
	}
}
