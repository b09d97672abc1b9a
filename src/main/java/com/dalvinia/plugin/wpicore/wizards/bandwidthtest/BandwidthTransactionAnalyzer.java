package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.RecursiveCompositeListener;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseEnumerationListener;
import com.webperfcenter.trainer.model.TestCaseEnumerator;
import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.net.EffectiveSpeedMeasurement;
import com.dalvinia.net.RecordedBandwidthEstimator;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Display;

/** Analyze the recorded test cases to find the sample transaction for the connectivity tests,
    and keep watching them so listeners learn when a better candidate appears.
**/


public class BandwidthTransactionAnalyzer extends RecursiveCompositeListener implements HTTPTestCaseEnumerationListener {
	private HttpTransaction _best_candidate;
	private int _candidate_rules_passed;
	private RecordedBandwidthEstimator _bandwidth_estimator;

	/**
	 * Field initializers run before this body, so the listener array is already non-null when
	 * reset() runs below.
	 */
	public BandwidthTransactionAnalyzer(List<ToggleRule> rules, TransactionFilter mandatory, Display display, Collection<HTTPTestCase> testcases) {
		Assert.isNotNull(rules);
		_rules = rules;
		Assert.isNotNull(mandatory);
		_mandatory_filter = mandatory;
		Assert.isNotNull(display);
		_display = display;
		_testcases = testcases;

		for( HTTPTestCase testcase : testcases )
			attachTo(testcase, false);

		// Runs the first full scan after attaching, so changes made during the scan are still
		// observed and queued.
		reset();
	}

	public void dispose() {
		// Emptying the listeners first means any reset or consideration still queued on the
		// display thread after dispose notifies no one.
		synchronized( this ) {
			_listeners = NO_LISTENERS;
		}

		for( HTTPTestCase testcase : _testcases )
			detachFrom(testcase, false);
	}

	@Override
	protected boolean introduceElement(iComposite parent, iComposite element, Integer index_hint) {
		// Wrappers are peeled off so that a transaction wrapped in the tree is still recognized.
		final Object unwrapped = unwrap(element);
		if( unwrapped instanceof HttpTransaction ) {
			final HttpTransaction txn = (HttpTransaction)unwrapped;
			// Evaluation is queued on the display thread, not done inside the model callback.
			_display.asyncExec(new Runnable() {
				public void run() {
					considerCandidate(txn);
				}
			});
		}

		return true;	// always true since this is just watching.
	}

	@Override
	protected boolean discardElement(iComposite parent, iComposite element, Integer index) {
		final Object unwrapped = unwrap(element);

		if( unwrapped instanceof HttpTransaction ) {
			// Identity comparison: only removing the current best candidate matters, since no
			// runner-up is kept.
			if( getBestCandidate() == unwrapped ) {
				_display.asyncExec(new Runnable() {
					public void run() {
						// The best candidate can only be recomputed by rescanning every test case
						// from scratch.
						reset();
					}
				});
				return false;
			}
		}
		return true;
	}

	static Object unwrap(Object element) {
		// Loops because wrappers may be nested several levels deep.
		while( element instanceof CompositeWrapper )
			element = ((CompositeWrapper)element).getWrappedObject();
		return element;
	}

	public void reset() {
		BandwidthTransactionAnalysisListener[] listeners;
		HttpTransaction candidate;
		synchronized( this ) {
			listeners = _listeners;
			_best_candidate = null;
			// -1 lies below any real count, so the first transaction that passes the mandatory
			// filter always starts a new tier, even with zero rules passed.
			_candidate_rules_passed = -1;
			_bandwidth_estimator = null;

			// Listeners are silenced while rescanning so the intermediate winners found along the
			// way are not announced. The finally block restores them even if the enumeration
			// throws.
			_listeners = NO_LISTENERS;
			try {
				// The enumeration calls transaction(), which re-enters considerCandidate on this
				// thread while the lock is held.
				TestCaseEnumerator.enumerateHTTPTestcase(_testcases, this).enumerate();
			} finally {
				_listeners = listeners;
			}
			candidate = _best_candidate;
		}
		// Listeners hear once, outside the lock, about the final result. That result is null when
		// no transaction passes the mandatory filter.
		for( BandwidthTransactionAnalysisListener listener : listeners )
			listener.candidateDiscovered(candidate);
	}

	public synchronized void addListener(BandwidthTransactionAnalysisListener listener) {
		Assert.isNotNull(listener);
		_listeners = ArrayUtils.addTo(_listeners, listener);
	}
	public synchronized void removeListener(BandwidthTransactionAnalysisListener listener) {
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}

