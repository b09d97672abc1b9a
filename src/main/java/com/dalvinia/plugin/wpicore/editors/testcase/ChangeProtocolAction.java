package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContributionFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;
import com.dalvinia.swt.Disposable;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Utils;
import com.dalvinia.util.threads.UILockableObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;

/**
 * Action that allows HTTP transactions to be swapped to use the HTTPS protocol and vice-versa.
 *
 * @see ChangeProtocolOperation
 */
public class ChangeProtocolAction extends ContributionFactory implements RefreshManager.Refreshable, Disposable, ISelectionChangedListener {
    public ChangeProtocolAction() {
        // With no editor there is no selection provider, so refreshNow applies an empty selection
        // and the action starts disabled.
        this( null );
    }
    public ChangeProtocolAction( TestcaseEditor2 editor ) {
        super( TextFactory.getText( "ChangeProtocolAction.label" ),
            WPImageCache.getInstance().getImageDescriptor( "secure.gif" ) );
        setEditor( editor );
        // The refresh manager keeps this action until it is removed explicitly, which dispose
        // does.
        RefreshManager.getInstance().addRefreshableWithExplicitDispose( this );
    }


    /**
     * Sets the editor whose selection state this action listens to. If there was a previous selection provider, it is
     * stopped from sending notifications to this class and the new selection provider is registered to send
     * events to this class.
     *
     * @param editor the new editor source for testcase and transaction selection
     */
    public void setEditor( TestcaseEditor2 editor ) {
        // The old provider is detached before switching, so a previous editor stops driving this
        // action.
        if( _last_selection_provider != null ) {
            _last_selection_provider.removePostSelectionChangedListener( this );
        }
        _editor = editor;
        if( editor != null ) {
            _last_selection_provider = editor.getViewerSelectionProvider();
            _last_selection_provider.addPostSelectionChangedListener( this );
        } else {
            _last_selection_provider = null;
        }
        // Refreshing at once makes enablement reflect the new editor's current selection, or an
        // empty selection when the editor is null.
        refreshNow();
    }

    /**
     * {@inheritDoc Disposable#dispose()}
     * <p>
     * Completely removes the editor instance and this referencing instance as a listener on the
     * {@link RefreshManager}.
     */
    @Override
    public void dispose() {
        super.dispose();
        // Detaches the selection listener and reapplies an empty selection before leaving the
        // refresh manager.
        setEditor( null );
        RefreshManager.getInstance().removeRefreshable( this );
    }

    @Override
    protected List<? extends IContributionItem> createContributionItems() {
        return toContributionItems( _set_http, _set_https );
    }

    /**
     * Returns true if there is an editor with an editing pane whose test case is not read-only.
     */
    private boolean isModificationAllowed() {
        if( _editor == null ) {
            return false;
        }

        TestcaseEditorPane editpane = _editor.getEditingPane();
        if( editpane == null ) {
            return false;
        }
        return !editpane.getTestcaseSelection().isReadOnly();
    }

    /**
     * Returns the final set of transactions on which an operation can be applied or an empty set if the
     * selection is unsupported and requires action disablement (i.e. there is some type that could not be resolved
     * into one or more transactions.)
     * <p>
     * Selected transactions in a tree are only supported when they belong to a web page.
     *
     * @param selection the selection to be modified
     * @return the supported transactions or an empty set if none of the selection can be modified
     */
    private Set<HttpTransaction> getModifiableTransactions( ISelection selection ) {
        // An empty selection or a read-only or missing editor gives an empty set, which disables
        // the action.
        if( selection.isEmpty()
        || !isModificationAllowed() ) {
            return Collections.emptySet();
        }

        // A set drops duplicates, for example when a page and one of its transactions are both
        // selected.
        Set<HttpTransaction> results = new HashSet<HttpTransaction>();
        try {
            if( selection instanceof ITreeSelection ) {
                for( TreePath path : ((ITreeSelection)selection).getPaths() ) {
                    int segments = path.getSegmentCount();
                    Object element = path.getLastSegment();
                    if( element instanceof HttpTransaction ) {
                        // A transaction selected directly in a tree counts only when its parent
                        // segment is a WebPage. For example, [testcase, page, txn] is accepted,
                        // while [txn] alone rejects the whole selection.
                        if( segments < 2 || !(path.getSegment( segments - 2 ) instanceof WebPage) ) {
                            throw new UnsupportedSelection( "CAN Transaction" ); // can only manage web page transactions
                        }
                        results.add( (HttpTransaction)element );
                    } else {
                        // Any other tree element contributes all of its transactions, taking its
                        // modification lock if it has one.
                        results.addAll( getTransactions( element, true ) );
                    }
                }
            }
            else if( selection instanceof IStructuredSelection ) {
                for( Object obj : ((IStructuredSelection)selection).toList() ) {
                    results.addAll( getTransactions( obj, true ) );
                }
            } else {
                // A selection that is not structured cannot be resolved into transactions.
                throw new UnsupportedSelection( selection );
            }
        } catch( UnsupportedSelection unsupported ) {
            // A single unsupported element empties the whole result. A mixed selection therefore
            // disables the action rather than acting on only part of it.
            return Collections.emptySet();
        }
        return results;
    }

