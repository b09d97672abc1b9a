/*
 * Downloads a URL into a caller-given output stream in one call. Afterwards the connection and the
 * HTTP reason phrase stay available for inspection.
 */
package com.webperfcenter.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies what a URL serves into a stream; anything but a 2xx response fails.
 */
public class HttpFileDownloader
{
	public HttpFileDownloader(URL source, OutputStream destination)
	{
		_source = source;
		_destination = destination;
	}

	/** Downloads the whole content, then closes the destination. */
	public void download() throws IOException
	{
		// The destination is closed whether the download succeeds or throws.
		try (OutputStream out = _destination)
		{
			URLConnection connection = _source.openConnection();
			// Stored before the status check, so a caller can still inspect the connection after a
			// failed response.
			_connection = connection;
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection)connection;
				int code = http.getResponseCode();
				_response_message = http.getResponseMessage();
				// Integer division keeps only the hundreds digit: 204 passes, while 301 and 404
				// throw. Connections that are not HTTP skip this check.
				if (code / 100 != 2)
				{
					throw new IOException(_source + ": " + code + " " + _response_message);
				}
			}
			try (InputStream in = connection.getInputStream())
			{
				in.transferTo(out);
			}
		}
	}

	/** The connection once opened, else null. */
	public URLConnection getConnection()
	{
		return _connection;
	}

	public String getResponseMessage()
	{
		return _response_message;
	}

	private final URL _source;
	private final OutputStream _destination;
	private URLConnection _connection;
	private String _response_message;
}
