/*
 * Callback interface a field viewer uses to report opening, selection, requests to show in the
 * editor, and a completed display; each event carries the selection with its repository and
 * testcase.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.viewers.StructuredSelection;

/** Told what the user does in a {@link FieldViewer}. */
public interface FieldViewerListener
{
	/** Fields were opened (double-clicked). */
	void onOpen(StructuredSelection selection, Repository repository, HTTPTestCase testcase);

	/**
	 * The selected fields changed.
	 */
	void onSelection(StructuredSelection selection, Repository repository, HTTPTestCase testcase);

	/** The user asked to see the fields' transaction in the testcase editor. */
	void onShowInEditor(StructuredSelection selection, Repository repository, HTTPTestCase testcase);

	/** The viewer's content was built and shown. */
	void displayComplete();
}
