/*
 * Wires the cut, copy, paste, paste-into-new-page and delete commands to one testcase editor pane.
 * The constructor creates a clipboard that lives as long as the pane's control and registers three
 * selection listeners. The URL viewer's post selection refreshes the copy manager. The element
 * selection adapter prepares a move source and re-evaluates cut, copy and delete enablement. The
 * pane's selection provider sets the paste target and re-evaluates both paste handlers. Cut, paste
 * and delete run a TestcaseStructuralModificationOperation through the pane's operation helper,
 * and attachHandlers and addContributions expose the five handlers to the workbench.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.OperationHelper;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseElementSelectionProviderAdapter;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseSelectionContext;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Adapter between commands and cut/copy/paste/delete operations on a testcase.
 */
public class TestcaseStructuralModificationCommandManager {
    /**
     * Every handler field is assigned before any listener is registered, so a selection event
     * raised during registration already finds the handlers built.
     */
    public TestcaseStructuralModificationCommandManager(final TestcaseEditorPane pane) {
        final Control ctrl = pane.getControl();
        _clipboard = new Clipboard(ctrl.getDisplay());
        // An SWT Clipboard holds native resources, so it is disposed together with the pane's
        // control rather than left to garbage collection.
        ctrl.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                _clipboard.dispose();
            }
        });
        IPostSelectionProvider elementselectionprovider = pane.getUrlViewer().getPostSelectionProvider();

        _copy_handler = new TestcaseElementCopyManager();
        _editor_pane = pane;
        _cut = new CutHandler();
        _copy = new CopyHandler();
        _delete = new DeleteHandler();
        // The two paste handlers differ only in their destination factory; the second is bound to
        // the paste-new-page command and uses the factory that forces a web page destination.
        _paste = new PasteHandler(DestinationFactory.STANDARD_ADAPTER);
        _paste_new_page = new PasteHandler(DestinationFactory.FORCE_WEBPAGE_ADAPTER);

        //  the copy handler follows the post selection of the url viewer
        elementselectionprovider.addPostSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                ISelection s = event.getSelection();
                _copy_handler.refresh(s);
            }
        });

        //  cut and delete work from a move source prepared on each selection change.  If no
        //  movable source can be prepared, testCanRemoveSource fails without an
        //  ElementSource having to be generated when testing enablement.
        _selection_adapter = new TestcaseElementSelectionProviderAdapter(pane.getTestcaseSelection(), false, false, elementselectionprovider);
        _selection_adapter.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                ISelection s = event.getSelection();
                ISingleTestcaseMultipleElementsSelection r;
                // A selection that already spans multiple elements is used as is; any other
                // selection is converted by the adapter so that prepareMoveSource always gets the
                // multi-element form.
                if (s instanceof ISingleTestcaseMultipleElementsSelection) {
                    r = (ISingleTestcaseMultipleElementsSelection)s;
                } else {
                    r = _selection_adapter.convertToElementsSelection(s);
                }
                prepareMoveSource(r);

                // The setEnabled overrides ignore the evaluation context and recompute from the
                // fields just updated, so passing null is enough.
                _cut.setEnabled(null);
                _copy.setEnabled(null);
                _delete.setEnabled(null);
            }
        });

        ISelectionProvider adaptedselectionprovider = pane.getSelectionProvider();
        adaptedselectionprovider.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                setPasteTarget(event.getSelection());
            }
        });
    }

    TestcaseSelectionContext getSelectionContext() {
        return _editor_pane.getTestcaseSelection();
    }

    OperationHelper getOperationHelper() {
        return _editor_pane.getOperationHelper();
    }

    /**
     * Despite its name, this returns the source prepared on the last selection change instead of
     * building a new one. It throws when none was prepared, for example for an empty or read-only
     * selection, so a command executed while disabled fails instead of acting on nothing.
     */
    ElementSource createMoveSource() throws ExecutionException {
        if (_current_move_source == null) {
            throw new ExecutionException("cannot remove current selection");
        }

        return _current_move_source;
    }

    /**
     * Prepares the move source for the given selection.  No move source is
     * prepared for a read-only testcase, an empty selection, or a selection
     * whose elements cannot be moved.
     */
    void prepareMoveSource(ISingleTestcaseMultipleElementsSelection selection) {
        // The field is cleared first, so a source from an earlier selection can never survive a
        // read-only testcase, an empty selection or a failing constructor.
        _current_move_source = null;
        if (getSelectionContext().isReadOnly()) {
            return;
        }

        try {
            if (!selection.isEmpty()) {
                // If ElementMoveSource rejects the selection with IllegalArgumentException, the
                // field stays null, which disables cut and delete.
                _current_move_source = new ElementMoveSource(selection);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    boolean testCanRemoveSource() {
        return _current_move_source != null;
    }

    /**
     * Copying is possible when the copy manager offers at least one transfer type for the
     * selection it last received.
     */
    boolean testCanCopySource() {
        return !_copy_handler.getAvailableTransferMap().isEmpty();
    }

    ISingleTestcaseElementSelection getPasteTarget() {
        return _current_paste_target;
    }

    /**
     * @param selection selected target object.  the argument may be of any
     * type, and will be ignored if it is not an ISingleTestcaseElementSelection object.
     */
    void setPasteTarget(ISelection selection) {
        // Any other selection, including null, clears the target, so both paste handlers report
        // disabled until an element is selected again.
        if (selection instanceof ISingleTestcaseElementSelection) {
            _current_paste_target = (ISingleTestcaseElementSelection)selection;
        } else {
            _current_paste_target = null;
        }
        refreshPasteState();
    }

    /**
     * Binds each handler to its command id. Paste-new-page uses this plugin's own command id; the
     * other four use the standard workbench edit commands.
     */
    public void attachHandlers(IHandlerService service) {
        service.activateHandler("org.eclipse.ui.edit.cut", _cut);
        service.activateHandler("org.eclipse.ui.edit.copy", _copy);
        service.activateHandler("org.eclipse.ui.edit.paste", _paste);
        service.activateHandler(COMMAND_PASTE_NEW_PAGE, _paste_new_page);
        service.activateHandler("org.eclipse.ui.edit.delete", _delete);
    }

    public void addContributions(IContributionManager manager, IServiceLocator servicelocator) {
        addContribution(manager, servicelocator, "org.eclipse.ui.edit.cut");
        addContribution(manager, servicelocator, "org.eclipse.ui.edit.copy");
        addContribution(manager, servicelocator, "org.eclipse.ui.edit.paste");
        addContribution(manager, servicelocator, COMMAND_PASTE_NEW_PAGE);
        addContribution(manager, servicelocator, "org.eclipse.ui.edit.delete");
    }

    private void addContribution(IContributionManager manager, IServiceLocator servicelocator, String command) {
        // The contribution id is null and the item is a plain push button; its label and
        // enablement come from the command and its active handler.
        manager.add(new CommandContributionItem(new CommandContributionItemParameter(servicelocator, null, command, CommandContributionItem.STYLE_PUSH)));
    }

    /**
     * Called when the paste target changes and after a copy, because paste enablement depends on
     * both the target and the clipboard contents.
     */
    public void refreshPasteState() {
        _paste.setEnabled(null);
        _paste_new_page.setEnabled(null);
    }

    class CutHandler extends AbstractHandler {
        public void setEnabled(Object evaluationContext) {
            // Cut needs both an element source that can be removed and data that can be put on the
            // clipboard.
            setBaseEnabled(testCanRemoveSource() && testCanCopySource());
        }

        public Object execute(ExecutionEvent event) throws ExecutionException {
            // The source is fetched before the clipboard is written, so when nothing can be
            // removed the command throws without changing the clipboard.
            ElementSource source = createMoveSource();
            _copy_handler.copy(_clipboard, false);
            // A NullDestination means the elements are taken from the source and stored nowhere.
            // The undo label is built from the element type of the source.
            getOperationHelper().runOperationWithException(
                new TestcaseStructuralModificationOperation(
                    TextFactory.getText("Cut_X", new Object[]{TestcaseElementCopyManager.getElementTypeLabel(source.getElementType())}),
                    _editor_pane,
                    source,
                    new NullDestination()
                )
            );
            return null;
        }
    }

    class CopyHandler extends AbstractHandler {
        public void setEnabled(Object evaluationContext) {
            setBaseEnabled(testCanCopySource());
        }

        public Object execute(ExecutionEvent event) throws ExecutionException {
            _copy_handler.copy(_clipboard, true);
            // After the clipboard changes, paste may have become possible, so both paste handlers
            // are re-evaluated.
            refreshPasteState();
            return null;
        }
    }

    class PasteHandler extends AbstractHandler {
        PasteHandler(DestinationFactory destination) {
            _destination_factory = destination;
        }

        public void setEnabled(Object evaluationContext) {
            setBaseEnabled(testEnabled());
        }

        /**
         * Paste is enabled only when the testcase is editable, a CopySourceFactory accepts one of
         * the clipboard's data types, and this handler's destination factory offers a destination
         * for that factory's element type at the current target.
         */
        private boolean testEnabled() {
            if (getSelectionContext().isReadOnly()) {
                return false;
            }

            CopySourceFactory source = getPasteSourceFactory();
            if (source == null) {
                return false;
            }

            ElementDestination destination = getPasteDestination(source.getElementType());
            return destination != null;
        }

        private CopySourceFactory getPasteSourceFactory() {
            // The factory is chosen from the types the clipboard currently offers; null means
            // nothing on the clipboard can be pasted.
            return CopySourceFactory.getBestFactory(_clipboard.getAvailableTypes());
        }

        public Object execute(ExecutionEvent event) throws ExecutionException {
            CopySourceFactory sourcefactory = getPasteSourceFactory();
            // The clipboard is read again here instead of reusing the enablement result, because
            // its contents can change between enablement and execution.
            if (sourcefactory == null) {
                throw new ExecutionException("clipboard contents cannot be pasted");
            }
            ElementSource source = sourcefactory.getSource(_clipboard);
            // The destination is chosen for the element type of the source actually read from the
            // clipboard.
            ElementDestination destination = getPasteDestination(source.getElementType());
            getOperationHelper().runOperationWithException(
                new TestcaseStructuralModificationOperation(
                    TextFactory.getText("Paste_X", new Object[]{TestcaseElementCopyManager.getElementTypeLabel(source.getElementType())}),
                    _editor_pane,
                    source,
                    destination
                )
            );
            return null;
        }

        /**
         * @param incoming_child_type type that the source expects to permit in
         * its destination, in order to determine an adapter.
         * @return factory-recommended destination, or null if there is no paste
         * target or the factory provides no destination for the given type.
         */
        ElementDestination getPasteDestination(Class<?> incoming_child_type) {
            ISingleTestcaseElementSelection target = getPasteTarget();
            if (target == null) {
                return null;
            }

            // Each paste handler asks its own factory, so the same target can give different
            // destinations for paste and paste-new-page.
            return _destination_factory.createDestination(target, incoming_child_type);
        }

        private final DestinationFactory _destination_factory;
    }

    class DeleteHandler extends AbstractHandler {
        public void setEnabled(Object evaluationContext) {
            // Delete only needs a removable source; unlike cut, it does not require copyable data.
            setBaseEnabled(testCanRemoveSource());
        }

        public Object execute(ExecutionEvent event) throws ExecutionException {
            ElementSource source = createMoveSource();
            getOperationHelper().runOperationWithException(
                new TestcaseStructuralModificationOperation(
                    TextFactory.getText("Delete_X", new Object[]{TestcaseElementCopyManager.getElementTypeLabel(source.getElementType())}),
                    _editor_pane,
                    source,
                    new NullDestination()
                )
            );
            return null;
        }
    }

    final Clipboard _clipboard;
    final TestcaseElementSelectionProviderAdapter _selection_adapter;
    final TestcaseElementCopyManager _copy_handler;
    final TestcaseEditorPane _editor_pane;

    final CutHandler _cut;
    final CopyHandler _copy;
    final PasteHandler _paste;
    final PasteHandler _paste_new_page;
    final DeleteHandler _delete;

    /**
     * Replaced on every element selection change; null keeps cut and delete disabled.
     */
    private ElementMoveSource _current_move_source;
    /**
     * Set from the pane's adapted selection; null keeps both paste handlers disabled.
     */
    private ISingleTestcaseElementSelection _current_paste_target;

    private static final String COMMAND_PASTE_NEW_PAGE = "com.dalvinia.editor.paste-new-page";
}
