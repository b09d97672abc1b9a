/*
 * Flattens any input a viewer is given (collections, composites and wrappers) into one array of
 * HTTP transactions. It also turns later structural changes in the model into add or remove calls
 * on a table viewer. Flattening recurses through nested containers and holds each lockable
 * object's modification lock while walking it. The introduce and discard hooks look up the current
 * viewer association and schedule ViewerUpdate jobs: for table viewers they add or remove only the
 * affected transactions, and for any other viewer they schedule a general update.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;
import com.dalvinia.jface.viewers.TypedContentProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.threads.UILockableObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.jface.viewers.AbstractTableViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * An implementation of the IStructuredContentProvider that aggregates all
 * HTTPTransactions in the input elements so that they can be uniformly displayed.
 */
public class TransactionContentProvider extends BaseTestcaseElementContentProvider implements IStructuredContentProvider, TypedContentProvider {

    @Override
	public Object[] getElements(Object inputElement) {
        ArrayList<HttpTransaction> results = new ArrayList<HttpTransaction>();
        // Starts with trylock true, so the top-level input is locked if it is lockable.
        flatten(inputElement, results, true);
        return results.toArray();
    }

    private static void flatten(Object element, ArrayList<HttpTransaction> results, boolean trylock) {
        // Unwraps repeatedly, so a wrapper around a wrapper reaches the real object before any
        // type check.
        while (element instanceof CompositeWrapper) {
            element = ((CompositeWrapper)element).getWrappedObject();
        }

        // The inner call passes trylock false, so the same element is not locked again, which
        // would otherwise recurse forever. Its children are visited with true, so each nested
        // lockable object takes its own lock while the parent's is held. A null lock means the
        // element is walked unlocked.
        if (trylock && (element instanceof UILockableObject)) {
            Object lock = ((UILockableObject)element).getModificationLock();
            if (lock != null) {
                synchronized (lock) {
                    flatten(element, results, false);
                }
                return;
            }
        }
        // Collections are checked before iComposite, so an object that is both is walked as a
        // collection.
        if (element instanceof Collection) {
            Collection<?> col = (Collection<?>)element;
            // ensureCapacity sets a minimum total capacity, not extra room, so this is only a
            // hint; nested children can push the list past it.
            results.ensureCapacity(col.size());
            for (Object o : col) {
                flatten(o, results, true);
            }
        } else if (element instanceof iComposite) {
            iComposite comp = (iComposite)element;
            results.ensureCapacity(comp.getCompositeSize());
            Enumeration<?> children = comp.getChildren();
            while (children.hasMoreElements()) {
                Object n = children.nextElement();
                flatten(n, results, true);
            }
        } else if (element instanceof HttpTransaction) {
            results.add((HttpTransaction)element);
        }
    }

	/**
	 * Returns true only for element types other than web pages and wrappers; handled changes,
	 * non-table viewers and a missing association all return false.
	 */
	protected boolean introduceElement(iComposite parent, iComposite element, Integer index_hint) {
        ViewerAssociation viewer = getCurrentAssociation();
        if (viewer == null) {
            return false;
        } else if (!(viewer._viewer instanceof AbstractTableViewer)) {
            // The incremental add below needs an AbstractTableViewer, so any other viewer gets a
            // general ViewerUpdate instead.
            new ViewerUpdate(viewer).schedule();
            return false;
        }
        if (element instanceof WebPage) {
            WebPage wp = (WebPage)element;
            List<HttpTransaction> txnlist = wp.getTransactions();
            // The transactions are copied into an array now, so the scheduled update adds the ones
            // present at this moment even if the page changes before the update runs.
            final HttpTransaction[] txns = txnlist.toArray(new HttpTransaction[txnlist.size()]);
            new ViewerUpdate(viewer) {

                @Override
                public void update(Viewer viewer) {
                    ((AbstractTableViewer)viewer).add(txns);
                }
            }.schedule();
        } else if (element instanceof CompositeWrapper) {
            Object child = unwrap((CompositeWrapper)element);
            // A wrapper that does not hold a transaction schedules nothing and still returns
            // false.
            if (child instanceof HttpTransaction) {
                final HttpTransaction txn = (HttpTransaction)child;
                new ViewerUpdate(viewer) {

                    @Override
                    public void update(Viewer viewer) {
                        ((AbstractTableViewer)viewer).add(txn);
                    }
                }.schedule();
            }
        } else {
            return true;
        }
        return false;
    }

	/**
	 * Works like introduceElement with the same return rules, but removes the page's or wrapper's
	 * transactions from the table instead of adding them.
	 */
	protected boolean discardElement(iComposite parent, iComposite element, Integer index) {
        ViewerAssociation viewer = getCurrentAssociation();
        if (viewer == null) {
            return false;
        } else if (!(viewer._viewer instanceof AbstractTableViewer)) {
            new ViewerUpdate(viewer).schedule();
            return false;
        }
        if (element instanceof WebPage) {
            WebPage wp = (WebPage)element;
            List<HttpTransaction> txnlist = wp.getTransactions();
            final HttpTransaction[] txns = txnlist.toArray(new HttpTransaction[txnlist.size()]);
            new ViewerUpdate(viewer) {

                @Override
                public void update(Viewer viewer) {
                    ((AbstractTableViewer)viewer).remove(txns);
                }
            }.schedule();
        } else if (element instanceof CompositeWrapper) {
            Object child = unwrap((CompositeWrapper)element);
            if (child instanceof HttpTransaction) {
                final HttpTransaction txn = (HttpTransaction)child;
                new ViewerUpdate(viewer) {

                    @Override
                    public void update(Viewer viewer) {
                        ((AbstractTableViewer)viewer).remove(txn);
                    }
                }.schedule();
            }
        } else {
            return true;
        }
        return false;
    }

    public ClassSet<?> getElementTypes() {
        return TYPES;
    }

    /**
     * The only element type this provider yields, matching what getElements returns.
     */
    private static final ClassSet<HttpTransaction> TYPES = ClassSet.just(HttpTransaction.class);
}