    /**
     * Returns the transactions from the given object, acquiring its modification lock (if any) to query it first.
     *
     * @param element the element whose transactions will be returned
     * @param dolock true to permit locking, false to never lock (used during the recursive call made while the
     *     lock is held)
     */
    private static Collection<HttpTransaction> getTransactions( Object element, boolean dolock ) throws UnsupportedSelection {
        // Account for any advanced indirection/lock management.
        if( dolock && element instanceof UILockableObject ) {
            UILockableObject locker = (UILockableObject) element;
            Object lock = locker.getModificationLock();
            // Elements without a lock object are read without synchronizing.
            if( lock != null ) {
                synchronized( lock ) {
                    // The recursive call passes false so the same element is not locked again, and
                    // the type checks below run while the lock is held.
                    return getTransactions( element, false );
                }
            }
        }

        if( element instanceof HttpTransaction ) {
            return Collections.singleton( (HttpTransaction)element );
        }
        if( element instanceof WebPage ) {
            return ((WebPage)element).getTransactions();
        }
        if( element instanceof HTTPTestCase ) {
            return ((HTTPTestCase)element).getTransactions();
        }
        if( element instanceof UrlGroup ) {
            return ((UrlGroup)element).getGroupedTransactions();
        }
        // Any type not listed above rejects the whole selection.
        throw new UnsupportedSelection( element );
    }


    /**
     * {@inheritDoc}
     * <p>
     * Sets the new enablement state based on if the selection contains transactions
     */
    @Override
    public void selectionChanged( SelectionChangedEvent event ) {
        setSelection( event.getSelection() );
    }

    /**
     * Preloads the caches of the subactions with info about the given selection (as if it had been posted) and
     * updates the enablement state based on if the selection contains transactions that can be operated on.
     */
    public void setSelection( ISelection selection ) {
        // Both caches are dropped before the new selection is resolved. If resolving fails, the
        // subactions are then given an empty set.
        _set_http.clearCache();
        _set_https.clearCache();

        Set<HttpTransaction> txns = getModifiableTransactions( selection );
        _set_http.selectTransactions( txns );
        _set_https.selectTransactions( txns );
        // Every transaction is either secure or not, so a non-empty set always leaves at least one
        // subaction enabled.
        setEnabled( !txns.isEmpty() );
    }


    /**
     * {@inheritDoc Refreshable#refreshNow()}
     * <p>
     * Re-applies the current selection of the selection provider, or an empty selection if there is none.
     */
    @Override
    public void refreshNow() {
        ISelection selection = null;
        if( _last_selection_provider != null ) {
            selection = _last_selection_provider.getSelection();
        }
        // A provider may return null; an empty selection is used in that case so the action is
        // disabled.
        if( selection == null ) {
            selection = StructuredSelection.EMPTY;
        }
        setSelection( selection );
    }


