/*
 * Static helpers that unwrap a single navigator resource into the selection it publishes. The two
 * resolveTo methods build on resolveSingular and keep only a single-testcase or browser testcase
 * result, returning null for anything else.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Turns what the parts publish as a selection into the plug-in's own selection kinds.
 */
public class PeltaNorSelections
{
	/**
	 * A structured selection (e.g. the navigator's) of exactly one navigator resource becomes
	 * that resource's own selection (testcase, dataset, load profile, result...). Anything else,
	 * including a resource without a selection of its own, is returned unchanged.
	 */
	public static ISelection resolveSingular(ISelection selection)
	{
		// A selection already of the plug-in's own kinds is passed back as is.
		if(!(selection instanceof IStructuredSelection) || selection instanceof IRepositoryElementSelection)
			return selection;
		IStructuredSelection structured=(IStructuredSelection)selection;
		// Example: two selected resources, or one plain object, come back unchanged, and
		// resolveToSingleTestcase then gives null for them.
		if(structured.size()!=1 || !(structured.getFirstElement() instanceof NavigatorResource))
			return selection;
		// The wildcard cast is enough, since only getSelection is called.
		ISelection resolved=((NavigatorResource<?>)structured.getFirstElement()).getSelection();
		return resolved!=null ? resolved : selection;
	}

	/**
	 * @return the selection as a selection within one testcase (HTTP or browser), or null.
	 */
	public static ISelection resolveToSingleTestcase(ISelection selection)
	{
		ISelection resolved=resolveSingular(selection);
		if(resolved instanceof ISingleTestcaseMultipleElementsSelection || resolved instanceof BrowserTestcaseSelection)
			return resolved;
		return null;
	}

	/**
	 * @return the selection as a browser testcase selection, or null.
	 */
	public static BrowserTestcaseSelection resolveToBrowser(ISelection selection)
	{
		ISelection resolved=resolveSingular(selection);
		if(resolved instanceof BrowserTestcaseSelection)
			return (BrowserTestcaseSelection)resolved;
		return null;
	}

	/**
	 * Private, so the class is never instantiated.
	 */
	private PeltaNorSelections()
	{
	}
}