	/** Evaluate whether the given transaction is a suitable sample transaction for the connectivity tests. 
	    Suitability is defined by two primary criteria and one secondary criterion:
	    <ol>
	    	<li> The candidate transaction must satisfy the mandatory filter.
	    	<li> The candidate transaction should satisfy some or all of the other filters.
	    			If multiple transactions satisfy these, than pick the one that passes most.
	    	<li> Among candidates passing the same number of rules, the bandwidth estimator
	    			decides whether the new transaction replaces the current candidate.
	    </ol>
	**/
	void considerCandidate(HttpTransaction txn) {
		BandwidthTransactionAnalysisListener[] listeners;
		synchronized( this ) {
			if( !_mandatory_filter.select(txn) )
				return;
			
			int rulespassed = 0;
			for( ToggleRule rule : _rules ) {
				if( rule._filter.select(txn) )
					rulespassed++;
			}

			// A transaction passing fewer optional rules never replaces the current one, whatever
			// its bandwidth.
			if( rulespassed < _candidate_rules_passed )
				return;

			boolean accept = _best_candidate == null;

			// Reaching a higher tier discards the old estimator, so bandwidth is compared only
			// among transactions passing the same number of rules. Invariant: the estimator is
			// non-null whenever the rule count is 0 or more.
			if( rulespassed > _candidate_rules_passed ) {
				_bandwidth_estimator = new RecordedBandwidthEstimator(EffectiveSpeedMeasurement.INSTANCE);
				accept = true;
			}

			// update is called even when already accepted, so the estimator counts this
			// transaction as its baseline for later comparisons.
			accept |= _bandwidth_estimator.update(txn);
			if( !accept )
				return;

			_candidate_rules_passed = rulespassed;
			_best_candidate = txn;

			// Listeners are notified outside the lock from a snapshot, so they may call back into
			// this object.
			listeners = _listeners;
		}

		for( BandwidthTransactionAnalysisListener listener : listeners )
			listener.candidateDiscovered(txn);
	}
	
	/* (non-Javadoc)
	 * @see com.webperfcenter.trainer.model.HTTPTestCaseEnumerationListener#testCase(com.webperfcenter.trainer.model.HTTPTestCase, int)
	 */
	public void testCase(HTTPTestCase testcase, int number) {
		// ignore, we just need to walk the tree looking for transactions.
	}

	/* (non-Javadoc)
	 * @see com.webperfcenter.trainer.model.HTTPTestCaseEnumerationListener#testCaseCompleted(com.webperfcenter.trainer.model.HTTPTestCase)
	 */
	public void testCaseCompleted(HTTPTestCase testcase) {
		// ignore, we just need to walk the tree looking for transactions.
	}

	/* (non-Javadoc)
	 * @see com.webperfcenter.trainer.model.HTTPTestCaseEnumerationListener#webPage(com.webperfcenter.net.WebPage, int)
	 */
	public void webPage(WebPage page, int number) {
		// ignore, we just need to walk the tree looking for transactions.
	}

	/* (non-Javadoc)
	 * @see com.webperfcenter.trainer.model.HTTPTestCaseEnumerationListener#webPageCompleted(com.webperfcenter.net.WebPage)
	 */
	public void webPageCompleted(WebPage page) {
		// ignore, we just need to walk the tree looking for transactions.
	}

	/* (non-Javadoc)
	 * @see com.webperfcenter.trainer.model.HTTPTestCaseEnumerationListener#transaction(com.dalvinia.net.http.HttpTransaction, int)
	 */
	public void transaction(HttpTransaction txn, int number) {
		// During reset() this runs with the lock held and listeners silenced.
		considerCandidate(txn);
	}

	public synchronized HttpTransaction getBestCandidate() {
		return _best_candidate;
	}

	/** List of listeners.  List is never null, only seldom changes, and changes are protected by synchronized{this}. **/
	private BandwidthTransactionAnalysisListener[] _listeners = NO_LISTENERS;
	private static final BandwidthTransactionAnalysisListener[] NO_LISTENERS = new BandwidthTransactionAnalysisListener[0];

	/** Optional rules; a candidate passing more of them is preferred. **/
	private final List<ToggleRule> _rules;
	/** Display on which model changes are handled asynchronously. **/
	private final Display _display;
	/** Recorded transactions to be analyzed **/
	private final Collection<HTTPTestCase> _testcases;
	/** Filter that every candidate transaction must pass. **/
	private final TransactionFilter _mandatory_filter;
}
