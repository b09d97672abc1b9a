/*
 * Holds an ordered array of ContentRequestIntercept delegates and answers findTransaction by
 * asking them in that order and returning the first non-null match. The add, remove and prioritize
 * methods assign a new array to the field while holding the object's lock. findTransaction reads
 * the field under that same lock and then searches outside it.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.ArrayUtils;

public class SharedContentRequestIntercept implements
		ContentRequestIntercept {

	public ContentRequestInterceptMatch findTransaction(UrlParser url,
			LazyContentIntercept cd) {
		ContentRequestIntercept[] intercepts;
		synchronized (this) {
			intercepts = _intercepts;
		}
		// With no delegates nothing can match. With exactly one, the call goes straight through
		// with the caller's cd and no wrapper.
		switch (intercepts.length) {
		case 0:
			return null;
		case 1:
			return intercepts[0].findTransaction(url, cd);
		default:
			// With two or more delegates, a non-null cd is wrapped once in a
			// SharedLazyContentIntercept, and that one wrapper is handed to each delegate in turn.
			SharedLazyContentIntercept shared_intercept = null;
			if (cd != null) {
				shared_intercept = new SharedLazyContentIntercept(cd);
			}
			for (ContentRequestIntercept cri : _intercepts) {
				ContentRequestInterceptMatch match = cri.findTransaction(url,
						shared_intercept);
				if (match != null) {
					if (shared_intercept != null) {
						shared_intercept.dispose();
					}
					return match;
				}
			}
			return null;
		}
	}

	public synchronized void addIntercept(ContentRequestIntercept intercept) {
		if (intercept == null) {
			throw new NullPointerException();
		}
		_intercepts = ArrayUtils.addTo(_intercepts, intercept);
	}

	public synchronized boolean removeIntercept(ContentRequestIntercept intercept) {
		ContentRequestIntercept[] removed = ArrayUtils.removeFrom(_intercepts,
				intercept);
		// The identity comparison reports whether anything was removed, since an absent intercept
		// leaves removeFrom's result equal to the current array.
		boolean changed = removed != _intercepts;
		_intercepts = removed;
		return changed;
	}

	public synchronized void prioritizeIntercept(ContentRequestIntercept intercept) {
		// Puts the given intercept at index 0 so that findTransaction asks it first.
		_intercepts = ArrayUtils.rotateToIndex(_intercepts, intercept, 0);
	}

	public synchronized boolean isEmpty() {
		return _intercepts.length == 0;
	}

	private ContentRequestIntercept[] _intercepts = new ContentRequestIntercept[0];
}
