/*
 * Builds an ordered URL tree over testcase elements, using TestcaseElementTreeContentProvider for
 * its contents and a title-column label provider when no columns are used. The visibility setters
 * forward to that content provider. Selections set from outside pass through a retargetable
 * post-selection provider. It moves each selected element up to the nearest ancestor whose parent
 * still reports children, so a selection naming a hidden element lands on a shown row before it
 * reaches the viewer.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ITestcaseElementTreeSelection;
import com.dalvinia.plugin.wpicore.selections.RetargetablePostSelectionProvider;
import com.dalvinia.plugin.wpicore.selections.TestcaseElementsSelection;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Composite;

public class OrderedUrlTree extends AbstractTreeUrlViewer
{
	public OrderedUrlTree(Composite parent, int style, boolean using_columns)
	{
		super(parent, style, using_columns);

        _viewer.setUseHashlookup(true);
		_viewer.setContentProvider(new TestcaseElementTreeContentProvider());

		if (!using_columns)
			_viewer.setLabelProvider(new TestcaseElementTitleColumn().getLabelProvider(_viewer));

		_selection_provider.setSelectionProvider(_viewer);
	}

	TestcaseElementTreeContentProvider getTestcaseElementContentProvider()
	{
		// The cast holds because the constructor installs this provider type; replacing the
		// content provider would break the setters below.
		return (TestcaseElementTreeContentProvider)_viewer.getContentProvider();
	}
	
	public void setHideLonelyTransactions(boolean hide)
	{
		getTestcaseElementContentProvider().setHideLonelyTransactions(hide);
	}
	
	public void setShowCanTransactions(boolean showcan)
	{
		getTestcaseElementContentProvider().setShowCanTransactions(showcan);
	}
	
	public void setShowPendingTransactions(boolean showpending)
	{
		getTestcaseElementContentProvider().setShowPendingTransactions(showpending);
	}

	@Override
	public IPostSelectionProvider getPostSelectionProvider()
	{
		return _selection_provider;
	}

	private final RetargetablePostSelectionProvider<IPostSelectionProvider> _selection_provider = new RetargetablePostSelectionProvider<IPostSelectionProvider>()
	{
		/**
		 * Adjusts the path to "unhidden" the current path.  This will return a parent path that is
		 * not hidden, if the provided path is hidden, or the path provided directly if it is not
		 * hidden.
		 */
		private TreePath toUnhiddenPath(TreePath path)
		{
			final TestcaseElementTreeContentProvider content_provider = getTestcaseElementContentProvider();
			TreePath parent = path;
			// Climbs while the parent reports no children, meaning the current element is hidden
			// beneath it, and stops at a parent with children or at the top. For [testcase, page,
			// url], where page has no children and testcase has some, the result is [testcase,
			// page].
			do
			{
				path = parent;
				parent = path.getParentPath();
			}
			while (parent != null && parent.getSegmentCount() != 0 && !content_provider.hasChildren(parent.getLastSegment()));
			// Returned unchanged when no climb happens, which setSelection detects by identity.
			return path;
		}
		
		private ISingleTestcaseElementSelection toUnhiddenSelection(ISingleTestcaseElementSelection selection)
		{
			final TestcaseElementTreeContentProvider content_provider = getTestcaseElementContentProvider();
			IRepositoryElementSelection parent = selection;
			if (!(selection instanceof ITestcaseElementTreeSelection))
				return selection;

			ITestcaseElementTreeSelection node = (ITestcaseElementTreeSelection) selection;
			// Same climb as toUnhiddenPath, over parent selections: keep going up while the parent
			// is a single-element selection whose element has no children.
			for (;;)
			{
				if (!(parent instanceof ITestcaseElementTreeSelection))
					break;
				node = (ITestcaseElementTreeSelection) parent;
				parent = node.getParentSelection();

				if (parent instanceof ISingleTestcaseElementSelection && !content_provider.hasChildren(((ISingleTestcaseElementSelection)parent).getFirstElement()))
					continue;
				break;
			}
			
			return node;
		}
		
		@Override
		public void setSelection(ISelection selection)
		{
			if (selection instanceof ITreeSelection)
			{
				// The new set is made only at the first changed path and seeded with the unchanged
				// paths before it, so a selection needing no change is passed on as is.
				Set<TreePath> newpaths = null;

				ITreeSelection tree_selection = (ITreeSelection) selection;
				TreePath[] paths = tree_selection.getPaths();
				for (int i=0;i<paths.length;i++)
				{
					TreePath unhidden = toUnhiddenPath(paths[i]);
					if (newpaths != null)
						newpaths.add(unhidden);
					else if (unhidden != paths[i])
					{
						// LinkedHashSet keeps the selection order and merges paths that climbed to
						// the same ancestor, such as two URLs under one hidden page.
						newpaths = new LinkedHashSet<TreePath>(paths.length);
						newpaths.addAll(Arrays.asList(paths).subList(0, i));
						newpaths.add(unhidden);
					}
				}
				if (newpaths != null)
				{
					// Keeps the original element comparer when there is one, so the rebuilt
					// selection compares elements the same way.
					IElementComparer comparer = null;
					if (tree_selection instanceof TreeSelection)
						comparer = ((TreeSelection)tree_selection).getElementComparer();
					
					selection = new TreeSelection(
							newpaths.toArray(new TreePath[newpaths.size()]),
							comparer
					);
				}
			}
			else if (selection instanceof ISingleTestcaseElementSelection)
				selection = toUnhiddenSelection((ISingleTestcaseElementSelection)selection);
			else if (selection instanceof IMultipleTestcasesMultipleElementsSelection)
			{
				Set<ISingleTestcaseElementSelection> selections = new LinkedHashSet<ISingleTestcaseElementSelection>();
				boolean changed = false;
				for (final ISingleTestcaseElementSelection childselection : 
					((IMultipleTestcasesMultipleElementsSelection)selection).getSelectedElements())
				{
					ISingleTestcaseElementSelection unhidden = toUnhiddenSelection(childselection);
					// Compared by identity: toUnhiddenSelection returns its argument when nothing
					// climbs, so a new combined selection is built only if some element moved.
					changed |= (unhidden != childselection);
					selections.add(unhidden);
				}
				if (changed)
					selection = new TestcaseElementsSelection(selections);
			}
			super.setSelection(selection);
		}	
	};
	
    public static final int LEVEL_TESTCASE = 1;
    public static final int LEVEL_WEBPAGE  = 2;
    public static final int LEVEL_URL      = 3;
}
