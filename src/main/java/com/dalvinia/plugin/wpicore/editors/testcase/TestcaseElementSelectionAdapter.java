/*
 * Turns viewer selections, either tree paths or plain element lists, into selection objects scoped
 * to the one testcase held by the selection context. Testcases, pages and transactions found along
 * a tree path are wrapped directly into nested selection objects. URL groups and bare transactions
 * instead add transactions to a pending set. findSelections resolves that set by walking the
 * displayed testcase in order and wrapping each hit as a TransactionSelection.
 * toCompositeSelection then merges the results: it returns a lone result unchanged and otherwise
 * wraps them with the context's repository, testcase and displayed replay.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.CanTransactionSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.SingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;

/**
 * Adapts structured viewer selections into selections of the elements of a
 * single testcase.
 */
public class TestcaseElementSelectionAdapter {
    protected final TestcaseSelectionContext _testcase_selection;

    /**
     * When true, a selected group contributes only a UrlMatchGroup's exact matches and other group
     * types contribute nothing; when false, every transaction grouped under it is searched for.
     */
    private final boolean _use_exact_matches;
    /**
     * When true, a null, empty or non-structured selection becomes a selection of the whole
     * current testcase instead of an empty composite.
     */
    private final boolean _promote_empty_to_testcase;

    public TestcaseElementSelectionAdapter(TestcaseSelectionContext testcaseselection,
            boolean exactmatches, boolean promote_empty_to_testcase) {
        if (testcaseselection==null) throw new NullPointerException("testcase");
        _testcase_selection = testcaseselection;
        _use_exact_matches = exactmatches;
        _promote_empty_to_testcase = promote_empty_to_testcase;
    }

    /**
     * A path either wraps directly or fills tofind, never both, because createSelection only adds
     * to the set when it returns null. So a direct result is returned as is, possibly null, and
     * otherwise the found transactions are merged.
     */
    public ISingleTestcaseMultipleElementsSelection createTestcaseElementSelection(
            TreePath path) {

        /*
         * we do this to create a single, composite ISelection that reflects all
         * groups in the group tree selection
         */
        Set<HttpTransaction> tofind = new HashSet<HttpTransaction>();
        ISingleTestcaseElementSelection selection = createSelection(path, tofind);
        if (tofind.isEmpty()) return selection;
        /*
         * TODO: reroot the missing set of transactions
         */
        List<ISingleTestcaseElementSelection> selections = new ArrayList<ISingleTestcaseElementSelection>(
                tofind.size());

        findSelections(tofind, selections);
        return toCompositeSelection(selections);
    }

    public ISingleTestcaseMultipleElementsSelection convertToElementsSelection(
            ISelection selection) {

        // Anything that is not a non-empty structured selection falls through to the promotion
        // rule below.
        if (selection!=null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            Set<HttpTransaction> txnstofind = new HashSet<HttpTransaction>();
            List<ISingleTestcaseElementSelection> results = new ArrayList<ISingleTestcaseElementSelection>();
            // Tree paths let pages and transactions be wrapped with their parents; in a plain list
            // only testcases are wrapped directly, and transactions and groups go through the
            // search.
            if (ss instanceof ITreeSelection) {
                ITreeSelection treeselect = (ITreeSelection) selection;
                for (TreePath path : treeselect.getPaths()) {
                    ISingleTestcaseElementSelection matched = createSelection(path, txnstofind);
                    if (matched!=null) results.add(matched);
                }
            } else {
                for (Object obj : ss.toList()) {
                    ISingleTestcaseElementSelection matched = createSelection(obj, txnstofind);
                    if (matched!=null) results.add(matched);
                }
            }
            // Found transactions are appended after the directly wrapped results, in the order
            // they occur in the displayed testcase.
            findSelections(txnstofind, results);
            return toCompositeSelection(results);
        }
        if (_promote_empty_to_testcase) return createCurrentTestcaseSelection();
        // by default - we return a composite element selection
        return toCompositeSelection(Collections.<ISingleTestcaseElementSelection>emptyList());
    }

    protected ISingleTestcaseMultipleElementsSelection toCompositeSelection(
            List<ISingleTestcaseElementSelection> selections) {
        // Exactly one result is returned unwrapped; zero or several are wrapped, so an empty input
        // yields an empty composite rather than null.
        if (selections.size() == 1) return selections.get(0);
        TestcaseEditorData coredata = _testcase_selection.core_data;
        return new SingleTestcaseMultipleElementsSelection(
                coredata.repository, coredata.testcase,
                _testcase_selection.getDisplayedReplay(), selections);
    }

