package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlRootGroup;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;
import com.dalvinia.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.TreePath;

/**
 * Maps tree paths and transactions taken from another view of a testcase onto the matching
 * elements of _target_testcase. Rerooted paths are cached per source path until the root group is
 * replaced.
 */
class TestcaseElementCorrelator {
    private final HTTPTestCase _target_testcase;

    /*
     * NOTE: if this is included as a tab than it will normally have a
     * different tab-specific group root than the top-level default one. Once
     * assigned though we have to be compatible with that root!
     */
    private UrlRootGroup _root_group;

    public TestcaseElementCorrelator(HTTPTestCase testcase) {
        Assert.isNotNull(testcase);
        _target_testcase = testcase;
    }

    /**
     * Built lazily on first use and then kept until setRootGroup replaces it.
     */
    private UrlRootGroup getGroupRoot() {
        if (_root_group == null) {
            /*
             * WARNING: if this is included as a tab than we will use top-level
             * grouping parameters rather than tab specific ones! The
             * setRootGroup method can be used to resolve this.
             */
            _root_group = UrlRootGroup.createSnapShot(_target_testcase,
                    TestcaseEditorPane.getEditorGroupingParameters());
        }
        return _root_group;
    }

    public void setRootGroup(UrlRootGroup root) {
        _root_group = root;
        // Cached paths may point into the old group tree, so they must be dropped whenever the
        // root changes.
        _correlation_cache.clear();
    }

    public TreePath[] rerootAllAvailable(TreePath[] paths,
            boolean use_ancestor_on_missing) {

        /*
         * Note: the nearest ancestor path is found and included. There may be
         * sibling paths found under this nearest ancestor that do not actually
         * match the searched for paths! TODO: need to re-sort paths and
         * determine if their like paths of unique ancestors. This can be done
         * by creating a snapshot with the correlated location of each path and
         * searching the snapshot for duplicates Re-do a correlateAllAvailable
         * for the duplicates rerooting them into their newly correlated
         * ancestor, starting with the partial testcase. Omit anything that
         * fails!
         */
        Collection<TreePath> rerooted = new LinkedHashSet<TreePath>(paths.length);
        // Input order is kept and duplicate results collapse into one. A path that cannot be
        // rerooted is dropped, unless use_ancestor_on_missing is set and the failure names an
        // ancestor.
        for (TreePath oldpath : paths) {
            try {
                TreePath newpath = rerootObject(oldpath);
                rerooted.add(newpath);
            } catch (MissingElementException mee) {
                TreePath ancestor = mee.getNearestAncestor();
                if (use_ancestor_on_missing && ancestor != null) rerooted.add(ancestor);
            }
        }

        return rerooted.toArray(new TreePath[rerooted.size()]);
    }

    /**
     * Only HttpTransactions are matched, by transaction id. Results come back in testcase order,
     * not input order, and inputs sharing an id yield one result.
     */
    public List<?> correlateAllAvailable(Collection<?> elements) {
        if (elements.isEmpty()) return Collections.emptyList();

        Map<Integer, HttpTransaction> txnmap = new HashMap<Integer, HttpTransaction>(
                elements.size() * 2);
        for (Object o : elements) {
            if (o instanceof HttpTransaction) {
                HttpTransaction txn = (HttpTransaction) o;
                txnmap.put(txn.getTransactionId(), txn);
            } else Debug.log
                    .out("TestcaseElementCorrelator - unable to correlate objects of type: "
                            + Utils.lookupClass(o) + " - use reroot instead");
        }
        if (txnmap.isEmpty()) return Collections.emptyList();
        List<HttpTransaction> results = new ArrayList<HttpTransaction>(
                txnmap.size());
        TransactionIterator it = new TransactionIterator(_target_testcase);
        it.seekToBeginningOfTestcase();
        while (it.next()) {
            HttpTransaction txn = it.getTransaction();
            // Removing each hit matches an id at most once and lets the scan stop as soon as every
            // id is found.
            if (txnmap.remove(txn.getTransactionId()) == null) continue;
            results.add(txn);
            if (txnmap.isEmpty()) break;
        }
        return results;
    }

    @SuppressWarnings("serial")
    public static class MissingElementException extends Exception {
        private final TreePath _parent;

        public MissingElementException(String message) {
            this(message, null);
        }

        public MissingElementException(String message, TreePath parent) {
            super(message);
            _parent = parent;
        }

        /*
         * TODO: replace with full path iterator that goes upwards and auto
         * generates last segment correlating!
         */
        public TreePath getNearestAncestor() {
            return _parent;
        }
    }

    private final Map<TreePath, TreePath> _correlation_cache = new HashMap<TreePath, TreePath>();

    public TreePath rerootObject(TreePath path)
            throws MissingElementException {
        // The empty path maps to itself and ends the recursion through parent paths.
        if (path.getSegmentCount() == 0) return path;

        TreePath rerooted = _correlation_cache.get(path);
        if (rerooted == null) {
            // Parents are rerooted first through this same cached method, so each prefix of a path
            // is resolved once.
            rerooted = rerootObject(path.getParentPath(),
                    path.getLastSegment());
            _correlation_cache.put(path, rerooted);
        }
        return rerooted;
    }