    /**
     * Derived Action subclass that knows how to consume a selection and check to see if its operation can be
     * enabled. When the derived action knows it can function in a selection, its text is annotated with the number of
     * transactions it would change the security on. If the state identified by the class is already in place for all
     * transactions in the selection, the action's enablement state is set to false.
     * <p>
     * Execution of the action produces an operation that is run by the current editor's operation helper. The
     * operation only contains the transactions of the selection that are not already in the target state.
     *
     * @see ChangeProtocolOperation
     */
    private class ChangeToProtocolAction extends Action {
        /**
         * Creates an action.
         *
         * @param protocol the name of the protocol (e.g. HTTP) that the inner operation will be creating.
         * @param target true means the operation will make HTTPS transactions, false means the opposite (i.e. HTTP
         *     transactions.)
         */
        ChangeToProtocolAction(String protocol, boolean target ) {
            super( protocol, IAction.AS_CHECK_BOX );
            _base_title = TextFactory.getText( target ? "On" : "Off" ) + " (" + protocol + ')';
            _protocol_name = protocol;
            _target_protocol = target;
        }

        /**
         * Discards the cached set of transactions taken from the most recent selection.
         */
        public void clearCache() {
            _selected_transactions = null;
        }

        /**
         * Forces this instance to use the given transactions when its action is executed and updates its enablement
         * state based on if some transactions are not already converted to the target protocol.
         */
        public void selectTransactions( Set<HttpTransaction> txns ) {
            _selected_transactions = new HashSet<HttpTransaction>();
            // Counts the transactions that already use the target protocol. These are left out of
            // the operation.
            int[] dividedby = { 0 };
            for( HttpTransaction txn : txns ) {
                if( txn.isSecure() == _target_protocol ) { // already uses the target protocol
                    dividedby[0]++;
                }
                else {
                    _selected_transactions.add( txn );
                }
            }

            // The action is checked when any transaction is already in the target state, and
            // enabled when any is not. Example: with 3 HTTPS and 2 HTTP selected, the HTTPS action
            // is checked and enabled with a count of 2.
            setChecked( dividedby[0] > 0 );
            setEnabled( !_selected_transactions.isEmpty() );
            // The count is added to the label only for a mixed selection. When all transactions
            // share one state, the base title is shown.
            if( dividedby[0] > 0 && !_selected_transactions.isEmpty() ) {
                setText( TextFactory.getText( "ChangeProtocolAction.detail_label", new Object[]{ _base_title, _selected_transactions.size() } ) );
            } else {
                setText( _base_title );
            }
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void run() {
            // This relies on _editor and its editing pane being non-null. Enablement required both
            // when the selection was last applied.
            _editor.getEditingPane().getOperationHelper().runOperation(
                new ChangeProtocolOperation(
                    TextFactory.getText( "ChangeProtocolAction.operation", new Object[]{ _selected_transactions.size(), _protocol_name } ),
                    _selected_transactions, _target_protocol
                )
            );
        }

        /**
         * The transactions calculated when a selection is posted to the action.
         * @see #selectTransactions(Set)
         */
        private Set<HttpTransaction> _selected_transactions;

        private final boolean _target_protocol;
        private final String _protocol_name;
        private final String _base_title;
    }


    /**
     * An exception used when the ChangeProtocolAction's selection is not of the type of object that this
     * action can be applied to.
     */
    private static class UnsupportedSelection extends Exception {
        /**
         * Creates an exception with the given description.
         */
        public UnsupportedSelection( String message ) {
            super( message );
        }
        /**
         * Creates an exception with a description of the given selection.
         */
        public UnsupportedSelection( Object element ) {
            this( String.valueOf( Utils.lookupClass( element ) ) );
        }
    }


    /**
     * The action that changes transactions to be non-secure.
     */
    final ChangeToProtocolAction _set_http = new ChangeToProtocolAction( "http".toUpperCase(), false );

    /**
     * The action to use to set HTTPS.
     */
    final ChangeToProtocolAction _set_https = new ChangeToProtocolAction( "https".toUpperCase(), true );

    /**
     * The editor whose selection state can be queried by this action.
     */
    TestcaseEditor2 _editor;

    /**
     * The last selection provider passed to this class, used to remove itself as a listener later.
     */
    private IPostSelectionProvider _last_selection_provider;
}
