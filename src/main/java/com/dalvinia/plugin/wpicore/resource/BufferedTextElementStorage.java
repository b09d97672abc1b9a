/*
 * Provides storage whose content comes from a single ByteBuffer that a subclass supplies, along
 * with the name of its character set. The byte stream, the decoded text and the byte-limited
 * stream are each rebuilt from a fresh getBuffer call. Text decoding goes through
 * getCharsetInstance, which turns the subclass's charset name into a Charset and falls back to the
 * platform default. Subclasses must implement getBuffer and getCharset, and every reader here
 * depends on those two methods.
 */
package com.dalvinia.plugin.wpicore.resource;

import com.webperfcenter.io.ByteBufferInputStream;
import com.dalvinia.plugin.wpicore.WpiCore;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class BufferedTextElementStorage extends TextElementStorage {

	//---------------------------------------------------------------//

	@Override
	public abstract String getCharset();

	//---------------------------------------------------------------//

	protected abstract ByteBuffer getBuffer();

	//---------------------------------------------------------------//

	/**
	 * Check if there's a specified character set.
	 * If not, or if error, just return the default.
	 */
	public Charset getCharsetInstance() {
		// Charset.forName throws IllegalArgumentException on a null name, which the catch below
		// does not handle, so the null case is filtered out here first.
		String csname = getCharset();
		if (csname != null) {
			try {
				return Charset.forName(csname);
			} catch (UnsupportedCharsetException | IllegalCharsetNameException uce) {
				// Nothing is cached, so a bad name logs this warning again on each call.
				WpiCore.getDefault().getLog().log(new Status(IStatus.WARNING,
						"com.dalvinia.wpicore",
						"BufferedTextElementStorage: no encoding \"" + csname
								+ '"', uce));
			}
		}
		// Reached when no charset is named, or when the named one is unsupported or illegal. The
		// unsupported or illegal case is logged first.
		return Charset.defaultCharset();
	}

	//---------------------------------------------------------------//
	// IStorage
	//---------------------------------------------------------------//

	@Override
	public InputStream getContents() {
		// The stream is built over the raw bytes with no charset applied; decoding happens only in
		// getTextContent.
		return new ByteBufferInputStream(getBuffer());
	}

	//---------------------------------------------------------------//
	// TextElementStorage
	//---------------------------------------------------------------//

	@Override
	public String getTextContent() {
		ByteBuffer buf = getBuffer();
		// Charset.decode replaces malformed or unmappable bytes instead of throwing, and it reads
		// the buffer from its position up to its limit.
		CharBuffer c_buf = getCharsetInstance().decode(buf);
		return c_buf.toString();
	}

	//---------------------------------------------------------------//

	@Override
	public InputStream getLimitedInput(int max_bytes) {
		ByteBuffer buf = getBuffer();
		int remain = buf.remaining();
		// This only ever narrows the window: with position 10, 500 bytes remaining and max_bytes
		// 100, the limit becomes 110, so the stream yields bytes 10 through 109; when remain is at
		// most max_bytes the buffer is left unchanged.
		if (remain > max_bytes) {
			buf.limit(max_bytes + buf.position());
		}
		return new ByteBufferInputStream(buf);
	}
}
