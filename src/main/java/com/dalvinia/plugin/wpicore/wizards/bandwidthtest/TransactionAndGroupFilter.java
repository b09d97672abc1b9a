/*
 * Adapter that lets one TransactionFilter also serve as a JFace ViewerFilter for the URL viewer,
 * so the same rule decides what the analysis uses and what the viewer shows.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A transaction filter that also filters the URL viewer: transactions are judged by
 * select(HttpTransaction), any other element passes.
 */
abstract class TransactionAndGroupFilter extends ViewerFilter implements TransactionFilter {
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof HttpTransaction) {
			return select((HttpTransaction)element);
		}
		// Non-transaction elements such as group rows always pass, so a group stays in the viewer
		// even when none of its transactions pass.
		return true;
	}
}
