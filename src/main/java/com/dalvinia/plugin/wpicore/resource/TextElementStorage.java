/*
 * Base storage that reads its content as text. getReader wraps getContents in a reader for the
 * declared charset, getTextContent reads that reader into a string, and getLimitedInput caps
 * getContents at a byte count. Subclasses supply getContents, getCharset and the rest of
 * IEncodedStorage, and the buffered subclass replaces the text and limited paths.
 */
package com.dalvinia.plugin.wpicore.resource;

import com.webperfcenter.io.LimitedInputSubStream;
import com.webperfcenter.net.StreamUtils;
import com.dalvinia.plugin.wpicore.WpiCore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;

public abstract class TextElementStorage extends PlatformObject implements
		IEncodedStorage {

	public Reader getReader() throws CoreException {
		String charset = getCharset();
		InputStream in = getContents();
		if (charset != null) {
			try {
				// A charset that is named but unknown is logged, and control falls through to the
				// platform-default reader below over the same stream.
				return new InputStreamReader(in, charset);
			} catch (UnsupportedEncodingException uee) {
				WpiCore.getDefault().getLog().log(new Status(IStatus.WARNING,
						"com.dalvinia.wpicore",
						"TextStorage: no encoding \"" + charset + '"', uee));
			}
		}
		return new InputStreamReader(in);
	}

	public String getTextContent() throws CoreException {
		try {
			Reader in = getReader();
			try {
				return StreamUtils.readAndClose(in).toString();
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			// I/O failures are rethrown as a CoreException with ERROR severity, so callers only
			// have to handle the Eclipse exception type.
			throw new CoreException(new Status(IStatus.ERROR, "com.dalvinia.wpicore",
					ex.getLocalizedMessage(), ex));
		}
	}

	// - - - - - - - - -

	public InputStream getLimitedInput(int max_bytes) throws CoreException {
		return new LimitedInputSubStream(getContents(), max_bytes);
	}
}
