/*
 * Selection of a browser testcase plus a subset of its steps, together with a browser
 * specification and the owning repository. Instances come only from the validating factory, which
 * checks that every given step belongs to the testcase, and from withSteps, which copies the
 * testcase, spec and repository onto a new step list. At construction the step list is converted
 * to Step objects and frozen. The size, list, array, iterator and first-element views all read
 * that list, while isEmpty returns false regardless. Derived forms return new selections rather
 * than changing this one, and asModifiableCollection hands edits to the step-modification
 * operation.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.IModifiableCollection;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.ModifyStepsOperation;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.steps.ToSteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseFacade;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * An ISelection for a testcase and a subset of its steps.
 */
public class BrowserTestcaseSelection implements ITestcaseSelection, IRepositoryElementSelection, IStructuredSelection {

	/**
	 * The testcase to which the steps belong.
	 */
	private SteppedTestcase _testcase;

	/**
	 * Suggested specification of browser rendering
	 */
	private BrowserSpecification _browser_spec;

	/**
	 * The selected steps from the reference testcase.
	 */
	private List<Step> _steps;

	private Repository _repository;

	private BrowserTestcaseSelection(
			List<? extends ToStep> to_steps,
			BrowserSpecification browser_spec,
			SteppedTestcase testcase, 
			Repository repository) {
		// Each ToStep is converted to a Step; a null entry is rejected with a NullPointerException
		// that names the whole list, and the copy is wrapped unmodifiable so callers of getSteps
		// cannot alter the selection.
		List<Step> steps = new ArrayList<Step>();
		for (ToStep step : to_steps) {
			if (step == null) {
				throw new NullPointerException("contains null: " + to_steps);
			}
			steps.add(step.toStep());
		}
		_steps = Collections.unmodifiableList(steps);
		_testcase = testcase;
		_browser_spec = browser_spec;
		_repository = repository;
	}

	public static BrowserTestcaseSelection createSteppedTestcaseSelection(List<? extends ToStep> steps,
			BrowserSpecification spec, ToSteppedTestcase testcase, Repository repository) {
		// A null step list is treated as empty, which gives a selection with no steps.
		if (steps == null) {
			steps = new ArrayList<ToStep>();
		}
		for (ToStep s : steps) {
			// Each step must be contained in the testcase's root step as decided by its contains
			// method; otherwise IllegalArgumentException is thrown.
			if (!testcase.toStep().contains(s))
				throw new IllegalArgumentException("Step not in testcase.");
		}
		return new BrowserTestcaseSelection(Steps.toSteps(steps), spec, testcase.toSteppedTestcase(), repository);
	}

	// - - - - - - - - -

	@Override
	public String toString() {
		return "testcase=" + _testcase.getName() + ", repository=" + getRepository().getFilePath();
	}

	/**
	 * @return the testcase
	 */
	public SteppedTestcase getTestcase() {
		return _testcase;
	}

	@Override
	public ITestcase getITestcase() {
		return _testcase;
	}

	/**
	 * @return the steps
	 */
	public List<Step> getSteps() {
		return _steps;
	}

	public Collection<StepID> getStepIds() {
		// Collecting into a set means duplicate steps collapse to one id and the order is lost.
		HashSet<StepID> result = new HashSet<StepID>();
		for (Step step : _steps) {
			result.add(step.toStepID());
		}
		return result;
	}

	public BrowserTestcaseFacade getTestcaseFacade() {
		return new BrowserTestcaseFacade(getTestcase());
	}

	public List<BrowserStepFacade> getStepFacades() {
		// A fresh facade over the testcase is built on each call and then searched for the facades
		// of the selected steps.
		return getTestcaseFacade().find(getSteps());
	}

	public boolean includesRootElement() {
		// True when the testcase's own root step is among the selected steps, compared by StepID.
		return getStepIds().contains(getTestcase().toStepID());
	}

	private BrowserTestcaseSelection asNotEmpty() {
		// An empty selection is widened to every descendant of the testcase root; a non-empty one
		// is returned unchanged.
		if (_steps.size() > 0)
			return this;
		return withSteps(Steps.getAllDescendants(_testcase.toStep()));
	}

	public BrowserTestcaseSelection simplify() {
		return withSteps(Steps.simplify(getSteps()));
	}

	public BrowserTestcaseSelection withAllDescendents() {
		return withSteps(Steps.getAllDescendants(getSteps()));
	}

	public BrowserSpecification getBrowserSpecification() {
		return _browser_spec;
	}

	public IModifiableCollection<Step> asModifiableCollection() {
		// Captured once, so get and modify both work on the same fixed step list, which is every
		// descendant when nothing was selected.
		final List<Step> steps = asNotEmpty().getSteps();
		return new IModifiableCollection<Step>() {

			@Override
			public List<Step> get() {
				return Collections.unmodifiableList(steps);
			}

			@Override
			public void modify(Modification<Step> modification) {
				// Builds a step-modification operation over a selection narrowed to the captured
				// steps, with the text looked up by key as its label, and runs it at once.
				ModifyStepsOperation.doNow(ModifyStepsOperation.modifySteps(
						TextFactory.getText("MultiplexedStepDisplay.mass_edit_think_times"),
						BrowserTestcaseSelection.this.withSteps(steps), modification));
			}
		};
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredSelection#getFirstElement()
	 */
	@Override
	public Object getFirstElement() {
		// Returns null for a selection with no steps, even though isEmpty still reports false.
		if (this.size() > 0)
			return this.getSteps().get(0);
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredSelection#iterator()
	 */
	@Override
	public Iterator iterator() {
		return this.getSteps().iterator();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredSelection#size()
	 */
	@Override
	public int size() {
		return this.getSteps().size();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredSelection#toArray()
	 */
	@Override
	public Object[] toArray() {
		return this.getSteps().toArray();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredSelection#toList()
	 */
	@Override
	public List toList() {
		return this.getSteps();
	}

	/**
	 * Keeps the testcase, browser spec and repository and replaces only the steps; unlike the
	 * factory, it does not check that the steps belong to the testcase.
	 */
	public BrowserTestcaseSelection withSteps(List<? extends ToStep> list) {
		return new BrowserTestcaseSelection(list, _browser_spec, _testcase, _repository);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelection#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		// Reports non-empty even with zero steps; callers that need the count use size.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection#getRepository()
	 */
	@Override
	public Repository getRepository() {
		return _repository;
	}
}
