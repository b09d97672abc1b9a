/*
 * Performs one HTTP exchange per send over a fresh socket. transact and the public exchange both
 * go through the private exchange loop, which sends the request and checks the response for a
 * Basic 401 or 407 challenge. It then takes credentials from a fixed identity or the user's
 * prompt, rewrites the request headers and sends again. send resolves the host and port, asks the
 * proxy factory for a proxy, and for a secure request opens a CONNECT tunnel and TLS before
 * writing the request. It parses the response through a counting, throttling stream that yields
 * the metrics. Credentials given at the proxy prompt and the cancelled-prompt flag last across
 * calls and are reset only by setProxyCalculator.
 */
package com.dalvinia.net.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.auth.UiPromptAccess;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.HttpMessageParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.webperfcenter.util.TextFactory;

/**
 * How transactions reach their servers: the proxy choice, the local address, the download
 * speed limit and which response bodies are kept. {@link #transact} sends a transaction's request
 * and reads its response.
 */
public class NetworkContext
{
	/** Decides whether a response body is kept in the transaction. */
	public interface ContentSaveDelegate
	{
		/**
		 * Called after the response is parsed and set on the transaction; returning false makes
		 * applySaveDelegate set the body to null.
		 */
		boolean checkSaveContentFor(HttpTransaction txn, HttpResponse parsed_response);
	}

	/** Keeps every response body, as recording does. */
	public static final ContentSaveDelegate RECORDING_SAVE_DELEGATE = (txn, response) -> true;

	public NetworkContext(iProxyAddressFactory proxies)
	{
		_proxies = proxies;
	}

	/** Routes the next requests by these proxies (credentials given, or the prompt cancelled, for the former ones are forgotten). */
	public void setProxyCalculator(iProxyAddressFactory proxies)
	{
		_proxies = proxies;
		_proxy_credentials = null;
		_proxy_prompt_cancelled = false;
	}

	public iProxyAddressFactory getProxyCalculator()
	{
		return _proxies;
	}

	public void setContentSaveDelegate(ContentSaveDelegate delegate)
	{
		_save_delegate = delegate;
	}

	public void setIncomingBandwidthLimit(NetworkSpeedSetting limit)
	{
		_limit = limit;
	}

	/** Whether a challenged request asks the user's credentials prompt (not for virtual users). */
	public void setPromptForCredentials(boolean prompt)
	{
		_prompt_for_credentials = prompt;
	}

	/** The local address connections are made from; null for any. */
	public void setLocalAddress(InetAddress address)
	{
		_local_address = address;
	}

	/**
	 * Sends the transaction's request to its host (through a proxy when the proxy calculator
	 * names one; a secure request goes through a CONNECT tunnel), reads the response and records
	 * the transaction's metrics.
	 *
	 * @return the response, also set on the transaction
	 */
	public HttpResponse transact(HttpTransaction txn) throws IOException, ParsingException
	{
		return transact(txn, null, false, false);
	}

	/**
	 * Like {@link #transact(HttpTransaction)}, authenticating to the server with the identity (the
	 * testcase's, with the user's values) in place of any recorded credentials: before the server
	 * asks when speculative, else when it asks for Basic credentials. With for_proxies, a proxy that
	 * asks for Basic credentials is answered with the identity too. A null identity sends the
	 * request's own credentials.
	 */
	public HttpResponse transact(HttpTransaction txn, FixedIdentity identity, boolean speculative, boolean for_proxies)
		throws IOException, ParsingException
	{
		HttpResponse response = exchange(txn, null, identity, speculative, for_proxies);
		// The delegate runs only after all authentication retries, so it sees the final response.
		applySaveDelegate(txn);
		return response;
	}

	/** Drops the transaction's response body when the content save delegate does not keep it. */
	public void applySaveDelegate(HttpTransaction txn)
	{
		// A null delegate keeps every body; the default is RECORDING_SAVE_DELEGATE, so bodies are
		// kept unless another delegate is set.
		if (_save_delegate != null && txn.getResponse() != null && !_save_delegate.checkSaveContentFor(txn, txn.getResponse()))
		{
			txn.getResponse().setBody(null);
		}
	}

	/**
	 * Like {@link #transact} but keeps the whole response, and tells the connection's listeners
	 * (when one is given) when the request is sent and the response starts and ends. A request
	 * that the server (401) or a proxy (407) challenges for Basic credentials, sent with none or
	 * with rejected ones, is sent again with those the user gives the credentials prompt, until
	 * they are accepted or the prompt gives none. Credentials given for the proxy are sent to it
	 * from then on; once its prompt is cancelled, the proxy's challenges are not prompted again
	 * (until the proxies change).
	 */
	public HttpResponse exchange(HttpTransaction txn, ChannelConnectionHandler connection) throws IOException, ParsingException
	{
		return exchange(txn, connection, null, false, false);
	}

