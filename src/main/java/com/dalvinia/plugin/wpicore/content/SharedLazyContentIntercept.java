/*
 * Fans one target LazyContentIntercept out to several interceptors. The first createCallback gets
 * the target's callback, handing it the shared _interceptors, and each call counts a watcher and
 * registers its interceptor. finish lets exactly one answer through to the target, and _watching
 * holds not-found back until every watcher has reported. State is guarded by this object's
 * monitor, while calls to the target run outside it.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Lets several intercepts watch for the same content on behalf of one LazyContentIntercept: the
 * first to find it answers and cancels the others; "not found" is passed on only when every
 * watcher has given up. dispose cancels all of them (when an answer came at once).
 */
class SharedLazyContentIntercept implements LazyContentIntercept
{
	SharedLazyContentIntercept(LazyContentIntercept target)
	{
		_target = target;
	}

	@Override
	public LazyContentInterceptCallback createCallback(final LazyContentInterceptor interceptor)
	{
		synchronized (this)
		{
			// After an answer or dispose, no further watcher is accepted.
			if (_done)
			{
				return null;
			}
			if (_callback == null)
			{
				// If the target refuses with null, nothing is stored, so the next caller asks the
				// target again.
				_callback = _target.createCallback(_interceptors);
				if (_callback == null)
				{
					return null;
				}
			}
			_watching++;
		}
		_interceptors.register(interceptor);
		return new LazyContentInterceptCallback()
		{
			public void contentFound(HttpTransaction txn)
			{
				_interceptors.deregister(interceptor);
				if (finish())
				{
					_callback.contentFound(txn);
					// Cancels the remaining watchers only after the answer has been passed on.
					_interceptors.cancel();
				}
			}

			public void contentNotFound()
			{
				_interceptors.deregister(interceptor);
				boolean last;
				synchronized (SharedLazyContentIntercept.this)
				{
					// For example, with three watchers the third give-up brings the count to 0
					// and, if no one has answered, passes not-found on.
					last = --_watching == 0 && !_done;
				}
				if (last && finish())
				{
					_callback.contentNotFound();
				}
			}

			public void dispose()
			{
				synchronized (SharedLazyContentIntercept.this)
				{
					// Acts only once an answer has settled, and only once across all watchers
					// thanks to _disposed.
					if (!_done || _disposed)
					{
						return;
					}
					_disposed = true;
				}
				_callback.dispose();
			}
		};
	}

	/** True for the one caller that settles the answer. */
	private synchronized boolean finish()
	{
		if (_done)
		{
			return false;
		}
		_done = true;
		return true;
	}

	/** Cancels every watcher; no answer is passed on afterwards. */
	void dispose()
	{
		boolean had_callback;
		synchronized (this)
		{
			// The target callback is disposed only if one was made and no answer had gone through
			// yet.
			had_callback = _callback != null && !_done;
			_done = true;
			_disposed = true;
		}
		_interceptors.cancel();
		if (had_callback)
		{
			_callback.dispose();
		}
	}

	private final LazyContentIntercept _target;
	private final SharedLazyContentInterceptor _interceptors = new SharedLazyContentInterceptor();
	private LazyContentInterceptCallback _callback;
	private int _watching;
	private boolean _done;
	private boolean _disposed;
}
