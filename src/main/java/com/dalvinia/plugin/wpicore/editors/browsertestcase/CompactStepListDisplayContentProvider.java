/*
 * Supplies a tree whose single root is the input's testcase. Any ToStep lists its child steps as
 * children, and other elements have none. The input is kept from inputChanged so that getParent
 * can answer for top-level steps.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.realbrowsers.model.steps.ToStep;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CompactStepListDisplayContentProvider implements ITreeContentProvider {
	@Override public void dispose() {
		_input = null;
	}

	@Override public void inputChanged(Viewer viewer, Object old_input, Object new_input) {
		_input = (CompactStepListDisplayInput) new_input;
	}

	@Override public Object[] getChildren(Object element) {
		if (element instanceof ToStep) {
			return ((ToStep) element).getChildSteps().toArray();
		} else {
			return new Object[0];
		}
	}

	@Override public Object[] getElements(Object stepped_testcase) {
		CompactStepListDisplayInput input = (CompactStepListDisplayInput) stepped_testcase;
		return new Object[] {input.getTestcase()};
	}

	@Override public Object getParent(Object thing) {
		// Only direct children of the testcase get a parent, which is the input; every other
		// element reports null.
		if (_input.getTestcase().getChildSteps().contains(thing)) {
			return _input;
		} else {
			return null;
		}
	}

	@Override public boolean hasChildren(Object element) {
		// Builds the full children array just to test whether it is empty.
		return getChildren(element).length > 0;
	}

	private CompactStepListDisplayInput _input;
}
