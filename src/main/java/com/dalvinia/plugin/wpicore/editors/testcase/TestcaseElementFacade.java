/*
 * Supplies the column values, colours and title decorations for a tree viewer that shows a
 * testcase's pages, transactions and URL groups, and keeps cached byte and URL totals for each
 * element. Statistics are built lazily by createStats, which sums leaf transaction metrics up
 * through the child lists and stores one container per element in an identity map. Each container
 * links to its parent, so later additions and removals can be added to or subtracted from every
 * ancestor. Model changes arrive through ModelListener or GroupUpdater and are handled on the UI
 * thread. They mark the affected elements in a LazyUpdater, which refreshes the viewer in one
 * batch after a short delay. When a replay is displayed, values are compared with the correlated
 * element of the base testcase and tinted by the size of the difference.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.RecursiveCompositeListener;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.Debug;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoalFailure;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.jface.SharedColorCache;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.testcase.cookies.CookieType;
import com.dalvinia.plugin.wpicore.editors.testcase.cookies.DisplayableCookie;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.PendingTransactionElement;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroupListener;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.threads.UILockableObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.PlatformUI;

/**
 * This caching & enhanced facade supports an integrated 
 * view with both statistics and testcase object data.
 * In addition to supplying the column information, it also has
 * the job of calculating statistics for testables. Aggregated statistics
 * are cheap to get (1 O(1) call), but statistics for transactions
 * require iterating through all underlying actual transactions.
 *
 */
public final class TestcaseElementFacade {
	
	
	/**
	 * Keyed by identity, so two distinct elements that compare equal still get separate totals; an
	 * element is always stored unwrapped, never as its CompositeWrapper.
	 */
	final Map<Object, ElementStatisticsContainer> _stats_cache = new IdentityHashMap<Object, ElementStatisticsContainer>(200);
	/**
	 * Owns the blended highlight colours; it is cleared on every testcase change and disposed with
	 * the viewer control.
	 */
	final SharedColorCache _color_cache;
	final UrlViewer _viewer;
	final ModelListener _listener = new ModelListener();
	final ReplayErrorDecorationManager _error_decorations = new ReplayErrorDecorationManager();
	private final LoopDecorator _loop_decorations = new LoopDecorator();
	private final TestcaseSelectionContext _visible_testcase;
	/**
	 * Maps elements of the displayed replay back to the base testcase; it is null whenever no
	 * replay is displayed, which turns off every comparison.
	 */
	private TestcaseElementCorrelator _base_correlator;
	/**
	 * Holds 1-based positions of elements within their parent's child list; weak keys let entries
	 * vanish once elements are no longer referenced, and lookups use equals rather than identity.
	 */
	private final Map<Object, Integer> _index_cache = new WeakHashMap<Object, Integer>(200);
	
	/**
	 * Non-null only while a batched refresh is scheduled and has not yet run; getLazyUpdater
	 * relies on this to schedule at most one timer at a time.
	 */
	LazyUpdater _scheduled_update;
	private final GroupUpdater _group_listener = new GroupUpdater();
	/**
	 * Changes arriving within this many milliseconds of the first one are folded into a single
	 * viewer update.
	 */
	private static final int BULK_UPDATE_DELAY_MS = 62;
	/**
	 * Columns refreshed on every batched update, whatever else was marked dirty, because size,
	 * duration, URL and cookie values can all change when stats are added or removed.
	 */
	static final Set<String> STANDARD_UPDATE_PROPERTIES;
	/**
	 * Endpoints for tinting a cell: red for a worse value, green for a better one, reached fully
	 * at a 25% difference.
	 */
	private static final RGB DEGRADE_COLOR = new RGB(200,0,0), IMPROVE_COLOR = new RGB(0,200,0);
	static {
		Set<String> update_props = new HashSet<String>();
		update_props.add(TestcaseElementSizeType.RECEIVE._property_name);
		update_props.add(TestcaseElementSizeType.SEND._property_name);
		update_props.add(TestcaseElementSizeType.TOTAL._property_name);
		update_props.add("Duration");
		update_props.add("URLS");
		update_props.add("Cookies-Received");
		update_props.add("Cookies-Sent");
		STANDARD_UPDATE_PROPERTIES = Collections.unmodifiableSet(update_props);
	}
	
	public static boolean DEBUG_MODEL_UPDATES = false;
	
