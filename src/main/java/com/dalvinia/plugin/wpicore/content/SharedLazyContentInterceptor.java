/*
 * Groups several LazyContentInterceptor instances behind one interceptor, so that a single cancel
 * reaches every registered one.
 */
package com.dalvinia.plugin.wpicore.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

class SharedLazyContentInterceptor implements LazyContentInterceptor {

	public void cancel() {
		// The synchronized wrapper does not guard iteration, so its own lock is held for the whole
		// loop. Each interceptor is cancelled and then removed, which leaves the collection empty.
		synchronized (_interceptors) {
			for (Iterator<LazyContentInterceptor> it = _interceptors.iterator(); it
					.hasNext();) {
				it.next().cancel();
				it.remove();
			}
		}
	}
	
	public void register(LazyContentInterceptor interceptor) {
		if (interceptor == null) {
			throw new NullPointerException();
		}
		_interceptors.add(interceptor);
	}
	
	public void deregister(LazyContentInterceptor interceptor) {
		_interceptors.remove(interceptor);
	}
	
	/**
	 * Backed by an ArrayList, so the same interceptor can be registered twice and deregister
	 * removes one entry.
	 */
	private final Collection<LazyContentInterceptor> _interceptors = Collections.synchronizedCollection(new ArrayList<LazyContentInterceptor>(5));
}
