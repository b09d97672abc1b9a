/*
 * Turns a set of selected testcase elements into the targets the user means. When every inherent
 * child of a parent is selected, the children are replaced by the parent, and this repeats until
 * nothing more can be promoted. A selection that holds an element together with one of its
 * ancestors, without all of that ancestor's children, is rejected with IllegalArgumentException.
 * The targets are fixed after construction, and getInherentSelections expands them back into the
 * targets plus all their descendants.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ITestcaseElementTreeSelection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class UserIntentSelection {
    private final Set<ISingleTestcaseElementSelection> _targets;
    private Set<ISingleTestcaseElementSelection> _inherent_selections;

    public UserIntentSelection(IMultipleTestcasesMultipleElementsSelection selection) throws IllegalArgumentException {
        this(selection.getSelectedElements());
    }
    
    public UserIntentSelection(Collection<? extends ISingleTestcaseElementSelection> elements) throws IllegalArgumentException {
        // LinkedHashSet drops duplicates and keeps the caller's order; promoted parents are
        // appended at the end.
        _targets = new LinkedHashSet<ISingleTestcaseElementSelection>(elements);
        promoteParents();
    }
    
    private void promoteParents() throws IllegalArgumentException {
        boolean changed;
        // Example: a page P with requests R1 and R2; selecting R1 and R2 replaces them with P, and
        // a further pass checks whether P's parent can be promoted in turn. The break restarts
        // iteration because changing _targets would invalidate the iterator.
        do {
            changed = false;
            
            for(Iterator<ISingleTestcaseElementSelection> it = _targets.iterator() ; it.hasNext() ; ) {
                ISingleTestcaseElementSelection target = it.next();
                
                ISingleTestcaseElementSelection parent = getPossiblePromotion(target);
                if (parent != null) {
                    Collection<? extends ISingleTestcaseElementSelection> children = parent.getInherentSelections();
                    
                    if (_targets.containsAll(children)) {
                        // Promotion from child(ren) to this the parent 
                        _targets.removeAll(children);
                        _targets.add(parent);
                        changed = true;
                        break;
                    }
                }
                
                // Reached only for targets that were not promoted. Selecting P and R1 alone fails
                // here: P's children are not all present, and walking up from R1 finds P in the
                // targets.
                verifyNoAncestorySelected(target);
            }
        } while (changed);
    }
    
    /** @return an ancestor of the given child that is OK to select or null if none available. */
    protected ISingleTestcaseElementSelection getPossiblePromotion(ISingleTestcaseElementSelection child) {
        return getParent(child);
    }
    
    private void verifyNoAncestorySelected(ISingleTestcaseElementSelection parent) throws IllegalArgumentException {
        // Walks each ancestor up to the first one getParent cannot resolve; the parameter is
        // reused as the walk cursor.
        while((parent = getParent(parent)) != null) {
            if (_targets.contains(parent)) {
                throw new IllegalArgumentException("Cannot select a " + parent.getClass().getSimpleName() + " with only some of it's children");
            }
        }
    }
    
    protected Set<ISingleTestcaseElementSelection> getInherentSelections() {
        // Computed once and cached; the cache stays valid because _targets is not changed after
        // construction.
        if (_inherent_selections == null) {
            _inherent_selections = new HashSet<ISingleTestcaseElementSelection>();
            
            for (ISingleTestcaseElementSelection target : _targets) {
                addInherentSelection(target);
            }
        }
        
        return _inherent_selections;
    }
    
    private void addInherentSelection(ISingleTestcaseElementSelection selection) {
        // Set.add returns false for an element already collected, which stops the recursion from
        // revisiting a shared subtree.
        if (!_inherent_selections.add(selection)) {
            return;
        }
        
        for (ISingleTestcaseElementSelection child : selection.getInherentSelections()) {
            addInherentSelection(child);
        }
    }
    
    public Set<ISingleTestcaseElementSelection> getTargets() {
        return Collections.unmodifiableSet(_targets);
    }
    
    protected static ISingleTestcaseElementSelection getParent(ISingleTestcaseElementSelection selection) {
        // Only tree selections have parents, and a parent that is not itself a single-testcase
        // element selection counts as none, ending any upward walk.
        if (!(selection instanceof ITestcaseElementTreeSelection)) {
            return null;
        } 
        IRepositoryElementSelection repselect = ((ITestcaseElementTreeSelection)selection).getParentSelection();
        
        if (repselect instanceof ISingleTestcaseElementSelection) {
            return (ISingleTestcaseElementSelection)repselect;
        } else {
            return null;
        }
    }
}
