package com.dalvinia.plugin.wpicore.resource;

import com.dalvinia.blockdata.ByteArrayBufferBlock;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.InputStream;
import java.nio.ByteBuffer;

import org.eclipse.core.runtime.IPath;

/**
 * An {@link IStorage} that wraps a byte array extracted from an {@link HttpMessage}
 * using a given {@link HttpMessageFilter}.
 * 
 * <p>
 * NOTE: equals/hashcode is based on identity, not value-based.  This shouldn't matter.
 */
public class HttpMessageStorage extends BufferedTextElementStorage {

	//---------------------------------------------------------------//

	private final BaseMessage _message;
	private final String _name;
	private final HttpMessageFilter _filter;

	//---------------------------------------------------------------//

	public HttpMessageStorage(HttpUrl url, HttpMessageFilter filter,
			BaseMessage message) {
		// Only the CONTENT filter takes its extension from the Content-Type header. Every other
		// filter gets "txt".
		this(suggestName(url, filter == HttpMessageFilters.CONTENT, message),
				filter, message);
	}

	private HttpMessageStorage(String name, HttpMessageFilter filter,
			BaseMessage message) {
		// The non-short-circuit OR tests both values, so a null name or a null message throws. The
		// filter is stored unchecked.
		if ((name == null) | (message == null)) {
			throw new NullPointerException();
		}
		_name = name;
		_message = message;
		_filter = filter;
	}

	//---------------------------------------------------------------//
	// BufferedTextElementStorage
	//---------------------------------------------------------------//

	@Override
	public String getCharset() {
		return _message.getSpecifiedTextCharsetName();
	}

	//---------------------------------------------------------------//

	public ByteArrayBuffer getFullContent() {
		return _filter.capture(_message);
	}

	/**
	 * Returns null when the filter captures nothing. Otherwise it is a read-only view from offset
	 * 0 up to getDataLength, so array bytes past the data length are never exposed.
	 */
	@Override
	protected ByteBuffer getBuffer() {
		ByteArrayBuffer abuf = getFullContent();
		if (abuf == null) {
			return null;
		}

		return ByteBuffer.wrap(abuf.peekByteArray(), 0, abuf.getDataLength())
				.asReadOnlyBuffer();
	}

	//---------------------------------------------------------------//
	// IStorage
	//---------------------------------------------------------------//

	@Override
	public InputStream getContents() {
		// Streams from the captured ByteArrayBuffer through getLimitedInput rather than through
		// the inherited ByteBuffer stream.
		return getLimitedInput(Integer.MAX_VALUE);
	}

	//---------------------------------------------------------------//
	// TextElementStorage
	//---------------------------------------------------------------//

	@Override
	public InputStream getLimitedInput(int max_bytes) {
		return ByteArrayBufferBlock.getInputStream(getFullContent(), 0,
				max_bytes);
	}

	/**
	 * Text comes straight from the filter and is not decoded from getBuffer with getCharset.
	 */
	@Override
	public String getTextContent() {
		return _filter.captureText(_message);
	}

	//---------------------------------------------------------------//
	// IStorage
	//---------------------------------------------------------------//

	public IPath getFullPath() {
		// This storage has no workspace path.
		return null;
	}

	@Override
	public String getName() {
		return _name;
	}

	public boolean isReadOnly() {
		return true;
	}

	//---------------------------------------------------------------//

	public BaseMessage getMessage() {
		return _message;
	}

	//---------------------------------------------------------------//

	/**
	 * Return a model suggestion for the file extension (without a dot). The
	 * value is the subtype of a "text/..." Content-Type header.
	 * 
	 * @param message
	 *            Web message to suggest a file extension for
	 * @return Suggested extension, possibly null
	 */
	public static String suggestNameExtension(HttpMessage message) {
		String extension = null;
		HeaderValueAttributesMap map = message.getHeaders()
				.getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (map != null) {
			String type = map.getBaseValue();
			// The match is case-sensitive. For example, "text/html" gives "html", while
			// "application/json" and "Text/html" give null.
			if (type.startsWith("text/")) {
				type = type.substring(5);
				// A subtype that still contains a slash is not used as an extension.
				if (type.indexOf('/') < 0) {
					extension = type;
				}
			}
		}

		return extension;
	}

	/**
	 * Return a model suggestion for the filename. The last URL path segment
	 * is the base, possibly dot-suffixed with "txt", or with an extension
	 * derived from the "Content-Type" header.
	 * 
	 * @param url
	 *            URL of the page request
	 * @param is_only_content
	 *            <code>true</code> is only deriving naming by the content of
	 *            the message
	 * @param message
	 *            The web message (request/response) to suggest a filename for
	 * @return Suggested filename, with extension (such as '<code>.txt</code>')
	 *         if one applies
	 */
	public static String suggestName(HttpUrl url, boolean is_only_content,
			HttpMessage message) {
		// Examples: a response for ".../docs/page.html" with the CONTENT filter and type text/html
		// gives "page.html". A GET request for the same URL without content-only naming gives "GET
		// page.txt".
		String lastpath = url.getLastPathSegment();
		if (lastpath == null) {
			lastpath = "";
		}
		StringBuilder name_bldr = new StringBuilder(lastpath);
		// Trailing slashes are dropped first so that the last segment's own text stays as the
		// base.
		removeTrailingSlashes(name_bldr);
		if (message instanceof HttpRequest) {
			int dot;
			// Cuts every dot suffix after the last slash, so "report.tar.gz" becomes "report".
			// Slashes exposed by a cut are trimmed again.
			while ((dot = name_bldr.lastIndexOf(".")) > name_bldr
					.lastIndexOf("/")) {
				if (dot < 0) {
					break;
				}
				name_bldr.setLength(dot);
				removeTrailingSlashes(name_bldr);
			}
			// HTTP method, e.g. "GET", "POST":
			name_bldr.insert(0, ' ');
			// The method goes in front of the space inserted above, for example "POST login".
			name_bldr.insert(0, ((HttpRequest) message).getRequestLine()
					.getMethod());
		}
		String extension;
		if (is_only_content) {
			extension = suggestNameExtension(message);
		} else {
			extension = "txt";
		}
		if (extension != null) {
			extension = '.' + extension;
		}

		String name = name_bldr.toString();
		// Keeps an extension from being doubled, for example "style.css" with ".css" stays as it
		// is.
		if ((extension != null) && !name.endsWith(extension)) {
			name_bldr.append(extension);
			name = name_bldr.toString();
		}
		return name;
	}

	private static void removeTrailingSlashes(StringBuilder name_bldr) {
		// Only trailing '/' characters are removed. For example, "a//" becomes "a" and "/" becomes
		// "".
		int idx = name_bldr.length();
		while (idx > 0) {
			idx--;
			if (name_bldr.charAt(idx) != '/') {
				break;
			}
			name_bldr.deleteCharAt(idx);
		}
	}

}
