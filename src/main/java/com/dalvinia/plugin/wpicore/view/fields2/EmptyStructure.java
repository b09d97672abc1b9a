package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * A field structure that contains no fields.
 */
public class EmptyStructure implements FieldStructure {

	protected FieldViewerCustomizeData _customizations;
	protected FieldViewerContext _context;
	protected IStructuredSelection _selection;
	protected FieldElement[] _roots;
	protected HTTPTestCase _testcase;

	/**
	 * Constructor
	 */
	public EmptyStructure() {
		super();
		_customizations = null;
		_context = null;
		_testcase = null;
		_selection = new StructuredSelection();
		_roots = new FieldElement[0];
	}
	
	/**
	 * _roots is left null here. A subclass must assign it before getRoots or findElement is used,
	 * since findElement iterates it.
	 */
	protected EmptyStructure(IStructuredSelection selection, HTTPTestCase testcase, FieldViewerCustomizeData customizations, FieldViewerContext context) {
		super();
		_selection = selection;
		_testcase = testcase;
		_customizations = customizations;
		_context = context;
	}

	/**
	 * Return the roots of the structure.
	 * @return the roots
	 */
	@Override
	public FieldElement[] getRoots() {
		return _roots;
	}
	
	@Override
	public HTTPTestCase getTestcase() {
		return _testcase;
	}

	/**
	 * Return the field customizations
	 */
	@Override
	public FieldViewerCustomizeData getCustomizations() {
		return _customizations;
	}
	
	/**
	 * Return the field tree viewer context.
	 */
	public FieldViewerContext getContext() {
		return _context;
	}

	/**
	 * @return the estimated work size
	 */
	@Override
	public int estimateWorkSize() {
		// The work size is the number of selected items, not the number of fields beneath them.
		return _selection.size();
	}

	/**
	 * There is nothing to build; simply mark the monitor as done.
	 * @param monitor the progress monitor
	 */
	@Override
	public void build(IProgressMonitor monitor) {
		// monitor must not be null. done() is called without a prior beginTask.
		monitor.done();
	}

	/**
	 * @return the selection of fields
	 */
	@Override
	public IStructuredSelection getFields() {
		return _selection;
	}

	/**
	 * Return the element for the specified field facade
	 * @param child_facade the facade
	 * @return the element
	 */
	@Override
	public FieldElement findElement(FieldFacade child_facade) {
		//Check each root, then search beneath it
		for(FieldElement element : _roots) {
			// Each root is matched by equals before its own subtree is searched depth first. When
			// a facade appears twice, the earliest match in that order wins.
			if (element.getField().equals(child_facade)) {
				return element;
			}
			FieldElement found = element.findElement(child_facade);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Nothing to update in this structure.
	 * @param changes the collection of changes to be applied
	 */
	@Override
	public void updateElements(Collection<FieldChange> changes, TreeViewer viewer) {
	}
	
}