	/** {@link #exchange(HttpTransaction, ChannelConnectionHandler)} with the identity of {@link #transact(HttpTransaction, FixedIdentity, boolean, boolean)}. */
	private HttpResponse exchange(HttpTransaction txn, ChannelConnectionHandler connection, FixedIdentity identity, boolean speculative,
		boolean for_proxies) throws IOException, ParsingException
	{
		HeaderSet headers = txn.getRequest().getHeaders();
		// When speculative, identity_sent starts true, so a 401 after the speculative send is not
		// answered with the same identity again; with any identity, the recorded server
		// credentials are removed before the first send.
		boolean identity_sent = identity != null && speculative;
		boolean proxy_identity_sent = false;
		if (identity != null)
		{
			headers.removeHeaders(HttpAuthenticationType.SERVER.getCredentialsHeader());
		}
		if (identity_sent)
		{
			headers.setHeader(HttpAuthenticationType.SERVER.getCredentialsHeader(), basicCredentials(identity));
		}
		HttpResponse response = send(txn, connection);
		// Each pass answers one challenge and resends, until a response has no Basic challenge or
		// no credentials are found. For example, with an identity and no speculation: the first
		// 401 is answered with the identity, a second 401 goes to the prompt if prompting is on,
		// and a cancel leaves the loop with that 401.
		for (HttpAuthenticationType type; (type = findBasicChallenge(response)) != null; )
		{
			FixedIdentity given = null;
			if (type == HttpAuthenticationType.SERVER && identity != null && !identity_sent)
			{
				given = identity;
				identity_sent = true;
			}
			else if (type == HttpAuthenticationType.PROXY && identity != null && for_proxies && !proxy_identity_sent)
			{
				given = identity;
				proxy_identity_sent = true;
			}
			else if (_prompt_for_credentials && !(type == HttpAuthenticationType.PROXY && _proxy_prompt_cancelled))
			{
				// a tunnel's proxy refused those its CONNECT carried (see send)
				FixedIdentity rejected = type == HttpAuthenticationType.PROXY && txn.isSecure()
					? _proxy_credentials != null ? _proxy_credentials : _proxies.getProxyCredentials()
					: HttpAuthenticationScheme.decodeCredentials(headers.getHeaderValueByID(type.getCredentialsHeader()));
				String message = txn.getRequest().getFullURL(txn.isSecure()) + ": " + response.getStatusLine();
				// The prompt gets the rejected credentials and the URL with the status line,
				// wrapped in the proxy text for a 407; a null result ends the loop below.
				given = UiPromptAccess.INSTANCE.promptForCredentials(rejected, HttpAuthenticationScheme.Basic,
					type == HttpAuthenticationType.PROXY ? TextFactory.getText("AuthenticationRequiredDialog.proxy", message) : message);
				// Only a cancelled proxy prompt is remembered; a cancelled server prompt just ends
				// this exchange, and the next 401 prompts again.
				_proxy_prompt_cancelled |= given == null && type == HttpAuthenticationType.PROXY;
			}
			if (given == null)
			{
				break;
			}
			if (type == HttpAuthenticationType.PROXY)
			{
				// Stored even when it is the fixed identity, so every later send through this
				// context uses it for the proxy until setProxyCalculator clears it.
				_proxy_credentials = given;
			}
			// a tunnel's proxy takes its credentials with the CONNECT, not in the request sent through it
			if (type == HttpAuthenticationType.SERVER || !txn.isSecure())
			{
				// For a secure proxy challenge no header is set here; send reads
				// _proxy_credentials again and puts them on the next CONNECT.
				headers.setHeader(type.getCredentialsHeader(), basicCredentials(given));
			}
			response = send(txn, connection);
		}
		return response;
	}

