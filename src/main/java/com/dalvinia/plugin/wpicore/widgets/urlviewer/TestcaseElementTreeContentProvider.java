/*
 * Feeds a JFace tree viewer with the children of testcase model objects: collections, arrays,
 * composites, web pages and HTTP transactions. It takes each UILockableObject's modification lock
 * while reading. It records, per parent, the children last handed to the viewer, so model
 * add/remove notifications can become incremental tree add, insert or remove calls in scheduled
 * ViewerUpdate jobs, or be skipped when the tree already matches. It can also hide a page's single
 * childless transaction and show intercepted transactions. It can show in-flight pending
 * transactions of the current TestcaseFactory as extra top-level elements, batched with a delay
 * and reset when the input changes or the testcase completes.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.TestcaseFactory;
import com.webperfcenter.trainer.model.TestcaseFactoryListener;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.jface.viewers.TreeContentChangeListener;
import com.dalvinia.jface.viewers.TreeContentChangeProvider;
import com.dalvinia.jface.viewers.TypedContentProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Utils;
import com.dalvinia.util.threads.UILockableObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Serves three roles at once: tree content provider, typed provider whose handled classes are in
 * TYPES, and source of node-added events for TreeContentChangeListener instances.
 */
public class TestcaseElementTreeContentProvider extends BaseTestcaseElementContentProvider
	implements ITreeContentProvider, TypedContentProvider, TreeContentChangeProvider {

	/**
	 * Records the result in _cached_ui_elements so later model events can be compared against what
	 * the viewer was actually given; a null result erases the parent's record.
	 */
	public Object[] getChildren(Object parent) {
		Object[] results = getChildrenImpl(parent, true);
		rememberChildrenInUi(parent, results);
		return results;
	}

	/**
	 * With trylock true, the modification lock is taken once and the method recurses with false so
	 * the lock is not taken again. Collections and arrays are returned as fresh arrays, so the
	 * viewer never holds the live container. Null means the parent shows no children.
	 */
	private Object[] getChildrenImpl(Object parent, boolean trylock) {
		if (trylock && (parent instanceof UILockableObject)) {
			Object lock = ((UILockableObject) parent).getModificationLock();
			if (lock != null) {
				synchronized (lock) {
					return getChildrenImpl(parent, false);
				}
			}
		}
		if (parent instanceof Collection)
			return ((Collection<?>) parent).toArray();
		else if (parent instanceof Object[])
			return ((Object[]) parent).clone();
		else if (parent instanceof iComposite) {
			iComposite comp = (iComposite) parent;
			Object[] children = new Object[comp.getCompositeSize()];
			for (int idx = children.length - 1; idx >= 0; idx--)
				children[idx] = unwrap(comp.childAt(idx));
			// Example: a page holding one transaction that has no children of its own returns
			// null, so the page shows as a leaf; the WebPage case in hasChildren applies the same
			// rule through willHideLonelyTransaction.
			if (_hide_lonely_transactions && (parent instanceof WebPage) && (children.length == 1) && !hasChildren(children[0]))
				return null; //hide the page's children if it's only a single transaction element
			return children;
		} else if (_show_can_transactions && (parent instanceof HttpTransaction)) {
			List<HttpTransaction> txns = ((HttpTransaction) parent).getInterceptedTransactions();
			if (null != txns)
				return txns.toArray();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		return hasChildren(element, true);
	}

	/**
	 * CompositeWrapper chains are unwrapped first so the lock and the type checks below apply to
	 * the wrapped object; the type checks run in order and the first match decides.
	 */
	private boolean hasChildren(Object element, boolean trylock) {
		while (element instanceof CompositeWrapper)
			element = ((CompositeWrapper) element).getWrappedObject();
		if (trylock && (element instanceof UILockableObject)) {
			Object lock = ((UILockableObject) element).getModificationLock();
			if (lock != null) {
				synchronized (lock) {
					return hasChildren(element, false);
				}
			}
		}
		if (element instanceof HttpTransaction)
			return _show_can_transactions && (null != ((HttpTransaction) element).getInterceptedTransactions());
		else if (element instanceof Collection)
			return !((Collection<?>) element).isEmpty();
		else if (element instanceof Object[])
			return ((Object[]) element).length > 0;
		else if (element instanceof WebPage) {
			// Pages are judged from their transaction list to match getChildrenImpl's
			// lonely-transaction rule: 0 transactions gives false, 1 gives true only if that
			// transaction is not hidden, and 2 or more give true.
			List<HttpTransaction> txns = ((WebPage) element).getTransactions();
			switch (txns.size()) {
				case 0 :
					return false;
				case 1 :
					return !willHideLonelyTransaction(txns.get(0));
				default :
					return true;
			}
		} else if (element instanceof iComposite)
			return ((iComposite) element).getCompositeSize() > 0;
		else
			return false;
	}

	/**
	 * Pending transaction elements are appended after the model's own top-level children; when the
	 * input has no children at all, the pending ones are not shown either.
	 */
	public Object[] getElements(Object inputElement) {
		Object[] children = getChildren(inputElement);
		if ((null != children) && !_pending_transactions.isEmpty())
			return ArrayUtils.join(children, _pending_transactions.values().toArray());
		return children;
	}

	/**
	 * An existing set is cleared and refilled rather than replaced, and the LinkedHashSet keeps
	 * the viewer's order; the weak-keyed map lets parents that are no longer referenced elsewhere
	 * be collected.
	 */
	private void rememberChildrenInUi(Object parent, Object[] children) {
		synchronized (_cached_ui_elements) {
			if (children == null) {
				_cached_ui_elements.remove(parent);
				return;
			}
			Set<Object> elements = _cached_ui_elements.get(parent);
			if (elements == null) {
				elements = new LinkedHashSet<Object>(Arrays.asList(children));
				_cached_ui_elements.put(parent, elements);
			} else {
				elements.clear();
				Collections.addAll(elements, children);
			}
		}
	}

	/**
	 * NO_REFRESH_RECORD means the viewer never fetched this parent's children;
	 * READY_FOR_INCREMENTAL_UPDATE means the change is not yet in the cached set; UI_UP_TO_DATE
	 * means the set already matches; UI_PARTIALLY_UPDATED means children of one event disagree.
	 */
	enum IncrementalUiUpdateResult { NO_REFRESH_RECORD, READY_FOR_INCREMENTAL_UPDATE, UI_UP_TO_DATE, UI_PARTIALLY_UPDATED };

	/**
	 * Collects the distinct per-child results: an empty array gives UI_UP_TO_DATE, a single
	 * distinct result is returned as is, and mixed results collapse to UI_PARTIALLY_UPDATED.
	 * Example: child A unknown and child B already cached gives {READY_FOR_INCREMENTAL_UPDATE,
	 * UI_UP_TO_DATE}, so UI_PARTIALLY_UPDATED.
	 */
	IncrementalUiUpdateResult queryElementEventNeedsUiUpdate(Object parent, Object[] children, boolean will_contain, boolean doit) {
		EnumSet<IncrementalUiUpdateResult> results = EnumSet.noneOf(IncrementalUiUpdateResult.class);
		for (Object child: children)
			results.add(queryElementEventNeedsUiUpdate(parent, child, will_contain, doit));
		switch (results.size()) {
			case ( 0 ) :
				return IncrementalUiUpdateResult.UI_UP_TO_DATE;
			case ( 1 ) :
				return CollectionUtils.first(results);
		}
		return IncrementalUiUpdateResult.UI_PARTIALLY_UPDATED;
	}

	/**
	 * With doit false this only asks whether the child's cached membership differs from
	 * will_contain. With doit true it applies the change to the cached set and reports whether the
	 * set changed. Example: adding a child that is already cached makes add return false, giving
	 * UI_UP_TO_DATE.
	 */
	IncrementalUiUpdateResult queryElementEventNeedsUiUpdate(Object parent, Object child, boolean will_contain, boolean doit) {
		synchronized (_cached_ui_elements) {
			Set<Object> knownchildren = _cached_ui_elements.get(parent);
			if (knownchildren == null)
				return IncrementalUiUpdateResult.NO_REFRESH_RECORD;
			boolean can_incremental;
			if (!doit)
				can_incremental = (knownchildren.contains(child) != will_contain);
			else if (will_contain)
				can_incremental = knownchildren.add(child);
			else
				can_incremental = knownchildren.remove(child);
			return can_incremental ? IncrementalUiUpdateResult.READY_FOR_INCREMENTAL_UPDATE : IncrementalUiUpdateResult.UI_UP_TO_DATE;
		}
	}

	/**
	 * Searches depth first from the viewer input, so its cost grows with the whole tree rather
	 * than with the element's depth.
	 */
	public Object getParent(Object element) {
		//process the entire tree
		//although this is slightly inefficient, it is correct
		return getParent(getInput(), element, true);
	}

	/**
	 * At each level the container is first tested for direct membership, then each child is
	 * searched recursively, taking that child's lock if it is lockable. Collections and arrays
	 * test membership through their own lookup, while composite children are compared by identity
	 * after unwrapping. The first match wins, and null means the element was not found.
	 */
	private static Object getParent(Object head, Object element, boolean trylock) {
		if (trylock && (head instanceof UILockableObject)) {
			Object lock = ((UILockableObject) head).getModificationLock();
			if (lock != null) {
				synchronized (lock) {
					return getParent(head, element, false);
				}
			}
		}
		if (head instanceof Collection<?>) {
			Collection<?> col = (Collection<?>) head;
			if (col.contains(element))
				return head;
			for (Object child: col) {
				Object found = getParent(child, element, true);
				if (found != null)
					return found;
			}
		} else if (head instanceof Object[]) {
			Object[] arr = (Object[]) head;
			if (ArrayUtils.indexOf(arr, element) >= 0)
				return head;
			for (Object child: arr) {
				Object found = getParent(child, element, true);
				if (found != null)
					return found;
			}
		} else if (head instanceof iComposite) {
			iComposite iComp = (iComposite) head;
			if (element instanceof iComposite) {
				if (iComp.indexOf((iComposite) element) >= 0)
					return head;
			}
			for (Enumeration<? extends iComposite> children = iComp.getChildren(); children.hasMoreElements();) {
				Object child = unwrap(children.nextElement());
				if (child == element)
					return head;
				Object found = getParent(child, element, true);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Delegates to hasChildren, so a transaction counts as hidden only while hiding is enabled and
	 * the transaction shows no intercepted children.
	 */
	private boolean willHideLonelyTransaction(HttpTransaction txn) {
		//returns true if lonely transactions are being hidden and the passed transaction has no children to show
		return _hide_lonely_transactions && !hasChildren(txn);
	}

	/**
	 * When a page goes from one hidden transaction to two, the first transaction was never in the
	 * tree, so both must be added together. This returns the page's full transaction list in that
	 * case and null otherwise. The page must hold exactly two transactions after the addition; the
	 * new one's index comes from the hint or from a lookup.
	 */
	private Object[] getOverrideAddAndRevealAllChildren(iComposite parent, Object newtxn, Integer index_hint) {
		if (!_hide_lonely_transactions)
			return null; //optimize out the parent check
		if (!(parent instanceof WebPage))
			return null;
		WebPage page = (WebPage) parent;
		synchronized (page.getModificationLock()) {
			List<HttpTransaction> txns = page.getTransactions();
			if (txns.size() != 2)
				return null; //this case will never be hit if we need to override
			int index;
			if (index_hint != null)
				index = index_hint.intValue();
			else
				index = txns.indexOf(newtxn);
			if (!Utils.checkBoundries(0, index, 1)) {
				Debug.log.out("TestcaseElementTreeContentProvider - received notification of new transaction that does not exist");
				return null;
			}
			// With two transactions, 1 - index selects the one that is not new. Example: new
			// transaction at index 1 gives the existing one at index 0.
			HttpTransaction existing_txn = txns.get(1 - index);
			if (willHideLonelyTransaction(existing_txn))
				return txns.toArray(); //if the previous single transaction is hidden, all new children will be hidden
		}
		return null;
	}

	/**
	 * With no viewer nothing happens; a null parent or a non-tree viewer gets a full refresh job
	 * instead. The doit=false query here runs before scheduling, only to skip the job when the
	 * tree is already current. The cached set is changed with doit=true inside the scheduled
	 * update, right where the tree itself is changed.
	 */
	protected boolean introduceElement(final iComposite parent, iComposite element, final Integer index_hint) {
		final ViewerAssociation curviewer = getCurrentAssociation();
		if (null == curviewer)
			return false;
		if ((parent == null) || !(curviewer._viewer instanceof AbstractTreeViewer)) {
			new ViewerUpdate(curviewer).schedule(); //refresh worker for special cases
			return false;
		}
		//optimize out incremental updates for non-visible elements
		final Object child = unwrap(element);
		final Object[] add_all_children = getOverrideAddAndRevealAllChildren(parent, child, index_hint);
		IncrementalUiUpdateResult needupdate;
		if (add_all_children != null) //fake a query event update to check for all potential transactions
			needupdate = queryElementEventNeedsUiUpdate(parent, add_all_children, true, false);
		else
			needupdate = queryElementEventNeedsUiUpdate(parent, child, true, false);
		if (needupdate == IncrementalUiUpdateResult.UI_UP_TO_DATE)
			return false;
		new ViewerUpdate(curviewer) {
			public void update(Viewer viewer) {
				AbstractTreeViewer treeviewer = (AbstractTreeViewer) viewer;
				if (add_all_children != null) { //we need a special update
					// UI_PARTIALLY_UPDATED refreshes the parent and then falls through to the
					// break of UI_UP_TO_DATE; READY_FOR_INCREMENTAL_UPDATE and NO_REFRESH_RECORD
					// both add every transaction of the page.
					switch (queryElementEventNeedsUiUpdate(parent, add_all_children, true, true)) {
						case UI_PARTIALLY_UPDATED :
							//it's ambiguous which children really need to be added, so just update the parent						
							treeviewer.refresh(parent);
						case UI_UP_TO_DATE :
							break;
						default :
							//we know that the child needs to be added, but there may be more children with it. . . .
							treeviewer.add(parent, add_all_children);
							break;
					}
				} else {
					// The index hint lets the child be inserted at its model position; without a
					// hint the viewer places it through add.
					if (queryElementEventNeedsUiUpdate(parent, child, true, true) != IncrementalUiUpdateResult.UI_UP_TO_DATE) {
						if (index_hint != null)
							treeviewer.insert(parent, child, index_hint.intValue());
						else
							treeviewer.add(parent, child);
					}
				}
				// When the added child is the page's page transaction, the page's "Title" property
				// is updated as well, with the page lock held only to read that transaction.
				if (parent instanceof WebPage) {
					WebPage page = (WebPage) parent;
					boolean need_title_update;
					synchronized (page.getModificationLock()) {
						need_title_update = page.getPageTransaction() == child;
					}
					if (need_title_update)
						treeviewer.update(parent, new String[] { "Title" });
				}
				//inform the tree content listeners of the update
				for (TreeContentChangeListener listener: _listeners)
					listener.treeNodeAdded(treeviewer, TestcaseElementTreeContentProvider.this, parent, child);
			}
		}.schedule();
		return false;
	}

	/**
	 * Unlike introduceElement, this updates the cached set immediately (doit=true) and only
	 * batches the tree removal. Example: a page holds A and B and B is removed; if A is now alone
	 * and childless, both B and A are queued for removal so the page becomes a leaf.
	 */
	protected boolean discardElement(final iComposite parent, iComposite element, Integer index) {
		final ViewerAssociation viewer = getCurrentAssociation();
		if (null == viewer)
			return false;
		if (!(viewer._viewer instanceof AbstractTreeViewer)) {
			new ViewerUpdate(viewer).schedule(); //refresh worker for special case
			return false;
		}
		//optimize out invisible updates
		Object child = unwrap(element);
		Object extra_removal = null;
		if (_hide_lonely_transactions && (parent instanceof WebPage)) {
			WebPage page = (WebPage) parent;
			synchronized (page.getModificationLock()) {
				List<HttpTransaction> txns = page.getTransactions();
				//if a single transaction remains and it will be hidden, remove it from the tree as well
				if (txns.size() == 1) {
					HttpTransaction lasttxn = txns.get(0);
					if (willHideLonelyTransaction(lasttxn))
						extra_removal = lasttxn;
				}
			}
		}
		// A child missing from the cached set also drops any extra removal collected above.
		if (queryElementEventNeedsUiUpdate(parent, child, false, true) == IncrementalUiUpdateResult.UI_UP_TO_DATE)
			return false; //don't bother collecting elements that don't need to be refreshed
		// While a batch is scheduled but not yet run, further removals join it; only the call that
		// creates the batch schedules it.
		synchronized (_update_scheduling_lock) {
			boolean schedule_new = (_removal_updater == null);
			if (schedule_new)
				_removal_updater = new BulkRemovalUpdater(viewer);
			_removal_updater.scheduleRemoval(parent, child);
			if (extra_removal != null)
				_removal_updater.scheduleRemoval(parent, extra_removal);
			if (schedule_new)
				_removal_updater.schedule();
		}
		return false;
	}

	/**
	 * Turning pending display off here runs resetPendingTransactionHandler, which detaches the
	 * factory listeners and removes any pending elements.
	 */
	public void dispose() {
		super.dispose();
		setShowPendingTransactions(false);
	}

	/**
	 * Cached child sets describe the old input, so they are dropped, and pending-transaction
	 * tracking is re-evaluated against the new input.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		super.inputChanged(viewer, oldInput, newInput);
		resetPendingTransactionHandler();
		_cached_ui_elements.clear();
	}

	public ClassSet<?> getElementTypes() {
		return TYPES;
	}

	public void addTreeElementListener(TreeContentChangeListener listener) {
		Assert.isNotNull(listener);
		_listeners = ArrayUtils.addTo(_listeners, listener);
	}

	public void removeTreeElementListener(TreeContentChangeListener listener) {
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}

	/**
	 * Changes take effect on the next content query; nothing here refreshes the viewer.
	 */
	public void setHideLonelyTransactions(boolean hide) {
		_hide_lonely_transactions = hide;
	}

	public boolean getHidingLonelyTransactions() {
		return _hide_lonely_transactions;
	}

	public void setShowCanTransactions(boolean showcan) {
		_show_can_transactions = showcan;
	}

	public boolean getShowingCanTransactions() {
		return _show_can_transactions;
	}

	/**
	 * Re-running the reset attaches or detaches the factory listeners right away instead of
	 * waiting for an input change.
	 */
	public void setShowPendingTransactions(boolean showpending) {
		_show_pending_transactions = showpending;
		resetPendingTransactionHandler();
	}

	public boolean getShowPendingTransactions() {
		return _show_pending_transactions;
	}

	/**
	 * Detaches from the previous factory and disposes any remaining pending elements, removing
	 * them from a tree viewer. It then picks a factory through selectNewFactory and, when one
	 * qualifies, attaches a fresh transaction listener and the completion listener.
	 */
	void resetPendingTransactionHandler() {
		if (_attached_factory != null) {
			if (_current_transaction_listener != null)
				_attached_factory.removeTransactionListener(_current_transaction_listener);
			_attached_factory.removeFactoryListener(_testcase_completion_listener);
		}
		_attached_factory = null;
		_current_transaction_listener = null;
		//clear out stale pending transaction elements from the UI
		if (!_pending_transactions.isEmpty()) {
			PendingTransactionElement[] remnants;
			// The remnants are copied and cleared under the map's lock, but disposed outside it; a
			// RuntimeException during disposal or removal is logged so the reset can continue.
			synchronized (_pending_transactions) {
				int remain = _pending_transactions.size();
				Debug.log.out("TestcaseElementTreeContentProvider.resetPendingTransactionHandler - reset with "+remain+" in the transaction map");
				remnants = _pending_transactions.values().toArray(new PendingTransactionElement[remain]);
				_pending_transactions.clear();
			}
			try {
				for (PendingTransactionElement pte : remnants)
					pte.dispose();
				ViewerAssociation va = getCurrentAssociation();
				if ((null != va) && (va._viewer instanceof AbstractTreeViewer))
					((AbstractTreeViewer) va._viewer).remove(remnants); //simple refresh, no batched UIs
			} catch (RuntimeException re) {
				Debug.log.out("TestcaseElementTreeContentProvider.resetPendingTransactionHandler - error clearing pending transaction remnants", re);
			}
		}
		// While no factory is attached, the pending map stays empty, so getElements adds nothing.
		_pending_transactions = Collections.emptyMap();
		//get out if we're not connected to web page components
		_attached_factory = selectNewFactory();
		if (_attached_factory == null)
			return;
		_pending_transactions = Collections.synchronizedMap(new LinkedHashMap<HttpTransaction, PendingTransactionElement>());
		// Starts on server-side connection handlers become pending elements, while failures and
		// completed responses remove them. All events between two UI updates share one
		// PendingTransactionUpdater, guarded by _update_scheduling_lock.
		_current_transaction_listener = new TransactionListener() {
			PendingTransactionUpdater _active_updater;

			public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
			}
			public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.webperfcenter.util.Error error) {
				if (DEBUG_PENDING_TRANSACTIONS)
					Debug.log.out("TestcaseElementTreeContentProvider.transactionFailure: "+txn.getRequest().getFullURL(txn.isSecure()));
				removePendingTransaction(txn);
			}
			public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
			}
			public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
				if (DEBUG_PENDING_TRANSACTIONS)
					Debug.log.out("TestcaseElementTreeContentProvider.responseCompleted: "+txn.getRequest().getFullURL(txn.isSecure()));
				removePendingTransaction(txn);
			}
			public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
				if (!(handler instanceof ServerConnectionHandler))
					return;
				if (DEBUG_PENDING_TRANSACTIONS)
					Debug.log.out("TestcaseElementTreeContentProvider.requestStarted: "+txn.getRequest().getFullURL(txn.isSecure()));
				ViewerAssociation association = getCurrentAssociation();
				if (association == null)
					return;
				synchronized (_update_scheduling_lock) {
					boolean schedulenew = (_active_updater == null);
					if (schedulenew)
						_active_updater = new PendingTransactionUpdater(association);
					_active_updater.add(txn, (ServerConnectionHandler) handler);
					if (schedulenew)
						_active_updater.schedule();
				}
			}
			public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
			}

			private void removePendingTransaction(HttpTransaction txn) {
				ViewerAssociation association = getCurrentAssociation();
				if (association == null)
					return;
				synchronized (_update_scheduling_lock) {
					boolean schedulenew = (_active_updater == null);
					if (schedulenew)
						_active_updater = new PendingTransactionUpdater(association);
					_active_updater.remove(txn);
					if (schedulenew)
						_active_updater.schedule();
				}
			}

			class PendingTransactionUpdater extends ViewerUpdate {
				public PendingTransactionUpdater(ViewerAssociation va) {
					super(va);
				}

				/**
				 * Clearing _active_updater first makes the next event schedule a new batch;
				 * additions are merged into _pending_transactions under the same lock before
				 * super.run applies the tree changes.
				 */
				public void run() {
					synchronized (_update_scheduling_lock) {
						_active_updater = null;
						//sync the pending transactions at the last possible second before the UI update
						synchronizePendingTransactions();
					}
					//perform the remaining tasks
					super.run();
				}

				/**
				 * The delay lets events arriving within PENDING_TRANSACTION_UPDATE_DELAY of each
				 * other share one UI update.
				 */
				public void schedule() {
					AsyncUpdater.delayedExecIfNotDisposed(getExpectedAssociation()._control, PENDING_TRANSACTION_UPDATE_DELAY, this);
				}

				/**
				 * A transaction already in _pending_transactions has its new element disposed and
				 * dropped from _additions, so the tree never gets two elements for one
				 * transaction.
				 */
				private synchronized void synchronizePendingTransactions() {
					for (Iterator<Map.Entry<HttpTransaction, PendingTransactionElement>> it = _additions.entrySet().iterator(); it.hasNext();) {
						Map.Entry<HttpTransaction, PendingTransactionElement> me = it.next();
						HttpTransaction txn = me.getKey();
						PendingTransactionElement pte = me.getValue();
						synchronized (_pending_transactions) {
							if (_pending_transactions.containsKey(txn)) {
								Debug.log.out("TestcaseElementTreeContentProvider - duplicate pending transaction for single TXN : "+txn.getRequest().getFullURL(txn.isSecure()));
								pte.dispose();
								it.remove();
							} else {
								_pending_transactions.put(txn, pte);
							}
						}
					}
				}

				/**
				 * Non-tree viewers get a full refresh; otherwise additions go under the input as
				 * top-level elements and removals are removed.
				 */
				public synchronized void update(Viewer viewer) {
					if (!(viewer instanceof AbstractTreeViewer)) {
						viewer.refresh();
						return;
					}
					AbstractTreeViewer atv = (AbstractTreeViewer) viewer;
					if (!_additions.isEmpty())
						atv.add(getInput(), _additions.values().toArray());
					if (!_removals.isEmpty())
						atv.remove(_removals.toArray());
				}

				/**
				 * A transaction already queued in this batch or already pending is ignored, apart
				 * from the optional debug log.
				 */
				public synchronized void add(HttpTransaction txn, ServerConnectionHandler handler) {
					if (_additions.containsKey(txn) || _pending_transactions.containsKey(txn)) {
						if (DEBUG_PENDING_TRANSACTIONS)
							Debug.log.out("TestcaseElementTreeContentProvider - received duplicate add request? : "+txn.getRequest().getFullURL(txn.isSecure()));
					} else {
						_additions.put(txn, new PendingTransactionElement(txn, handler));
					}
				}
				/**
				 * If the addition was still queued, dropping it is enough because it never reached
				 * the UI. Otherwise the element is taken out of _pending_transactions now, while
				 * its tree removal waits for the batch.
				 */
				public synchronized void remove(HttpTransaction txn) {
					PendingTransactionElement pte = _additions.remove(txn);
					if (pte != null) {
						//the transaction finished before its addition reached the UI
						pte.dispose();
						return;
					}
					pte = _pending_transactions.remove(txn);
					if (pte == null) {
						//we may not have a "started request" element, even if there's a valid transaction
						Debug.log.out("TestcaseElementTreeContentProvider - processing removal before request started? : "+txn.getRequest().getFullURL(txn.isSecure()));
						return;
					}
					pte.dispose();
					_removals.add(pte);
				}

				private final Collection<PendingTransactionElement> _removals = new ArrayList<PendingTransactionElement>();
				private final Map<HttpTransaction, PendingTransactionElement> _additions = new LinkedHashMap<HttpTransaction, PendingTransactionElement>();
			}
		};
		_attached_factory.addTransactionListener(_current_transaction_listener);
		_attached_factory.addFactoryListener(_testcase_completion_listener);
	}

	/**
	 * A factory is returned only when pending display is on, the application's current process is
	 * a TestcaseFactory with a current testcase, and that testcase is one of the input's top-level
	 * children.
	 */
	private TestcaseFactory selectNewFactory() {
		if (!_show_pending_transactions)
			return null;
		Object proc = AppStateMonitor.getInstance().getState().getProcess();
		if (!(proc instanceof TestcaseFactory))
			return null;
		TestcaseFactory factory = (TestcaseFactory) proc;
		HTTPTestCase testcase = factory.getCurrentTestcase();
		if (testcase == null)
			return null;
		Object[] objs = getChildrenImpl(getInput(), true);
		if (objs == null)
			return null; //nothing to show, nothing to filter
		if (ArrayUtils.indexOf(objs, testcase) >= 0)
			return factory;
		return null;
	}

	///MEMBER VARIABLES
	/**
	 * Listeners to inform of content changes
	 */
	TreeContentChangeListener[] _listeners = new TreeContentChangeListener[0];
	/**
	 * Guards _removal_updater and the listener's _active_updater, so event threads and running
	 * updates agree on whether a batch is scheduled.
	 */
	final Object _update_scheduling_lock = new Object();
	/**
	 * Non-null from when a removal batch is created until its update starts.
	 */
	BulkRemovalUpdater _removal_updater;
	private boolean _show_can_transactions = false;
	private boolean _hide_lonely_transactions = false;
	private boolean _show_pending_transactions = false;
	private TestcaseFactory _attached_factory = null;
	private TransactionListener _current_transaction_listener = null;
	/**
	 * Maps each in-flight transaction to the element shown for it; the map is replaced on every
	 * reset.
	 */
	Map<HttpTransaction, PendingTransactionElement> _pending_transactions = Collections.emptyMap();
	/**
	 * Per parent, the children the viewer last received, in order; this is the record behind
	 * queryElementEventNeedsUiUpdate.
	 */
	private final Map<Object, Set<Object>> _cached_ui_elements = Collections.synchronizedMap(new WeakHashMap<Object, Set<Object>>());
	private final TestcaseFactoryListener _testcase_completion_listener = new TestcaseCompletionListener();

	/**
	 * On completion it unregisters itself from the factory and runs the reset on the control's UI
	 * thread, unless there is no viewer or the control is disposed.
	 */
	private class TestcaseCompletionListener implements TestcaseFactoryListener, Runnable {
		public void testcaseStarted(TestcaseFactory factory, HTTPTestCase testcase) {
		}

		public void testcaseCompleted(TestcaseFactory factory, HTTPTestCase testcase) {
			factory.removeFactoryListener(this);
			ViewerAssociation va = getCurrentAssociation();
			if (va == null)
				return;
			AsyncUpdater.asyncIfNotDisposed(va._control, this);
		}

		public void run() {
			resetPendingTransactionHandler();
		}
	};

	/**
	 * Collects children to remove, plus pages whose "Title" needs updating after one of their
	 * children is removed.
	 */
	private class BulkRemovalUpdater extends ViewerUpdate {
		public BulkRemovalUpdater(ViewerAssociation viewer) {
			super(viewer);
		}

		/**
		 * Removing the child from _to_update keeps an element that is removed in this batch from
		 * also being updated.
		 */
		public void scheduleRemoval(Object parent, Object child) {
			_to_remove.add(child);
			_to_update.remove(child);
			if (parent instanceof WebPage)
				_to_update.add(parent);
		}

		/**
		 * Clearing _removal_updater first means removals arriving from here on start a new batch.
		 */
		public void update(Viewer viewer) {
			synchronized (_update_scheduling_lock) {
				//restart the scheduler if necessary
				_removal_updater = null;
			}
			AbstractTreeViewer treeviewer = (AbstractTreeViewer) viewer;
			treeviewer.remove(_to_remove.toArray());
			if (!_to_update.isEmpty())
				treeviewer.update(_to_update.toArray(), new String[] { "Title" });
		}

		private final Set<Object> _to_remove = new HashSet<Object>();
		private final Set<Object> _to_update = new HashSet<Object>();
	}

	/**
	 * Classes this provider handles, reported through getElementTypes.
	 */
	private static final ClassSet<Object> TYPES = new ClassSet<Object>();
	static {
		TYPES.add(Collection.class);
		TYPES.add(Object[].class);
		TYPES.add(iComposite.class);
		TYPES.add(HttpTransaction.class);
	}
	/**
	 * Delay before a pending-transaction batch reaches the UI, so closely spaced request events
	 * are merged.
	 */
	static final Duration PENDING_TRANSACTION_UPDATE_DELAY = new Duration(75L, Duration.Unit.MILLISECONDS);
	/**
	 * When set, every pending-transaction event is logged with its full URL.
	 */
	public static boolean DEBUG_PENDING_TRANSACTIONS = false;
}
