/*
 * Runs a loopback endpoint for a browser. start opens two server sockets, each with a daemon
 * acceptor thread that hands every accepted socket to a BrowserConnectionHandler on a shared
 * cached pool. The handlers call back into this object: they look up URL intercepts, test the
 * block list, reach the shared NetworkContext and fire connection events, and they get the
 * transaction listeners as a list. Listeners, intercepts and the block list sit in copy-on-write
 * lists and a volatile field, so they can change while connections run. start and stop are
 * synchronized, and stop closes both sockets before it shuts the pool down.
 */
package com.dalvinia.net.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.server.proxy.GlobalBlockList;
import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.Error;

/**
 * The local proxy a browser is pointed at while recording: an HTTP port for plain requests and an
 * HTTPS port for CONNECT requests (either port accepts both). Listeners hear every server
 * connection and transaction, except those of blocked transactions; intercepted URLs are answered
 * here.
 */
public class MultiProtocolServer
{
	public MultiProtocolServer(NetworkContext context)
	{
		_context = context;
	}

	/** Listens on the loopback address; a port of 0 picks a free one. */
	public synchronized void start(int http_port, int https_port) throws IOException
	{
		// Closing any previous sockets and pool first makes start work as a restart; both ports
		// are reopened even if only one of them changed.
		stop();
		// Daemon threads keep open connections from holding the JVM alive, and the cached pool
		// adds a thread whenever a new connection finds no idle one.
		_pool = Executors.newCachedThreadPool(r ->
		{
			Thread t = new Thread(r, "MultiProtocolServer connection");
			t.setDaemon(true);
			return t;
		});
		// If the HTTPS listen throws, the HTTP socket is already open and assigned to _http, so a
		// later stop still closes it.
		_http = listen(http_port);
		_https = listen(https_port);
	}

	private ServerSocket listen(int port) throws IOException
	{
		// The backlog is 50 pending connections, and binding to the loopback address keeps the
		// port reachable only from this machine.
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		// The pool is captured here so this acceptor keeps submitting to the pool of the start
		// that created it, even after _pool is replaced.
		ExecutorService pool = _pool;
		Thread acceptor = new Thread(() ->
		{
			// The loop ends once stop closes the socket: accept throws, the closed check keeps the
			// failure out of the log, and the while test fails.
			while (!server.isClosed())
			{
				try
				{
					Socket socket = server.accept();
					pool.execute(new BrowserConnectionHandler(this, socket));
				}
				catch (IOException e)
				{
					if (!server.isClosed()) Debug.log.out("MultiProtocolServer - accept failed", e);
				}
			}
		}, "MultiProtocolServer port " + server.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	public synchronized void stop()
	{
		// Either socket may be null before the first start or after a stop, and close errors are
		// ignored so that the pool is still shut down.
		for (ServerSocket s : new ServerSocket[] { _http, _https })
		{
			try
			{
				if (s != null) s.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
		// shutdownNow interrupts running connection threads instead of waiting for them; a later
		// start replaces the pool.
		if (_pool != null) _pool.shutdownNow();
		_http = _https = null;
	}

	public int getHttpPort()
	{
		// Returns -1 when the server is not listening; after start with port 0, this is the port
		// the system picked.
		return _http == null ? -1 : _http.getLocalPort();
	}

	public int getHttpsPort()
	{
		return _https == null ? -1 : _https.getLocalPort();
	}

	/** Answers requests for the intercept's URL with its response instead of the server's. */
	public void registerIntercept(UrlIntercept intercept)
	{
		_intercepts.addIfAbsent(intercept);
	}

	/** The intercept's response for the URL, or null when none answers it. */
	public HttpResponse intercept(String url)
	{
		// Intercepts are asked in registration order, and the first non-null response wins.
		for (UrlIntercept i : _intercepts)
		{
			HttpResponse response = i.intercept(url);
			if (response != null) return response;
		}
		return null;
	}

	/** Transactions the list blocks are passed on but not reported; null blocks none. */
	public void setBlockList(GlobalBlockList list)
	{
		_block_list = list;
	}

	public boolean isBlocked(String host, String url)
	{
		// Reading the field once into a local stops a concurrent setBlockList from turning it null
		// between the check and the call.
		GlobalBlockList list = _block_list;
		return list != null && list.isBlocked(host, url);
	}

	public NetworkContext getNetworkContext()
	{
		return _context;
	}

	public void addConnectionListener(ConnectionListener listener)
	{
		_connection_listeners.addIfAbsent(listener);
	}

	public void removeConnectionListener(ConnectionListener listener)
	{
		_connection_listeners.remove(listener);
	}

	/** Hears the transactions of every server connection. */
	public void addTransactionListener(TransactionListener listener)
	{
		_transaction_listeners.addIfAbsent(listener);
	}

	public void removeTransactionListener(TransactionListener listener)
	{
		_transaction_listeners.remove(listener);
	}

	public List<TransactionListener> getTransactionListeners()
	{
		// This is the live copy-on-write list: iterating it sees a snapshot, and changes made
		// through it change the registered listeners.
		return _transaction_listeners;
	}

	public void fireConnectionInitiated(ChannelConnectionHandler connection)
	{
		// Iteration runs over a snapshot, so a listener may remove itself during the event without
		// a ConcurrentModificationException.
		for (ConnectionListener l : _connection_listeners) l.connectionInitiated(connection);
	}

	public void fireConnectionOpened(ChannelConnectionHandler connection)
	{
		for (ConnectionListener l : _connection_listeners) l.connectionOpened(connection);
	}

	public void fireConnectionClosed(ChannelConnectionHandler connection, Error error)
	{
		for (ConnectionListener l : _connection_listeners) l.connectionClosed(connection, error);
	}

	private final NetworkContext _context;
	private final CopyOnWriteArrayList<ConnectionListener> _connection_listeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final CopyOnWriteArrayList<TransactionListener> _transaction_listeners = new CopyOnWriteArrayList<TransactionListener>();
	private final CopyOnWriteArrayList<UrlIntercept> _intercepts = new CopyOnWriteArrayList<UrlIntercept>();
	private volatile GlobalBlockList _block_list;
	private ServerSocket _http;
	private ServerSocket _https;
	private ExecutorService _pool;
}