	/** The identity's Basic credentials header value. */
	private static String basicCredentials(FixedIdentity identity)
	{
		// A missing password becomes empty, so user "ann" with no password gives "Basic YW5uOg=="
		// from "ann:"; ISO-8859-1 encodes characters outside it as '?'.
		String password = identity.getPassword() == null ? "" : identity.getPassword();
		return "Basic " + Base64.getEncoder().encodeToString((identity.getUsername() + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Who challenges the response for Basic credentials (server or proxy); null when none does. */
	private static HttpAuthenticationType findBasicChallenge(HttpResponse response)
	{
		// Types are tried in declaration order. A type matches only when the status equals its
		// challenge status and one of its challenge headers names Basic, so a 401 offering only
		// other schemes gives null and ends the loop.
		for (HttpAuthenticationType type : HttpAuthenticationType.values())
		{
			if (response.getStatusLine().getStatusCode() != type.getChallengeStatus())
			{
				continue;
			}
			HeaderSet headers = response.getHeaders();
			for (int i = headers.findHeaderByID(type.getChallengeHeader()); i >= 0; i = headers.findHeaderByID(type.getChallengeHeader(), i))
			{
				if (HttpAuthenticationScheme.forHeaderValue(headers.getHeaderValue(i)) == HttpAuthenticationScheme.Basic)
				{
					return type;
				}
			}
		}
		return null;
	}

	private HttpResponse send(HttpTransaction txn, ChannelConnectionHandler connection) throws IOException, ParsingException
	{
		HttpRequest request = txn.getRequest();
		HttpUrl url = request.getRequestLine().getUrl();
		// The absolute URL's host wins; for an origin-form URL such as "/a", the Host header
		// supplies it.
		String hostport = url.getHostPort() != null ? url.getHostPort() : request.getHeaders().getHeaderValueByID(HeaderID.HOST);
		if (hostport == null)
		{
			throw new ParsingException("request names no host");
		}
		String host = HostHeaderParser.getHost(hostport);
		// When the text has no port, getPort receives isSecure and uses it to choose the default.
		int port = HostHeaderParser.getPort(hostport, txn.isSecure());
		InetSocketAddress proxy = _proxies == null ? null : _proxies.getProxyAddress(host, request.getFullURL(txn.isSecure()));
		// Credentials the user gave at a prompt take precedence over the factory's configured
		// ones.
		FixedIdentity proxy_credentials = proxy == null ? null : _proxy_credentials != null ? _proxy_credentials : _proxies.getProxyCredentials();
		// a proxy takes a plain request with its absolute URL, and the proxy's credentials with it
		HttpRequest wire = request;
		if (proxy != null && !txn.isSecure())
		{
			if (proxy_credentials != null)
			{
				// This writes into the transaction's own request headers, so the proxy header
				// stays on the request after the exchange.
				request.getHeaders().setHeader(HttpAuthenticationType.PROXY.getCredentialsHeader(), basicCredentials(proxy_credentials));
			}
			// An origin-form line is rebuilt with the absolute URL for the proxy. The new request
			// shares the original's headers and body, and the original request line is left
			// unchanged.
			if (url.getProtocol() == null)
			{
				RequestLine line = request.getRequestLine();
				wire = new HttpRequest(new RequestLine(line.getMethod(), new HttpUrl(request.getFullURL(false)), line.getVersion()),
					request.getHeaders(), request.getBody());
			}
		}

		// The start time is taken before connecting, so the time to first byte and the duration
		// include the connect, tunnel and TLS time.
		long start = System.currentTimeMillis();
		if (connection != null) connection.fireRequestStarted(txn);
		try (Socket socket = new Socket())
		{
			if (_local_address != null)
			{
				// Port 0 lets the system pick the local port on the chosen address.
				socket.bind(new InetSocketAddress(_local_address, 0));
			}
			socket.connect(proxy != null ? proxy : new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			// The timeout limits each blocking read, not the whole response.
			socket.setSoTimeout(READ_TIMEOUT_MS);
			Socket channel = socket;
			if (txn.isSecure())
			{
				// A 407 on the CONNECT becomes the transaction's response with empty metrics, so
				// the exchange loop sees a proxy challenge and can retry with credentials.
				HttpResponse refusal = proxy == null ? null : openTunnel(socket, host + ":" + port, proxy_credentials);
				if (refusal != null)
				{
					txn.setMetrics(new HttpTransactionMetrics());
					txn.setResponse(refusal);
					return refusal;
				}
				// With autoClose true, closing the TLS socket closes the plain one. The host name
				// goes to TLS, and with the HTTPS algorithm the certificate is checked against it.
				SSLSocket ssl = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
				SSLParameters ssl_params = ssl.getSSLParameters();
				ssl_params.setEndpointIdentificationAlgorithm("HTTPS");
				ssl.setSSLParameters(ssl_params);
				ssl.startHandshake();
				channel = ssl;
			}
			byte[] bytes = wire.toBytes();
			OutputStream out = channel.getOutputStream();
			out.write(bytes);
			out.flush();
			// Fired once the whole request is flushed and before any response byte is read.
			if (connection != null) connection.fireRequestCompleted(txn);
			CountingInputStream in = new CountingInputStream(channel.getInputStream(), _limit, connection, txn);
			// The response is parsed against the original request, not the rewritten wire request.
			HttpResponse response = HttpMessageParser.parseResponse(in, request);
			HttpTransactionMetrics metrics = new HttpTransactionMetrics();
			metrics.setStartTime(start);
			metrics.setRequestSize(bytes.length);
			// The response size is every byte the parser pulled through the counting stream,
			// headers included.
			metrics.setResponseSize(in._count);
			metrics.setTimeToFirstByte(in._first_byte_time - start);
			metrics.setDuration(System.currentTimeMillis() - start);
			txn.setMetrics(metrics);
			txn.setResponse(response);
			return response;
		}
	}

	/** Opens a tunnel through the proxy; returns the proxy's 407 (answered as one to a plain request), else null. */
	private static HttpResponse openTunnel(Socket socket, String hostport, FixedIdentity credentials) throws IOException, ParsingException
	{
		OutputStream out = socket.getOutputStream();
		// Empty when there are no credentials, so the CONNECT then carries only Host.
		String authorization = credentials == null ? "" : HttpAuthenticationType.PROXY.getCredentialsHeader() + ": " + basicCredentials(credentials) + "\r\n";
		out.write(("CONNECT " + hostport + " HTTP/1.1\r\nHost: " + hostport + "\r\n" + authorization + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		HttpRequest connect = new HttpRequest(new RequestLine(HttpRequestMethod.CONNECT, new HttpUrl(hostport), HttpVersion.V11), new HeaderSet(), null);
		// The reply is read straight from the plain socket before TLS wraps it, parsed against a
		// CONNECT request built only for this purpose.
		HttpResponse reply = HttpMessageParser.parseResponse(socket.getInputStream(), connect);
		// A 407 goes back to the caller; any other status that is not 200 aborts with an
		// IOException.
		if (reply.getStatusLine().getStatusCode() == HttpAuthenticationType.PROXY.getChallengeStatus())
		{
			return reply;
		}
		if (reply.getStatusLine().getStatusCode() != 200)
		{
			throw new IOException("proxy refused tunnel to " + hostport + ": " + reply.getStatusLine());
		}
		return null;
	}

	/** Counts bytes, notes when the first arrives, and holds reading to the speed limit. */
	private static class CountingInputStream extends FilterInputStream
	{
		CountingInputStream(InputStream in, NetworkSpeedSetting limit, ChannelConnectionHandler connection, HttpTransaction txn)
		{
			super(in);
			_connection = connection;
			_txn = txn;
			// A rate of 0 turns throttling off.
			_bps = limit == null || limit.isUnlimited() ? 0 : limit.getDownloadSpeedBitsPerSec();
		}

		@Override
		public int read() throws IOException
		{
			int b = super.read();
			if (b >= 0) counted(1);
			return b;
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException
		{
			int n = super.read(buf, off, len);
			if (n > 0) counted(n);
			return n;
		}

		private void counted(int n) throws IOException
		{
			long now = System.currentTimeMillis();
			// The first counted read sets the time base for both the time to first byte and
			// throttling, and fires responseStarted once.
			if (_count == 0)
			{
				_first_byte_time = now;
				if (_connection != null) _connection.fireResponseStarted(_txn);
			}
			_count += n;
			if (_bps > 0)
			{
				// At 800000 bits per second, 100000 bytes are due 1000 ms after the first byte, so
				// reads that arrive sooner sleep the difference.
				long due = _first_byte_time + (long)(_count * 8000.0 / _bps);
				if (due > now)
				{
					try
					{
						Thread.sleep(due - now);
					}
					catch (InterruptedException e)
					{
						// The interrupt flag is restored before the I/O exception is thrown, so
						// callers can still see the interruption.
						Thread.currentThread().interrupt();
						throw new java.io.InterruptedIOException();
					}
				}
			}
		}

		private final double _bps;
		private final ChannelConnectionHandler _connection;
		private final HttpTransaction _txn;
		long _count;
		long _first_byte_time;
	}

	private iProxyAddressFactory _proxies;
	/** The credentials the user gave for the proxy, sent to it from then on; null for its configured ones. */
	private FixedIdentity _proxy_credentials;
	/** Whether the user cancelled the proxy's credentials prompt: its challenges are not prompted again. */
	private boolean _proxy_prompt_cancelled;
	private ContentSaveDelegate _save_delegate = RECORDING_SAVE_DELEGATE;
	private NetworkSpeedSetting _limit;
	private InetAddress _local_address;
	private boolean _prompt_for_credentials = true;
	/**
	 * Connect and per-read limits, in milliseconds.
	 */
	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int READ_TIMEOUT_MS = 120000;
}
