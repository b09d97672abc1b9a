/*
 * Turns a set of selected testcase elements into a list of undoable removals, and hands the
 * removed elements to a caller as an array. The constructor builds one Removeable per target of
 * the MoveSelection. A transaction is detached from its web page, and a web page is detached from
 * its root or replay testcase. getElements removes each element in list order and collects it.
 * restoreElements is meant to follow a getElements call: it puts the elements back in reverse
 * order, so the index each one recorded during removal is valid again when it returns.
 * getElementType reports a common element class for the destination to check against.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.UserIntentSelection;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * ElementSource used for moves.  Each selected element is removed from its
 * current parent when the elements are requested, and put back at its
 * original position when the elements are restored.
 */
public class ElementMoveSource implements ElementSource {


    /**
     * Wraps the raw selection in a MoveSelection, so that the UserIntentSelection rules, including
     * the transaction-to-page promotion hook below, decide which elements become targets.
     */
    public ElementMoveSource(IMultipleTestcasesMultipleElementsSelection selection) throws IllegalArgumentException {
        this(new MoveSelection(selection));
    }

    public ElementMoveSource(MoveSelection selection) throws IllegalArgumentException {
        _move_selection = selection;
        // An empty target set is rejected here, so every later method can rely on at least one
        // Removeable existing.
        Set<ISingleTestcaseElementSelection> elements = selection.getTargets();
        if (elements.isEmpty()) {
            throw new IllegalArgumentException("need at least 1 element to move");
        }
        // One Removeable per target, in the iteration order of the target set; that order decides
        // both the removal order and the order of the returned array.
        _removals = new ArrayList<Removeable>(elements.size());
        for (ISingleTestcaseElementSelection element : elements) {
            // Only transaction and web page selections can be moved; any other selection type
            // rejects the whole move, not just that element.
            if (element instanceof TransactionSelection) {
                TransactionSelection ts = (TransactionSelection)element;
                _removals.add(
                    new RemoveableTransaction(ts.getTransaction(), ts.getWebPage()));
            } else if (element instanceof WebPageSelection) {
                WebPageSelection wps = (WebPageSelection)element;
                _removals.add(
                    new RemoveableComposite(wps.getWebPage(), wps.getRootOrReplayTestcase()));
            } else {
                throw new IllegalArgumentException("Unsupported type for move: " + element.getClass());
            }
        }
    }

    /**
     * Selection as seen by a move: it lets a selected transaction be promoted to its page
     * selection, and answers which elements will move and which of their parents must not be drop
     * targets.
     */
    public static class MoveSelection extends UserIntentSelection {
        
        public MoveSelection(IMultipleTestcasesMultipleElementsSelection selection)
                throws IllegalArgumentException {
            super(selection);
        }
        
        public MoveSelection(Collection<? extends ISingleTestcaseElementSelection> elements) throws IllegalArgumentException {
            super(elements);
        }

        /**
         * A transaction selection offers its parent page selection as the candidate promotion;
         * every other selection offers none.
         */
        @Override
        protected ISingleTestcaseElementSelection getPossiblePromotion(
                ISingleTestcaseElementSelection child) {
            if (child instanceof TransactionSelection) {
                return ((TransactionSelection)child).getParentSelection();
            }
            return null;
        }
        
        /**
         * Membership in the inherent selections; drop contexts use this to refuse a drop onto an
         * element that is itself being moved.
         */
        public boolean willBeMoved(ISingleTestcaseElementSelection selection) {
            return getInherentSelections().contains(selection);
        }
     
        /**
         * Computed lazily once and cached; targets without a parent are skipped. The cache is
         * never rebuilt, so it reflects the targets at the first call, and the unmodifiable
         * wrapper keeps callers from altering the shared cached set.
         */
        public Set<ISingleTestcaseElementSelection> getTargetImmediateAncestory() {
            if (_immediate_ancestors == null) {
                _immediate_ancestors = new HashSet<ISingleTestcaseElementSelection>();
                for (ISingleTestcaseElementSelection target : getTargets()) {
                    ISingleTestcaseElementSelection parent = getParent(target);
                    if (parent != null) {
                        _immediate_ancestors.add(parent);
                    }
                }
                _immediate_ancestors = Collections.unmodifiableSet(_immediate_ancestors);
            }
            return _immediate_ancestors;
        }
        
        private Set<ISingleTestcaseElementSelection> _immediate_ancestors;
    }
    