    private ISingleTestcaseElementSelection createSelection(TreePath path, Set<HttpTransaction> objstofind) {
        Object element = path.getLastSegment();

        /*
         * TransactionSelection always has a parent that's either a WebPage or a
         * TransactionSelection
         */
        if (element instanceof HttpTransaction) {
            // The parent is resolved with a throwaway set, so a group above the transaction adds
            // nothing to the search; only a page or transaction parent counts.
            ISingleTestcaseElementSelection parentselect = createSelection(path.getParentPath(),
                    new HashSet<HttpTransaction>());
            if (parentselect instanceof WebPageSelection) return new TransactionSelection(
                    (WebPageSelection) parentselect, (HttpTransaction) element);
            // A transaction nested under another transaction becomes a CanTransactionSelection
            // built on the parent's selection.
            if (parentselect instanceof TransactionSelection) return new CanTransactionSelection(
                    (TransactionSelection) parentselect, (HttpTransaction) element);
            /*
             * WebPageSelection always has a parent TestcaseSelection
             */
        } else if (element instanceof WebPage) {
            ISingleTestcaseElementSelection parentselect = createSelection(path.getParentPath(),
                    new HashSet<HttpTransaction>());
            if (parentselect instanceof TestcaseSelection) return new WebPageSelection(
                    (TestcaseSelection) parentselect, (WebPage) element);
        }
        // Anything not wrapped above, including a transaction or page whose parent did not
        // resolve, is handled as a lone element.
        return createSelection(element, objstofind);
    }

    private ISingleTestcaseElementSelection createSelection(Object element, Set<HttpTransaction> objstofind) {
        if (element instanceof HTTPTestCase) {
            return createTestcaseSelection((HTTPTestCase) element);
        } else if (element instanceof UrlGroup) {
            UrlGroup group = (UrlGroup) element;
            if (_use_exact_matches) {
                if (group instanceof UrlMatchGroup) objstofind.addAll(((UrlMatchGroup) group).getExactMatches());
            } else {
                objstofind.addAll(group.getGroupedTransactions());
            }
        } else if (element instanceof HttpTransaction) {
            objstofind.add((HttpTransaction)element);
        }
        // Null means nothing was wrapped directly; any transactions still to be located are now in
        // objstofind.
        return null;
    }

    public TestcaseSelection createCurrentTestcaseSelection() {
        TestcaseEditorData coredata = _testcase_selection.core_data;
        return new TestcaseSelection(
                coredata.repository, coredata.testcase,
                _testcase_selection.getDisplayedReplay(),
                "com.dalvinia.plugin.wpicore.editor.WPEditor");
    }

    private TestcaseSelection createTestcaseSelection(HTTPTestCase testcase) {
        HTTPTestCaseReplay replay = _testcase_selection.getDisplayedReplay();
        // A replay is kept only if it belongs to this exact testcase instance. If it does not, the
        // element must be the root testcase itself or null is returned. When the replay matches,
        // the selection still names the root testcase, not the element.
        if (replay!=null && replay.getTestcase() != testcase) replay = null;
        HTTPTestCase roottc = _testcase_selection.core_data.testcase;
        if (replay==null && roottc != testcase) return null;
        Repository repo = _testcase_selection.core_data.repository;
        return new TestcaseSelection(repo, roottc, replay, "com.dalvinia.plugin.wpicore.editor.WPEditor");
    }

    private void findSelections(Set<HttpTransaction> objs, Collection<? super TransactionSelection> selections) {
        // Found transactions are removed from objs, so afterwards the caller's set holds only
        // those never found. The walk stops early once the set is empty.
        if (objs.isEmpty()) return;

        TestcaseSelection root = _testcase_selection.getSelection();
        TransactionIterator ti = new TransactionIterator(_testcase_selection.getDisplayedTestcase());
        ti.seekToBeginningOfTestcase();
        while (ti.next()) {
            HttpTransaction txn = ti.getTransaction();
            // Matching uses the set's equality check, and each hit is wrapped under the context's
            // current testcase selection with the page the iterator is on.
            if (objs.remove(txn)) selections.add(new TransactionSelection(root, ti.getPage(), txn));
            if (objs.isEmpty()) break;
        }
    }
}
