/*
 * Contract for the tree behind a field viewer. estimateWorkSize sizes the progress work, then
 * build fills in the elements, after which getRoots supplies the viewer input. findElement and
 * updateElements let edits reach existing elements without a full rebuild.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * The tree of {@link FieldElement}s a {@link FieldViewer} shows for a set of fields: flat, or
 * following the fields' hierarchy. It is built in the background, then set as the viewer input.
 */
public interface FieldStructure
{
	/**
	 * Top-level elements, available once build has run.
	 */
	FieldElement[] getRoots();

	HTTPTestCase getTestcase();

	FieldViewerCustomizeData getCustomizations();

	/** The units of work {@link #build} reports. */
	int estimateWorkSize();

	/** Builds the elements; may take long. */
	void build(IProgressMonitor monitor);

	/** The fields the structure was made for. */
	IStructuredSelection getFields();

	/** The element showing the field, or <code>null</code>. */
	FieldElement findElement(FieldFacade field);

	/** Brings the elements of the changed fields up to date in the viewer. */
	void updateElements(Collection<FieldChange> changes, TreeViewer viewer);
}
