/*
 * Wraps a JFace TreeViewer that shows one root data source, with the references of each compound
 * source as its children. The viewer's input is this object, and the nested content provider reads
 * _root_source from it, so the root must be set before the viewer refreshes. Selection events from
 * the viewer are reduced to a list of distinct data sources and passed to the registered tree
 * listeners. setRootDataSource can carry the old selection across a replacement by mapping every
 * segment of every selected path through the replacement context. showSource searches for a source
 * first under the current selection, then from the root.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreePathContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DatasourceTreeViewer implements ISelectionChangedListener {

	/**
	 * Allocate the inner tree viewer.
	 */
	public DatasourceTreeViewer(Composite parent) {
		_viewer = new TreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		_label_provider = new DataSourceLabelProvider();
		_viewer.setLabelProvider(_label_provider);
		_viewer.setContentProvider(_content_provider);
		// The input is this object, so getElements and inputChanged receive the viewer that holds
		// _root_source.
		_viewer.setInput(this);
		_viewer.addSelectionChangedListener(this);
	}

	/**
	 * Returns the SWT control for this tree control, so it can be laid out
	 * by the owner.
	 */
	public Control getControl() {
		return _viewer.getControl();
	}

	/**
	 * Sets _root_source and updates the viewer ...
	 */
	public void setRootDataSource(final DataSource source, final DataSourceReplacementContext context) {
		ISelection selection = null;

		// Without a context, no selection is re-applied after the refresh.
		if (context != null) {
			selection = _viewer.getSelection();

			// Tree selections keep their full paths. Each segment goes through
			// lookupReplacedValue, so a path [r, a] where a maps to a2 becomes [lookup(r), a2].
			if (selection instanceof ITreeSelection) {
				TreePath[] paths = ((ITreeSelection)selection).getPaths();

				for (int p=paths.length-1; p>=0; --p) {
					paths[p] = rebuild(paths[p], context);
				}

				selection = new TreeSelection(paths);
			} else if (selection instanceof IStructuredSelection) {
				Object[] sources = ((IStructuredSelection)selection).toArray();

				for (int s=sources.length-1; s>=0; --s) {
					sources[s] = getNewValue(sources[s], context);
				}

				selection = new StructuredSelection(sources);
			} else {
				selection = null;
			}
		}

		// Assigned before refresh, because the content provider reads this field while it rebuilds
		// the tree.
		_root_source = source;
		_viewer.refresh();
		// Expanding everything makes every nested reference visible, so the paths set here or by
		// showSource can be shown.
		_viewer.expandAll();

		if (selection != null) {
			_viewer.setSelection(selection);
		}
	}

	/**
	 * Returns the mapped DataSource for the given value.  Always returns a value.
	 */
	private static Object getNewValue(Object oldvalue, DataSourceReplacementContext context) {
		// Only DataSource values are looked up in the context. Other segments are returned
		// unchanged.
		if (oldvalue instanceof DataSource) {
			oldvalue = context.lookupReplacedValue((DataSource<?>)oldvalue);
		}
		return oldvalue;
	}

	private static TreePath rebuild(TreePath oldpath, DataSourceReplacementContext context) {
		Object[] newpathelements = new Object[oldpath.getSegmentCount()];

		for (int seg=0; seg<newpathelements.length; ++seg) {
			newpathelements[seg] = getNewValue(oldpath.getSegment(seg), context);
		}

		return new TreePath(newpathelements);
	}

	/**
	 * Selects the given source in the tree without changing the overall parent/child hierarchy.
	 * Returns false if the source does not exist in the tree.
	 */
	public boolean showSource(DataSource new_source) {
		TreePath found = findSource(new_source);
		if (found == null) {
			return false;
		}

		_viewer.setSelection(new TreeSelection(found));
		return true;
	}

	/**
	 * Return best TreePath that can be used to show the new source, or null if it could not be
	 * shown.
	 */
	private TreePath findSource(DataSource<?> new_source) {
		if (_root_source == null) {
			return null;
		}

		// Searches below each selected path first, including the selected element itself. This way
		// a source that appears under several parents is shown in the branch the user is already
		// in.
		ISelection selection = _viewer.getSelection();
		if (selection instanceof ITreeSelection) {
			for (TreePath path : ((ITreeSelection)selection).getPaths()) {
				TreePath found = DatasourceContentProvider.findElement(new_source, path);
				if (found != null) {
					return found;
				}
			}
		}

		// Otherwise does a depth-first search from the root and takes the first match, in
		// reference order.
		return DatasourceContentProvider.findElement(new_source, new TreePath(new DataSource<?>[]{_root_source}));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		ISelection selection = event.getSelection();
		Collection<DataSource> sources = Collections.emptySet();

		// Non-DataSource elements are skipped, and an object selected through two paths is
		// reported once, by identity. An empty or non-structured selection reports an empty set.
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			List<?> select_list = ((IStructuredSelection)selection).toList();

			sources = new ArrayList<DataSource>(select_list.size());

			for (Object o : select_list) {
				if (o instanceof DataSource && !CollectionUtils.containsIdentity(sources, o)) {
					sources.add((DataSource)o);
				}
			}
		}

		// _listener is the implementation obtained from the MethodDispatcher to which the tree
		// listeners are added.
		_listener.selectionChanged(sources);
	}

	static class DatasourceContentProvider implements ITreePathContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof DatasourceTreeViewer) {
				DataSource<?> rootsource = ((DatasourceTreeViewer)inputElement)._root_source;

				// With no root, the tree shows nothing.
				if (rootsource != null) {
					return new DataSource<?>[]{ rootsource };
				}
			}
			return EMPTY_CHILDREN;
		}

		@Override
		public Object[] getChildren(TreePath parentPath) {
			Object ds = parentPath.getLastSegment();
			if (ds instanceof CompoundDataSource) {
				// Children are the compound's references in their order, which is consistent with
				// hasChildren.
				return ((CompoundDataSource<?>)ds).getReferences().toArray();
			} else {
				return EMPTY_CHILDREN;
			}
		}

		@Override
		public boolean hasChildren(TreePath pathp) {
			Object ds = pathp.getLastSegment();
			if (ds instanceof CompoundDataSource) {
				return !((CompoundDataSource<?>)ds).getReferences().isEmpty();
			} else {
				return false;
			}
		}

		@Override
		public TreePath[] getParents(Object element) {
			// Collects every path from the root to the element, because the same source object can
			// be referenced in several places. Each path holds only the ancestors.
			if (_input != null && _input._root_source != null && element instanceof DataSource) {
				ArrayList<TreePath> paths = new ArrayList<TreePath>();
				findParents((DataSource<?>)element, _input._root_source, new ArrayList<DataSource<?>>(), paths);

				return paths.toArray(new TreePath[paths.size()]);
			}

			return new TreePath[0];
		}

		/**
		 * Generic hack needed to setup for recursive methods, see findElement for details.
		 */
		private static <Implementation> void findParents(DataSource<Implementation> find,DataSource<?> topofstack, ArrayList<DataSource<?>> parents, ArrayList<TreePath> paths) {
			// Identity match. The parents list is copied into the path, so the later stack changes
			// do not affect recorded paths.
			if (topofstack == find) {
				paths.add(new TreePath(parents.toArray()));
			} else if (topofstack instanceof CompoundDataSource) {
				// The size is noted before the push, so the entry can be popped after the children
				// are visited and parents stays a stack for the caller's loop.
				int idx = parents.size();

				parents.add(topofstack);

				for (DataSource<?> child : ((CompoundDataSource<?>)topofstack).getReferences()) {
					findParents(find, child, parents, paths);
				}

				parents.remove(idx);
			}
		}

		/**
		 * One of the less painful ways to add a bit of generics safety to the plumbing without introducing wildcards everywhere.
		 */
		public static <Implementation> TreePath findElement(DataSource<Implementation> tofind, TreePath path) {
			final Object seg = path.getLastSegment();

			// Identity match. The returned path ends at tofind.
			if (seg == tofind) {
				return path;
			}

			if (seg instanceof CompoundDataSource) {
				// Depth-first, in reference order. The first path found wins.
				for (DataSource<Implementation> ds : ((CompoundDataSource<Implementation>)seg).getReferences()) {
					TreePath found = findElement(tofind, path.createChildPath(ds));

					if (found != null) {
						return found;
					}
				}
			}

			return null;
		}

		@Override
		public void dispose() {
			_input = null;
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Any input other than a DatasourceTreeViewer clears _input, and so does dispose. In
			// that case getParents returns an empty array.
			if (newInput instanceof DatasourceTreeViewer) {
				_input = (DatasourceTreeViewer)newInput;
			} else {
				_input = null;
			}
		}

		private DatasourceTreeViewer _input;

		private static final Object[] EMPTY_CHILDREN = new Object[0];
	}

	private final TreeViewer _viewer;
	/**
	 * Package-private so the nested content provider can read it through the viewer input.
	 */
	DataSource<?> _root_source;
	private DataSourceLabelProvider _label_provider;
	private final DatasourceContentProvider _content_provider = new DatasourceContentProvider();

	public void addDatasourceTreeListener(DatasourceTreeViewerListener listener) {
		_listener_manger.addTarget(listener);
	}

	public void removeDatasourceTreeListener(DatasourceTreeViewerListener listener) {
		_listener_manger.removeTarget(listener);
	}

	private final MethodDispatcher _listener_manger = new MethodDispatcher(DatasourceTreeViewerListener.class);
	protected final DatasourceTreeViewerListener _listener = (DatasourceTreeViewerListener)MethodDispatcher.getImplementation(_listener_manger);
}