    public MoveSelection getSelection() {
        return _move_selection;
    }

    
    /**
     * Each Removeable detaches its element and appends it to txns, so the array order matches the
     * order of _removals.
     */
    public iComposite[] getElements(boolean firsttime) {
        List<iComposite> txns = new ArrayList<iComposite>();
        for (Removeable rm : _removals) {
            rm.moveTo(txns, firsttime);
        }
        return txns.toArray(new iComposite[txns.size()]);
    }

    /**
     * Walks backwards so the last removal is undone first. With two transactions at indexes 2 and
     * 3 of one page, removing the first records 2 and removing the second then records 2 as well.
     * Restoring in reverse puts the second back at 2, then the first at 2, which pushes the second
     * to 3 and rebuilds the original order.
     */
    public void restoreElements() {
        ListIterator<Removeable> li = _removals.listIterator(_removals.size());
        while (li.hasPrevious()) {
            li.previous().restore();
        }
    }

    /**
     * Folds the types: the first becomes the result, and a later type that the result is
     * assignable from keeps it. Two types that are both iComposite widen to iComposite, and
     * anything else gives Object. For example, only transactions give HttpTransaction.class, and
     * two pages of the same class give that class.
     */
    public Class<?> getElementType() {
        Class<?> type = null;
        for (Removeable rem : _removals) {
            Class<?> remtype = rem.getElementType();
            if (type == null) {
                type = remtype; 
                continue;
            }
            if (type.isAssignableFrom(remtype)) {
                continue;
            }
            if (iComposite.class.isAssignableFrom(type)
                    && iComposite.class.isAssignableFrom(remtype)) {
                type = iComposite.class;
            } else {
                return Object.class;
            }
        }
        return type;
    }

    /**
     * Removes a transaction from its page by index and remembers both the index and the removed
     * object. restore demands a prior moveTo, then resets the state, so a second restore in a row
     * throws IllegalStateException.
     */
    static class RemoveableTransaction implements Removeable {
        
        public RemoveableTransaction(HttpTransaction txn, WebPage parent) {
            _transaction = txn;
            _page = parent;
        }
        
        public void moveTo(Collection<iComposite> target, boolean firsttime) {
            // The index is looked up at removal time, not at construction, so it accounts for
            // earlier removals from the same page in this pass.
            _index = _page.findTransaction(_transaction);
            if (_index < 0) {
                throw new IllegalStateException(
                    "page does not contain transaction to remove");
            }
            // The object returned by the page's remove is what goes to the caller and what restore
            // later re-adds.
            _removed = _page.remove(_index);
            target.add(_removed);
        }
        
        public void restore() {
            if (_removed == null) {
                throw new IllegalStateException();
            }
            _page.add(_removed, _index);
            _removed = null;
            _index = -1;
        }
        
        public Class<?> getElementType() {
            return HttpTransaction.class;
        }
        
        final WebPage _page;
        final HttpTransaction _transaction;
        private int _index = -1;
        private iComposite _removed;
    }
    

    
    /**
     * Removes an element from any iComposite parent and remembers its index. Unlike the
     * transaction variant, restore keeps no state check and re-adds the element at the recorded
     * index on each call.
     */
    static class RemoveableComposite implements Removeable {
        
        RemoveableComposite(iComposite element, iComposite parent) {
            _element = element;
            _parent = parent;
        }
        
        public void moveTo(Collection<iComposite> target, boolean firsttime) {
            _removal_index = _parent.indexOf(_element);
            if (_removal_index < 0) {
                throw new IllegalStateException(_element + " does not exist in parent " + _parent);
            }
            _parent.remove(_element);
            target.add(_element);
        }
        
        public void restore() {
            _parent.add(_element, _removal_index);
        }    
        
        public Class<?> getElementType() {
            return _element.getClass();
        }
        
        private final iComposite _element;
        private final iComposite _parent;
        private int _removal_index;
    }
    
    /**
     * Contract for one undoable removal: moveTo detaches the element and appends it to the target,
     * restore reinserts it, and getElementType reports its class.
     */
    interface Removeable {
        void moveTo(Collection<iComposite> target, boolean firsttime);
        void restore();
        Class<?> getElementType();
    }
    
    /**
     * Ordered list whose forward order is used for removal and whose reverse order is used for
     * restoring.
     */
    private final List<Removeable> _removals;
    private final MoveSelection _move_selection;
}