	/**
	 * Package-private; the caches start filled for the currently selected testcase, and each later
	 * selection change rebuilds them through resetSelectedTestcase.
	 */
	TestcaseElementFacade(TestcaseSelectionContext tcselection, UrlViewer viewer) {
		_visible_testcase = tcselection;
		_viewer = viewer;
		_color_cache = new SharedColorCache(viewer.getControl().getDisplay());
		
		tcselection.addListener(new TestcaseSelectionContext.TestcaseChangeListener() {
			@Override
			public void testcaseSelectionChanged(TestcaseSelectionContext context) {
				resetSelectedTestcase(context);
			}			
		});
		resetSelectedTestcase(tcselection);
		
		// Once the control is disposed, no colour may be handed out, and the model listener is
		// detached by passing null.
		viewer.getControl().addDisposeListener(new DisposeListener() {			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				_color_cache.dispose();
				_listener.setTestcase(null);
			}
		});		
	}
	
	
	/**
	 * Gets the value of the given size type for the element, along with the
	 * matching value from the base testcase when a replay is displayed.
	 */
	public ValueComparison getSize(TestcaseElementSizeType type, TreePath parent, Object child) {
		// Pending elements have no cached container, so their value is read directly and never
		// compared with a base value.
		if(child instanceof PendingTransactionElement)
			return new ValueComparison(type.getValue((PendingTransactionElement)child), null);
		ElementStatisticsContainer container = getStatsContainer(parent, child);
		if(container == null)
			return null;
		long v = type.getValue(container.getStats());
		
		Long comp = null;
		// Only while a replay is shown: the element's path is re-rooted into the base testcase and
		// the same size type is read there; an element missing from the base leaves the comparison
		// value null.
		if(_base_correlator != null) {
			try {
				TreePath comppath = _base_correlator.rerootObject(parent, child);
				ElementStatisticsContainer compcontainer = getStatsContainer(comppath.getParentPath(), comppath.getLastSegment());
				// Skips the comparison when both paths resolve to the same container, so an
				// element is never compared with itself.
				if(compcontainer != null && compcontainer != container)
					comp = type.getValue(compcontainer.getStats());
			} catch (TestcaseElementCorrelator.MissingElementException e) {
			}
		}
		
		return new ValueComparison(v, comp);
	}
	
	/**
	 * Counts the cookies of the given type on the element, with the base testcase's count for
	 * comparison; null means the element type carries no cookies, such as a testcase or a plain
	 * group.
	 */
	public ValueComparison getCookieCount(CookieType type, TreePath parent, Object child) {
		Collection<DisplayableCookie> cookies = getCookies(type, child);
		if(cookies == null)
			return null;
		
		Long comp_size = null;
		if(_base_correlator != null) {
			try {
				TreePath comppath = _base_correlator.rerootObject(parent, child);
				Collection<DisplayableCookie> comp_cookies = getCookies(type, comppath.getLastSegment());
				if(comp_cookies != null)
					comp_size = Long.valueOf(comp_cookies.size());
			} catch (TestcaseElementCorrelator.MissingElementException e) {
			}
		}
		
		return new ValueComparison(cookies.size(), comp_size);		
	}
	
	
	/**
	 * Transactions report their own cookies; pages and match groups merge the cookies of their
	 * transactions. Any other element yields null, which callers treat as having no cookie value.
	 */
	public static Collection<DisplayableCookie> getCookies(CookieType ct, Object element) {
		if(element instanceof HttpTransaction)
			return ct.getCookies((HttpTransaction)element);
		if(element instanceof WebPage)
			return getSummarizedCookies(ct, ((WebPage)element).getTransactions());
		if(element instanceof UrlMatchGroup)
			return getSummarizedCookies(ct, ((UrlMatchGroup)element).getExactMatches());
		return null;
	}
	
	/**
	 * True when the base element's set of cookie names differs from this element's, or when the
	 * base element has no cookie collection at all. It is false without a replay, without cookies
	 * here, or when the element has no counterpart in the base.
	 */
	public boolean hasDifferentCookieNames(CookieType type, TreePath parent, Object child) {
		if(_base_correlator == null)
			return false;
		Collection<DisplayableCookie> cookies = getCookies(type, child);
		if(cookies == null)
			return false;
		try {
			TreePath comppath = _base_correlator.rerootObject(parent, child);
			Collection<DisplayableCookie> comp_cookies = getCookies(type, comppath.getLastSegment());
			if(comp_cookies == null)
				return true;
			return !getCookieNames(comp_cookies).equals(getCookieNames(cookies));
		} catch (TestcaseElementCorrelator.MissingElementException mee) {
			return false;
		}
	}
	
	/**
	 * Only names are compared, so cookies that differ just in value still count as having the same
	 * names.
	 */
	private static Set<String> getCookieNames(Collection<DisplayableCookie> cookies) {
		if(cookies.isEmpty())
			return Collections.emptySet();
		Set<String> names = new HashSet<String>(cookies.size()*2);
		for(DisplayableCookie dc : cookies)
			names.add(dc.getName());
		return names;
	}
	
	/**
	 * A LinkedHashSet drops cookies that are equal under DisplayableCookie's equality and keeps
	 * the order of first appearance, so a cookie sent on every transaction of a page is counted
	 * once.
	 */
	private static Set<DisplayableCookie> getSummarizedCookies(CookieType type, Collection<HttpTransaction> txns) {
		Set<DisplayableCookie> cookies = new LinkedHashSet<DisplayableCookie>();
		for(HttpTransaction txn : txns)
			cookies.addAll(type.getCookies(txn));
		return cookies;
	}
	
	
	/**
	 * Returns base_color when there is no comparison or no proportional difference. Otherwise
	 * improved is true when the sign of the difference disagrees with improveOnIncrease (a
	 * negative difference with improveOnIncrease false counts as improved). Example: a difference
	 * of 0.1 with improveOnIncrease false is not improved, and the scale is 0.1/0.25 = 0.4. A
	 * white base then blends toward (200,0,0) as (233,153,153).
	 */
	public Color getColor(ValueComparison comp, Color base_color, boolean improveOnIncrease) {
		if(comp == null)
			return base_color;
		Double compprop = comp.getProportionalDifference();
		if(compprop == null)
			return base_color;
		double scale = compprop;
		boolean improved = scale < 0 ^ improveOnIncrease;
		//Full highlight color is reached at a 25% difference
		
		scale = Math.min(Math.abs(scale / 0.25), 1);
		// A zero difference gives a zero scale, and the plain base colour is kept rather than a
		// blended copy.
		if(scale <= 0)
			return base_color;
		return _color_cache.getColor(blend(base_color.getRGB(), improved ? IMPROVE_COLOR : DEGRADE_COLOR, (float)scale));
	}
	
	
	/**
	 * Linear interpolation for each channel; a ratio at or below 0 returns base itself and one at
	 * or above 1 returns target itself, with no new RGB.
	 */
	public static RGB blend(RGB base, RGB target, float ratio) {
		if(ratio <= 0)
			return base;
		if(ratio >= 1)
			return target;
		return new RGB(
			blend(base.red, target.red, ratio),
			blend(base.green, target.green, ratio),
			blend(base.blue, target.blue, ratio)
		);
	}
	
	
	/**
	 * Rounds the offset rather than the result, so for example blend(255, 0, 0.4f) = 255 +
	 * round(-102.0) = 153.
	 */
	private static int blend(int a, int b, float ratio) {
		return a + Math.round(ratio * (b-a));
	}
	
	/**
	 * Returns -1 when the element has no statistics, for instance a type with no child list and no
	 * metrics.
	 */
	public int getUrlCount(TreePath parent, Object child) {
		ElementStatisticsContainer container = getStatsContainer(parent, child);
		if(container == null)
			return -1;
		return container.getStats().getUrlCount();
	}
	
	public HTTPTestCase getVisibleTestcase() {
		return _visible_testcase.getDisplayedTestcase();
	}
	
	/**
	 * A match group reports one failure for each of its exact-match transactions that fails its
	 * goal, in match order. Pages and transactions give at most one failure. Every other type
	 * gives an empty list.
	 */
	public Collection<PerformanceGoalFailure> getGoalFailures(Object element) {
		if(element instanceof UrlMatchGroup) {
			Collection<HttpTransaction> txns = ((UrlMatchGroup)element).getExactMatches();
			List<PerformanceGoalFailure> failures = new ArrayList<PerformanceGoalFailure>(txns.size());
			for(HttpTransaction txn : txns) {
				PerformanceGoalFailure failure = getGoalFailure(txn);
				if(failure != null)
					failures.add(failure);
			}
			return failures;
		}
		
		PerformanceGoalFailure failure = null;
		if(element instanceof HttpTransaction)
			failure = getGoalFailure((HttpTransaction)element);
		else if(element instanceof WebPage)
			failure = getGoalFailure((WebPage)element);
		if(failure != null)
			return Collections.singletonList(failure);
		return Collections.emptyList();
	}
	
	
	/**
	 * A goal set on the transaction wins; otherwise the displayed testcase's default applies, and
	 * with neither there is nothing to evaluate.
	 */
	private PerformanceGoalFailure getGoalFailure(HttpTransaction txn) {
		TransactionDurationGoal goal = txn.getDurationGoal();
		if(goal == null) {
			goal = getVisibleTestcase().getDefaultTransactionDurationGoal();
			if(goal == null)
				return null;
		}
		return goal.evaluate(txn);
	}
	
	private PerformanceGoalFailure getGoalFailure(WebPage page) {
		PageDurationGoal goal = page.getPerformanceGoal();
		if(goal == null) {
			goal = getVisibleTestcase().getDefaultDurationGoal();
			if(goal == null)
				return null;
		}
		return goal.evaluate(page);
	}
	
	
	/**
	 * Answers from the cache when it can. Otherwise it caches the position of every sibling in one
	 * pass, so that neighbouring rows are answered without another scan. Positions are 1-based,
	 * and null means the parent has no child list or the object is not in it.
	 */
	public Integer getParentRelativeIndex(TreePath parentpath, Object obj) {
		Integer result = _index_cache.get(obj);
		if(result == null) {
			Object parent = parentpath.getLastSegment();
			List<?> elements = getChildList(parent, true);
			if(elements != null) {
				storeToIndexCache(elements);
				result = _index_cache.get(obj);
				// Fallback scan when the cache still misses right after being filled, using the
				// same equality and the same 1-based shift.
				if(result == null) {
					int idx = elements.indexOf(obj);
					if(idx >= 0)
						result = idx+1;
				}
			}	
		}
		return result;
	}
	
	public ErrorSeverity getErrorSeverity(Object obj) {
		ErrorState errors = _error_decorations.getErrors(obj);
		if(errors == null)
			return null;
		return errors.getSeverity();
	}
	
	/**
	 * Both decorators share one five-slot array that is allocated only when some decoration
	 * applies, so null means no decoration at all.
	 */
	public ImageDescriptor[] getTitleImageDecorations(TreePath parentPath, Object obj) {
		ImageDescriptor[] decorations = null;		
		decorations = _loop_decorations.getDecorations(parentPath, obj, decorations);
		decorations = _error_decorations.getDecorations(obj, decorations);
		return decorations;
	}
	
	/**
	 * Works in three steps: a direct cache hit; computing the parent chain first, since building a
	 * parent's stats caches each child from its child list as a side effect; and finally building
	 * this element alone. Example: asking for a transaction under an uncached page builds the
	 * page, which caches the transaction, so the second lookup hits.
	 */
	private ElementStatisticsContainer getStatsContainer(TreePath parentpath, Object element) {
		if(element == null)
			return null;
		element = unwrapElement(element); 
		
		//Do we already have an entry for this element?
		ElementStatisticsContainer container = _stats_cache.get(element);
		if(container != null)
			return container;
		
		ElementStatisticsContainer parent = null;
		//if not, the parent may have it as a dependent (to reduce memory usage)
		if(parentpath != null) {
			parent = getStatsContainer(parentpath.getParentPath(), parentpath.getLastSegment());
			if(parent != null) {
				container = _stats_cache.get(element);
				if(container != null)
					return container;
			}
		}

		//Finally, build anew from the child elements.
		//Exact matches of a match group are already summed into the group, so they are not propagated again.
		return createStats(parent, element, true, !(element instanceof HttpTransaction && parent != null && parent.getElement() instanceof UrlMatchGroup));
	}
	

	/**
	 * With trylock set, the element's modification lock (if it has one) is held while the child
	 * list is fetched, and the recursive call passes false so that the same lock is not taken
	 * again. Transactions yield their intercepted transactions, pages their transactions and
	 * testcases their pages; anything else yields null.
	 */
	static List<?> getChildList(Object element, boolean trylock) {
		if(trylock && element instanceof UILockableObject) {
			Object lock = ((UILockableObject)element).getModificationLock();
			if(lock != null) {
				synchronized (lock) {
					return getChildList(element, false);
				}
			}
		}
		if(element instanceof HttpTransaction)
			return ((HttpTransaction)element).getInterceptedTransactions();
		if(element instanceof WebPage)
			return ((WebPage)element).getTransactions();
		if(element instanceof HTTPTestCase)
			return ((HTTPTestCase)element).getWebPages();
		return null;
	}


	/**
	 * Builds and caches the totals for one element, recursing into its children with
	 * propagate_updates false because their sums are already folded into this element. When
	 * propagate_updates is true, the new totals are also added to every cached ancestor; this is
	 * only used for elements whose parent did not already count them.
	 */
	private ElementStatisticsContainer createStats(ElementStatisticsContainer parent, Object element, boolean trylock, boolean propogate_updates) {
		// Statistics must be keyed by the unwrapped element; a wrapped key would create a second,
		// separate entry that no update path would ever find.
		if(element instanceof CompositeWrapper) {
			Debug.log.out("TestcaseElementFacade - requested new stats on a wrapped element, cache is most likely corrupted.", new IllegalArgumentException());
			element = unwrapElement(element);
		}
		
		if(trylock && element instanceof UILockableObject) {
			Object lock = ((UILockableObject)element).getModificationLock();
			if(lock != null) {
				synchronized(lock) {
					return createStats(parent, element, false, propogate_updates);
				}
			}
		}
		
		ElementStatisticsContainer result = null;
		//Compute from intercepted transactions, or the transaction's own metrics
		if(element instanceof HttpTransaction) {
			ElementStatistics stats = new ElementStatistics();
			HttpTransaction txn = (HttpTransaction)element;
			List<HttpTransaction> intercepts = txn.getInterceptedTransactions();
			result = new ElementStatisticsContainer(parent, element, stats);
			// A leaf transaction counts its own metrics as one URL; a transaction with intercepts
			// counts only the sum of its intercepted transactions and not its own metrics.
			if(intercepts == null || intercepts.isEmpty())
				stats.add(((HttpTransaction)element).getMetrics());
			else {
				for(HttpTransaction child : intercepts)
					stats.add(createStats(result, child, false, false).getStats());
			}
			
		}
		//Compute from grouping
		else if(element instanceof UrlGroup) {
			UrlGroup group = (UrlGroup)element;
			ElementStatistics grpstats = new ElementStatistics();
			// A match group starts from the metrics of its exact matches, which are not among its
			// child groups, and then adds the totals of each child group below.
			if(group instanceof UrlMatchGroup) {
				for(HttpTransaction txn : ((UrlMatchGroup)group).getExactMatches())
					grpstats.add(txn.getMetrics());
			}
			
			//Don't cache the result until all children are processed - otherwise we might
			//get a reentrant call to createStats() that returns an incorrect (partial) result
			result = new ElementStatisticsContainer(parent, element, grpstats);
			for(UrlGroup child : group.getChildren()) {
				ElementStatisticsContainer childstats = createStats(result, child, true, false);
				grpstats.add(childstats.getStats());
			}			
		} else {
			List<?> children = getChildList(element, trylock);
			if(children != null) {
				//Don't cache the result until all children are processed - otherwise we might
				//get a reentrant call to createStats() that returns an incorrect (partial) result
				ElementStatistics compstats = new ElementStatistics();
				result = new ElementStatisticsContainer(parent, element, compstats);			
				for(Object obj : children) {
					ElementStatisticsContainer childstats = createStats(result, obj, true, false);
					compstats.add(childstats.getStats());
				}
			}
		}

		//Store the result in the cache and return
		if(result != null) {
			// Stored only after every child has been summed, so a reentrant lookup never sees a
			// partial total.
			_stats_cache.put(element, result);
			if(propogate_updates)
				addChildStatsWithUpdates(parent, result.getStats());
		}
		return result;

	}
	
	private void storeToIndexCache(List<?> elements) {
		storeToIndexCache(elements.listIterator());
	}
	
	/**
	 * nextIndex() after next() is the element's position plus one, so the first child is stored as
	 * 1, matching what getParentRelativeIndex returns.
	 */
	private void storeToIndexCache(ListIterator<?> li) {
		while(li.hasNext()) {
			Object obj = li.next();
			_index_cache.put(obj, Integer.valueOf(li.nextIndex()));
		}
	}
	
	
	/**
	 * Removes the child's entry and subtracts its totals from every ancestor. Stale entries for
	 * the child's descendants are then dropped by scanning the whole cache, which costs time
	 * proportional to the cache size. Children that were never cached need no work.
	 */
	void sendElementRemovedNotifications(Object parent, Object child) {
		if(DEBUG_MODEL_UPDATES)
			Debug.log.out("TestcaseElementFacade.sendElementRemovedNotifications - Removing " + child + " from " + parent);
		//Remove any immediate stats for the element itself
		ElementStatisticsContainer childstatscontainer = _stats_cache.remove(child);
		if(childstatscontainer == null)
			return;
		//And now propogate the removal to all ancestors
		
		removeChildStatsWithUpdates(childstatscontainer.getParent(), childstatscontainer.getStats());
		
		//Opportunistic cleanup of known-descendents.
		Iterator<ElementStatisticsContainer> children = _stats_cache.values().iterator();
		while(children.hasNext()) {
			if(children.next().isDescendentOf(childstatscontainer))
				children.remove();
		}
	}
	
	/**
	 * Walks the parent links up to the root, subtracting the same totals at each level and marking
	 * each ancestor for the next batched refresh; a null parent does nothing.
	 */
	void removeChildStatsWithUpdates(ElementStatisticsContainer parent, ElementStatistics childstats) {
		while(parent != null) {
			parent.getStats().subtract(childstats);
			getLazyUpdater().add(parent.getElement());
			parent = parent.getParent();
		}
		
	}


	/**
	 * Additions under uncached parents are ignored because those parents will compute full totals
	 * when first displayed; an already cached child has been counted, and building it again would
	 * count it twice.
	 */
	void sendElementAddedNotifications(Object parent, Object child) {
		if(DEBUG_MODEL_UPDATES)
			Debug.log.out("TestcaseElementFacade.sendElementAddedNotifications - Adding " + child + " to " + parent);
		//Only track additions to parents that have already been cached
		ElementStatisticsContainer parcontainer = _stats_cache.get(parent);
		if(parcontainer == null)
			return;
		
		//Nothing to do if the child already has stats
		ElementStatisticsContainer childstats = _stats_cache.get(child);
		if(childstats != null) {
			return;
		}
		//If not, we should create them...
		createStats(parcontainer, child, true, true);
	}
	
	/**
	 * Mirror of removeChildStatsWithUpdates: adds the totals to each ancestor up to the root and
	 * marks each one for refresh.
	 */
	void addChildStatsWithUpdates(ElementStatisticsContainer parent, ElementStatistics childstats) {
		while(parent != null) {
			parent.getStats().add(childstats);
			getLazyUpdater().add(parent.getElement());
			parent = parent.getParent();
		}
	}

	/**
	 * Keeps cached positions correct after an insertion. If the hint points at the child in the
	 * list, only the siblings after it shift, so their positions are dropped and their titles
	 * refreshed, and the child is stored at hint+1. Example: inserting at hint 2 of five children
	 * stores the child at 3 and invalidates positions 4 and 5. Without a usable hint, every
	 * sibling is invalidated.
	 */
	void adjustIndiciesForAddition(iComposite parent, Object child, List<?> children, Integer index_hint, boolean trylock) {
		if(children == null)
			return;
		if(trylock && parent instanceof UILockableObject) {
			Object lock = ((UILockableObject)parent).getModificationLock();
			if(lock != null) {
				synchronized (lock) {
					adjustIndiciesForAddition(parent, child, children, index_hint, false);
				}
				// The locked recursive call has done all the work, so the unlocked path below must
				// not run again.
				return;
			}
		}
		if(index_hint != null) {
			int intindex = index_hint.intValue();
			if(children.get(intindex) == child ) {
				List<?> moved = children.subList(intindex+1, children.size());
				if(!moved.isEmpty()) {
					_index_cache.keySet().removeAll(moved);
					getLazyUpdater().add(moved, "Title");
				}
				_index_cache.put(child, intindex+1);
				return;
			}
		}
		_index_cache.keySet().removeAll(children);
		getLazyUpdater().add(children, "Title");
	}
	
	/**
	 * Drops the removed child's cached position and those of the siblings from the hinted position
	 * to the end, or of all siblings without a hint, and marks their titles for refresh.
	 */
	void adjustIndiciesForRemoval(iComposite parent, Object child, List<?> children, Integer index_hint, boolean trylock) {
		if(children == null)
			return;
		if(trylock && parent instanceof UILockableObject) {
			Object lock = ((UILockableObject)parent).getModificationLock();
			if(lock != null) {
				synchronized (lock) {
					adjustIndiciesForRemoval(parent, child, children, index_hint, false);
				}	
				return;
			}
		}	
		_index_cache.remove(child);
		if(index_hint != null) {
			int intindex = index_hint.intValue();
			List<?> moved = children.subList(intindex, children.size());
			if(!moved.isEmpty()) {
				_index_cache.keySet().removeAll(moved);
				getLazyUpdater().add(moved, "Title");
			}
		} else {
			_index_cache.keySet().removeAll(children);
			getLazyUpdater().add(children, "Title");
		}
		
		//Remove any children of the element
		List<?> grandchildren = getChildList(child, false);
		if(grandchildren != null)
			_index_cache.keySet().removeAll(grandchildren);
	}
	
	
	/**
	 * The first request schedules one run on the display timer, and later requests reuse the same
	 * updater until it has run. SWT's timerExec must be called on the UI thread, so callers must
	 * already be on it.
	 */
	LazyUpdater getLazyUpdater() {
		if(_scheduled_update == null) {
			_scheduled_update = new LazyUpdater();
			_viewer.getControl().getDisplay().timerExec(BULK_UPDATE_DELAY_MS, _scheduled_update);
		}
		return _scheduled_update;
	}
	
	
	public UrlGroupListener getGroupListener() {
		return _group_listener;
	}
	
	
	
	/**
	 * Gathers the elements and the dirty properties for a single viewer update. The property set
	 * starts from the standard properties and only grows until the batch runs.
	 */
	class LazyUpdater implements Runnable {
		
		private final Set<String> _update_properties_set = new HashSet<String>(STANDARD_UPDATE_PROPERTIES);
		private final Set<Object> _objects_to_update = new LinkedHashSet<Object>();
		
		/**
		 * Notifies the updater about one or more repeated updated elements
		 */
		public void add(Collection<?> objs, String property) {
			_objects_to_update.addAll(objs);
			_update_properties_set.add(property);
		}

		/**
		 * Notifies the updater about an updated element and a changed property
		 */		
		public void add(Object obj, String property) {
			add(obj);
			_update_properties_set.add(property);
		}
		
		/**
		 * Notifies the updater about a changed element
		 */
		public void add(Object obj) {
			_objects_to_update.add(obj);
		}
	
		
		/**
		 * The field is cleared before anything else, so any change made after this point schedules
		 * a fresh batch rather than adding to one that has already been sent.
		 */
		public void run() {
			//Indicate that we've already performed the update.
			_scheduled_update = null;
			
			// The timer can fire after the viewer is gone; updating a disposed control would fail.
			if(_viewer.getControl().isDisposed())
				return;
			
			//Update the column values
			_viewer.update(_objects_to_update.toArray(), getUpdateProperties());
		}
		
		/**
		 * Returns a list of properties that have been marked dirty into a properties array
		 */
		private String[] getUpdateProperties() {
			return _update_properties_set.toArray(new String[_update_properties_set.size()]);
		}
	}
	
	/**
	 * When a page is added or removed, the page before it gets its Think-Time column refreshed.
	 * With a hint and a child list the predecessor is read from that list; otherwise its position
	 * is looked up under the testcase's lock. A page at position 0 has no predecessor.
	 */
	void checkForAdjacentThinktimeUpdates(HTTPTestCase testcase, WebPage changed, List<?> pagelist, Integer index_hint) {
		Object predecessor;
		if(index_hint == null || pagelist == null) {
			synchronized(testcase.getModificationLock()) {
				//Update the think time for the previous page, if any
				int index = testcase.indexOf(changed);
				if(index <= 0)
					return;
				predecessor = testcase.getPage(index-1);
			}
		} else {
			int index = index_hint.intValue();
			if(index <= 0)
				return;
			predecessor = pagelist.get(index-1);
		}
		getLazyUpdater().add(predecessor, "Think-Time");
	}
	
	
	/*****************************************
	 * 
	 * CLASSES
	 * 
	 *****************************************/
	
	public static enum ErrorSeverity { 
		/**
		 * Declaration order matters: EnumMap keeps keys in this order, so FAILURE is taken first
		 * whenever both severities are recorded for an element.
		 */
		FAILURE("IMG_DEC_FIELD_ERROR"),
		FAILED_ON_REPLAY("IMG_DEC_FIELD_WARNING"); 
		
		private final String _decoration;
		private ErrorSeverity(String image) {
			_decoration = image;
		}
		
		/**
		 * Only a FAILURE paints the row background; FAILED_ON_REPLAY returns null, leaving the
		 * default background.
		 */
		public Color getBackgroundColor() {
			if(this == FAILURE)
				return ColorCache.RED_BG;
			else
				return null;
		}
		
		public ImageDescriptor getDecoration() {
			if(_decoration == null)
				return null;
			// The image names are looked up as shared workbench images.
			return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(_decoration);
		}
 	};
 		

	/**
	 * Collects failure messages per severity for one element; messages under the same severity
	 * keep the order in which they were added.
	 */
	public static class ErrorState {
	
		public void add(ErrorSeverity severity, String message) {
			List<String> messages = _error_messages.get(severity);
			if(messages == null) {
				messages = new ArrayList<String>(10);
				_error_messages.put(severity, messages);
			}
			messages.add(message);
		}
		
		public Map<ErrorSeverity, List<String>> getMessages() {
			return Collections.unmodifiableMap(_error_messages);
		}
		
		/**
		 * Returns the first key of the EnumMap, which follows declaration order, so the highest
		 * recorded severity is reported; null when nothing has been added.
		 */
		public ErrorSeverity getSeverity() {
			if(_error_messages.isEmpty())
				return null;
			return CollectionUtils.first(_error_messages.keySet());
		}
		
		private final EnumMap<ErrorSeverity, List<String>> _error_messages = new EnumMap<ErrorSeverity, List<String>>(ErrorSeverity.class);
	}
	

	
	/**
	 * Maps model elements to replay failures so that rows can be decorated and coloured; it is
	 * filled from scratch on each reset.
	 */
	private static class ReplayErrorDecorationManager {
		
		ReplayErrorDecorationManager() {
			
		}
		
		/**
		 * Takes the displayed replay, or else the last replay of the root testcase, and walks its
		 * result errors. Warning-only errors and errors without a metric set are skipped. A
		 * transaction error marks the recorded transaction; when a replay is shown, it also marks
		 * the matching replayed page and transaction, found by transaction id. When the replay is
		 * not shown, or no match is found, it falls through to the parent page definition.
		 */
		public void reset(TestcaseSelectionContext testcase) {
			_failures.clear();
			HTTPTestCaseReplay replay = testcase.getDisplayedReplay();
			
			/* If there was no active replay (or we are in the root), 
			 * then use the last top-level replay. This means that
			 * failures will still be visible then even if a testcase is
			 * opened from a results node */
			if(replay == null) {
				HTTPTestCase roottc = testcase.core_data.testcase;
				int replays = roottc.getNumberReplays();
				if(replays <= 0)
					return;
				else
					replay = roottc.getReplay(replays-1);
			}
			
			LoadtestResult result = replay.getResult();
			if(result == null)
				return;
			
			for(com.webperfcenter.util.Error error : result.getErrors()) {
				if(!((Object)error instanceof PlaybackError))
					continue;
				PlaybackError pe = ((PlaybackError)(Object)error);
				if(pe.isWarningOnly())
					continue;
				int set = pe.getMetricSetId();
				if(set < 0)
					continue;
				LoadtestResultDefinition resultdef = result.getDefinition();
				Object def = resultdef.findDefinition(set);
				if(def == null)
					continue;
				
				if(def instanceof TransactionMetricSetDefinition) {
					HttpTransaction srctxn = ((TransactionMetricSetDefinition)def).getTransaction();
					addError(srctxn, ErrorSeverity.FAILED_ON_REPLAY, pe);
					if(testcase.isReplay()) {
						TransactionIterator it = new TransactionIterator(replay.getTestcase());
						try {
							it.seekByTestId(srctxn.getTransactionId());
							addError(it.getPage(), ErrorSeverity.FAILURE, pe);
							addError(it.getTransaction(), ErrorSeverity.FAILURE, pe);
							// The replayed page was already marked here, so the page-level
							// fallback below is skipped for this error.
							continue;
						} catch (IllegalArgumentException e) {
							Debug.log.out("ReplayErrorDecorationManager.reset - failure recorded for a transaction not present in replay?", e);
						}
					}
					def = resultdef.findDefinitionParent((MetricSetDefinition)def);
				}
				// A page is matched into the replay by its position in the base testcase; a page
				// that is absent or beyond the replay's page count gets no replay marker.
				if(def instanceof PageMetricSetDefinition) {
					WebPage srcpage = ((PageMetricSetDefinition)def).getPage();
					addError(srcpage, ErrorSeverity.FAILED_ON_REPLAY, pe);
					if(testcase.isReplay()) {
						int srcindex = replay.getParent().indexOf(srcpage);
						if(srcindex < 0)
							continue;
						HTTPTestCase replaytc = replay.getTestcase();
						if(srcindex >= replaytc.getNumberPages())
							continue;
						addError(replaytc.getPage(srcindex), ErrorSeverity.FAILURE, pe);
					}
				}
			}			
			
			
			
		}
		
		private void addError(Object element, ErrorSeverity severity, PlaybackError pe) {
			ErrorState state = _failures.get(element);
			if(state == null) {
				state = new ErrorState();
				_failures.put(element, state);
			}
			state.add(severity, pe.getDescription());
		}
		
		public ErrorState getErrors(Object element) {
			return _failures.get(element);
		}
		
		/**
		 * Error icons occupy slot 3 of the shared decoration array; elements without a recorded
		 * severity leave the array unchanged.
		 */
		public ImageDescriptor[] getDecorations(Object element, ImageDescriptor[] activedecorations) {
			ErrorState state = _failures.get(element);
			if(state != null) {
				ErrorSeverity severity = state.getSeverity();
				if(severity != null) {
					ImageDescriptor descriptor = severity.getDecoration();
					if(descriptor != null) {
						if(activedecorations == null)
							activedecorations = initImageDecorations();
						activedecorations[3] = descriptor;
					}
				}
			}
			return activedecorations;
		}
		
		private final Map<Object, ErrorState> _failures = new HashMap<Object, ErrorState>();
	}
	
	/**
	 * Marks the pages where a run restarts and where it stops, when the testcase overrides them.
	 */
	private class LoopDecorator {
		
		LoopDecorator() {
			
		}
		
		public ImageDescriptor[] getDecorations(TreePath parentPath, Object element, ImageDescriptor[] activedecorations) {
			if(!(element instanceof WebPage))
				return activedecorations;
			Integer index = getParentRelativeIndex(parentPath, element);
			if(index == null)
				return activedecorations;
			// The stored page indices are 0-based while cached positions are 1-based, hence the
			// +1; the default -1 never matches because positions start at 1.
			boolean isstart = _loop_start+1 == index.intValue(), isend = _loop_end+1 == index.intValue();
			if(!isstart && !isend)
				return activedecorations;
			if(activedecorations == null)
				activedecorations = initImageDecorations();
			// Slot 0 holds the restart arrow and slot 2 the run-to arrow; one page can carry both.
			if(isstart)
				activedecorations[0] = WPImageCache.getInstance().getImageDescriptor("dec_arrow_up_bar.gif");
			if(isend)
				activedecorations[2] = WPImageCache.getInstance().getImageDescriptor("dec_arrow_down_bar.gif");
			return activedecorations;
		}
		
		/**
		 * Both markers reset to -1 so that a testcase without overrides shows no loop arrows.
		 */
		public void reset(HTTPTestCase testcase) {
			_loop_start = -1; 
			_loop_end = -1;
			if(testcase.isOverrideRestartPage())
				_loop_start = testcase.getRestartPageIndex();
			if(testcase.isOverrideRuntoPage())
				_loop_end = testcase.getRuntoPageIndex();
		}
		
		
		private int _loop_start = -1, _loop_end = -1;
		
	}
	
	/**
	 * Five slots are shared by the decorators: 0 for loop start, 2 for loop end, 3 for errors.
	 */
	static ImageDescriptor[] initImageDecorations() {
		return new ImageDescriptor[5];
	}

	
	/**
	 * Receives model add and remove events. It reads the parent's child list under its lock on the
	 * calling thread, then replays stats, index and think-time handling on the UI thread, unless
	 * the viewer is already disposed.
	 */
	class ModelListener extends RecursiveCompositeListener {
		
		private HTTPTestCase _last_testcase;
		
		@Override
		protected boolean introduceElement(final iComposite parent, final iComposite element, final Integer index_hint) {
			// Captured before the work moves to the UI thread, so the index adjustments use the
			// list exactly as it was when the event fired.
			final List<?> children = getChildList(parent, true);
			AsyncUpdater.asyncIfNotDisposed(_viewer.getControl(), new Runnable() {
				@Override
				public void run() {
					Object obj = unwrapElement(element);
					sendElementAddedNotifications(parent, obj);
					adjustIndiciesForAddition(parent, obj, children, index_hint, true);
					if(element instanceof WebPage && parent instanceof HTTPTestCase)
						checkForAdjacentThinktimeUpdates((HTTPTestCase)parent, (WebPage)element, children, index_hint);
				}
			});
		
			return false;
		}
		
		@Override
		protected boolean discardElement(final iComposite parent, final iComposite element, final Integer index_hint) {
			final List<?> children = getChildList(parent, true);
			AsyncUpdater.asyncIfNotDisposed(_viewer.getControl(), new Runnable() {
				@Override
				public void run() {
					Object obj = unwrapElement(element);
					sendElementRemovedNotifications(parent, unwrapElement(element));
					adjustIndiciesForRemoval(parent, obj, children, index_hint, true);
					if(element instanceof WebPage && parent instanceof HTTPTestCase)
						checkForAdjacentThinktimeUpdates((HTTPTestCase)parent, (WebPage)element, children, index_hint);
				}
			});			
			return false;
		}
		
		/**
		 * Only one testcase is observed at a time: the previous one is detached before the new one
		 * is attached, and null just detaches.
		 */
		void setTestcase(HTTPTestCase testcase) {
			if(_last_testcase != null)
				detachFrom(_last_testcase, false);
			_last_testcase = testcase;
			if(testcase != null)
				attachTo(testcase, false);
		}
	}
	
	/**
	 * Applies URL-grouping changes to the cached totals. Transactions moving in or out of a match
	 * group add or subtract their metrics along the group's ancestor chain, while whole groups go
	 * through the same add and remove notifications as model elements. If the group was never
	 * cached, the container is null and nothing is updated.
	 */
	class GroupUpdater implements UrlGroupListener {

		public void transactionAdded(UrlMatchGroup parent, HttpTransaction txn) {
			ElementStatisticsContainer container = _stats_cache.get(parent);
			ElementStatistics stats = new ElementStatistics();
			stats.add(txn.getMetrics());
			addChildStatsWithUpdates(container, stats);
		}

		public void groupAdded(UrlGroup child) {
			sendElementAddedNotifications(child.getParent(), child);
		}

		public void transactionRemoved(UrlMatchGroup parent, HttpTransaction txn) {
			ElementStatisticsContainer container = _stats_cache.get(parent);
			ElementStatistics stats = new ElementStatistics();
			stats.add(txn.getMetrics());
			removeChildStatsWithUpdates(container, stats);			
		}

		public void groupRemoved(UrlGroup child) {
			sendElementRemovedNotifications(child.getParent(), child);
		}
		
	}
	
	/**
	 * One node in the statistics tree: the element, its running totals and the container of its
	 * parent, which update propagation walks up through.
	 */
	static class ElementStatisticsContainer {
		private final ElementStatistics _stats;
		private final Object _element;
		private final ElementStatisticsContainer _parent;
		
		public ElementStatisticsContainer(ElementStatisticsContainer parent, Object element, ElementStatistics stats) {
			_parent = parent;

			if(element == null)
				throw new NullPointerException("element");
			_element = element;

			if(stats == null)
				throw new NullPointerException("stats");			
			_stats = stats;
		}
		
		
		/**
		 * Counts this container itself as a descendant, so a removal scan also matches the removed
		 * entry.
		 */
		public boolean isDescendentOf(ElementStatisticsContainer other) {
			ElementStatisticsContainer ancestor = this;
			do {
				if(ancestor == other)
					return true;
				ancestor = ancestor.getParent();
			} while (ancestor != null);
			return false;
		}
		
		public ElementStatistics getStats() {
			return _stats;
		}
		
		public Object getElement() {
			return _element;
		}
		public ElementStatisticsContainer getParent() {
			return _parent;
		}
		
		
		public String toString() {
			return '"' + _element.toString() + "\"=" + _stats;
		}
	}
	
	/**
	 * Running totals that can go up and down as elements come and go. Example: a transaction with
	 * a 300-byte request and a 2000-byte response gives TX 300, RX 2000, URLs 1.
	 */
	static class ElementStatistics {
		private long _send_size, _receive_size;
		private int _urls;
		
		public void add(HttpTransactionMetrics metrics) {
			_send_size += metrics.getRequestSize();
			_receive_size += metrics.getResponseSize();
			_urls++;
		}
		
		public void add(ElementStatistics stats) {
			_send_size += stats._send_size;
			_receive_size += stats._receive_size;
			_urls += stats._urls;
		}
		
		public void subtract(ElementStatistics stats) {
			_send_size -= stats._send_size;
			_receive_size -= stats._receive_size;
			_urls -= stats._urls;
		}
		
		public long getReceiveSize() {
			return _receive_size;
		}
		
		public long getSendSize() {
			return _send_size;
		}
		
		public int getUrlCount() {
			return _urls;
		}
		
		
		public String toString() {
			return "TX: " + _send_size + ", RX: " + _receive_size + ", URLs: " + _urls;
		}
	}
	
	/**
	 * Everything cached belongs to one displayed testcase, so all caches are cleared before the
	 * listener is moved. A comparison correlator is built against the replay's parent testcase
	 * only when a replay is shown.
	 */
	void resetSelectedTestcase(TestcaseSelectionContext context) {
		_stats_cache.clear();
		_color_cache.clear();
		_index_cache.clear();
		_listener.setTestcase(context.getDisplayedTestcase());
		HTTPTestCaseReplay replay = context.getDisplayedReplay();
		if(replay == null)
			_base_correlator = null;
		else
			_base_correlator = new TestcaseElementCorrelator(replay.getParent());
		_error_decorations.reset(context);
		_loop_decorations.reset(context.getDisplayedTestcase());
	}
	
	/**
	 * Strips any number of nested wrappers, so that caches are always keyed by the innermost model
	 * object.
	 */
	static Object unwrapElement(Object o) {
		while(o instanceof CompositeWrapper)
			o = ((CompositeWrapper)o).getWrappedObject();
		return o;
	}
	
}