    public TreePath rerootObject(TreePath parentpath, Object element)
            throws MissingElementException {
        if (parentpath == null) parentpath = TreePath.EMPTY;
        // Any testcase segment maps to the target testcase, whichever testcase it was.
        if (element instanceof HTTPTestCase) {
            return parentpath.createChildPath(_target_testcase);
        }
        // A WebPage whose parent is not a testcase falls through to the unrecognized-type failure
        // at the end.
        if (element instanceof WebPage) {
            WebPage page = (WebPage) element;
            Object parent = parentpath.getLastSegment();
            /*
             * WebPages always are expected to belong under HTTPTestcases
             */
            if (parent instanceof HTTPTestCase) {
                HTTPTestCase parent_testcase = (HTTPTestCase) parent;
                // Pages match by position: page 2 of the source testcase maps to page 2 of the
                // target. Each testcase's lock is held only while reading its own pages.
                TreePath parentreplacement = rerootObject(parentpath);

                /*
                 * To match webpages we have to compare the index of the page in
                 * the TestCase. TODO: add a back-cache to associate old name
                 * mappings with new pages! Then we can use an approximate match
                 * first, just like with HttpTransactions!
                 */
                final int index;
                synchronized (parent_testcase.getModificationLock()) {
                    index = parent_testcase.indexOf(page);
                }
                final WebPage newpage;
                synchronized (_target_testcase.getModificationLock()) {
                    int pages_available = _target_testcase.getNumberPages();
                    // An empty target, or an index outside 0..pages-1, fails with the rerooted
                    // testcase path as the nearest ancestor.
                    if (pages_available <= 0 || !Utils.checkBoundries(0, index,
                            pages_available - 1)) throw new MissingElementException(
                            "No page at index " + index, parentreplacement);
                    newpage = _target_testcase.getPage(index);
                }
                return parentreplacement.createChildPath(newpage);
            }
        } else if (element instanceof HttpTransaction) {
            HttpTransaction txn = (HttpTransaction) element;
            // The first attempt looks up the test id inside the rerooted parent page. A test id of
            // 0 is never matched by id.
            MissingElementException held_exception = null;

            int testid = txn.getTransactionId();
            try {
                TreePath parentreplacement = rerootObject(parentpath);
                Object newparent = parentreplacement.getLastSegment();
                if (newparent instanceof WebPage && testid != 0) {
                    WebPage parentpage = (WebPage) newparent;
                    int matched = parentpage.findTransactionIndexByTestId(testid);
                    if (matched >= 0) {
                        return parentreplacement.createChildPath(parentpage.getTransaction(matched));
                    }
                }
                held_exception = new MissingElementException(
                        "No transaction for test id: " + testid,
                        parentreplacement);
            } catch (MissingElementException mee) {
                held_exception = mee;
            }

            /*
             * try using each original path element to re-find it in the new
             * testcase
             */
            if (testid != 0 && parentpath.getLastSegment() instanceof WebPage) {
                TreePath tcreplacement = rerootObject(
                        parentpath.getParentPath());
                TransactionIterator iterator = new TransactionIterator(
                        _target_testcase);
                try {
                    iterator.seekByTestId(testid);
                    return tcreplacement.createChildPath(iterator.getPage()).createChildPath(
                            iterator.getTransaction());
                } catch (IllegalArgumentException iae) {}
            }
            throw held_exception;
        } else if (element instanceof UrlGroup) {
            UrlGroup group = (UrlGroup) element;
            TreePath rerooted_path = rerootObject(parentpath);
            Object parentpathelement = rerooted_path.getLastSegment();

            // Under a group parent, the child is matched by name. Otherwise the group is found
            // from this correlator's own root by its chain of names.
            if (parentpathelement instanceof UrlGroup) {
                Map<String, UrlGroup> childmap = ((UrlGroup) parentpathelement).getChildMap();
                UrlGroup child = childmap.get(group.getName());
                if (child != null) return rerooted_path.createChildPath(child);
            } else {
                UrlGroup rerooted = rerootGroup(group);
                if (rerooted != null) return rerooted_path.createChildPath(rerooted);
            }
            throw new MissingElementException(
                    "No group by name \"" + group.getName() + '"', rerooted_path);
        }
        // This failure has no ancestor, so rerootAllAvailable drops such paths even when
        // use_ancestor_on_missing is set.
        throw new MissingElementException(
                "Unrecognized element type: " + Utils.lookupClass(element));
    }

    /**
     * Rebases the given group against the UrlGroup tree of the target
     * testcase
     *
     * @param group
     * @return re-based UrlGroup from target testcase or null if it doesn't
     *         exist there.
     */
    private UrlGroup rerootGroup(UrlGroup group) {
        // Walks up to the root, then back down by name. Returns null if a name is missing at any
        // level.
        if (group instanceof UrlRootGroup) return getGroupRoot();
        UrlGroup rerootedparent = rerootGroup(group.getParent());
        if (rerootedparent == null) return null;
        Map<String, UrlGroup> childmap = rerootedparent.getChildMap();
        return childmap.get(group.getName());
    }
}
