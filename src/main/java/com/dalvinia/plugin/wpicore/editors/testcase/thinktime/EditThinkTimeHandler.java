/*
 * Command handler that opens a dialog to set the think time of a set of web pages and applies it
 * with a ChangeThinkTimeOperation. It listens to the editor pane's selection provider from
 * construction until dispose, and on each selection change it recomputes the page set. That set
 * holds all pages of each selected testcase (root or replay) plus each page selected on its own.
 * The handler is enabled only when the set is non-empty, and execute fails when it is null.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.thinktime;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.editors.testcase.UserIntentSelection;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;

public class EditThinkTimeHandler extends AbstractHandler {
    public EditThinkTimeHandler(TestcaseEditorPane pane) {
        _editor = pane;
        // The listener is registered and the current selection applied at once, so enablement is
        // right before the first change event arrives.
        ISelectionProvider sp = getSelectionProvider();
        sp.addSelectionChangedListener(_listener);
        updateSelection(sp.getSelection());
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // _pages is null for a read-only or unsuitable selection and after dispose; execute then
        // throws instead of opening the dialog.
        if (_pages == null) { throw new ExecutionException("no context"); }
        EditThinkTimeDialog dialog = new EditThinkTimeDialog(
                _editor.getControl().getShell(), _pages);
        // A blocking open returns only after the dialog closes, so its return code and the new
        // think time can be read directly afterwards.
        dialog.setBlockOnOpen(true);
        if (dialog.open() == Window.OK) {
            HTTPTestCase testcase = _editor.getTestcaseSelection()
                    .getDisplayedTestcase();

            // The operation gets the collected pages, the displayed testcase and the value entered
            // in the dialog.
            ChangeThinkTimeOperation op = new ChangeThinkTimeOperation(_pages,
                    testcase, dialog.getNewThinkTime());
            _editor.getOperationHelper().runOperationWithException(op);
        }
        return null;
    }

    @Override
    public void dispose() {
        // Clearing the pages first makes any later execute fail with the no-context exception.
        _pages = null;
        getSelectionProvider().removeSelectionChangedListener(_listener);
        super.dispose();
    }

    private ISelectionProvider getSelectionProvider() {
        return _editor.getSelectionProvider();
    }

    private void setPages(ISelection selection) {
        // Reset first so that every early return leaves the handler without pages, which disables
        // it.
        _pages = null;
        if (_editor.getTestcaseSelection().isReadOnly()) {
            return;
        }
        if (!(selection instanceof IMultipleTestcasesMultipleElementsSelection)) {
            return;
        }

        try {
            // An IllegalArgumentException raised while building or walking the intent selection is
            // caught below and leaves _pages null.
            UserIntentSelection intent = new UserIntentSelection(
                    (IMultipleTestcasesMultipleElementsSelection) selection);
            Collection<WebPage> s = new ArrayList<WebPage>();
            // Any target that is neither a testcase nor a page stops the loop with _pages still
            // null, so a selection mixing one page with one transaction disables the command.
            for (ISingleTestcaseElementSelection iSingleTCSel : intent
                    .getTargets()) {

                if (iSingleTCSel instanceof TestcaseSelection) {
                    TestcaseSelection tcsel = (TestcaseSelection) iSingleTCSel;

                    // A testcase target contributes every web page of its root or replay testcase.
                    s.addAll(tcsel.getRootOrReplayTestcase().getWebPages());

                } else if (iSingleTCSel instanceof WebPageSelection) {
                    WebPageSelection wpsel = (WebPageSelection) iSingleTCSel;
                    s.add(wpsel.getWebPage());

                } else {
                    // not a page selection, not visible context menu
                    return;
                }

            }
            // enable menu items if pages selected
            _pages = s;

        } catch (IllegalArgumentException e) {
            // don't say anything if selection can't be converted to create user
            // intent selection...
        }
    }

    void updateSelection(ISelection selection) {
        setPages(selection);
        // Enabled only when at least one page was collected; a selected testcase with no pages
        // gives an empty collection and disables the handler.
        setBaseEnabled(!(_pages == null || _pages.isEmpty()));
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    private final ISelectionChangedListener _listener = new ISelectionChangedListener() {

        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            updateSelection(event.getSelection());
        }
    };

    private final TestcaseEditorPane _editor;
    private Collection<WebPage> _pages;

    /**
     * Identifier of the command this handler serves.
     */
    public static final String COMMAND_ID = "com.dalvinia.plugin.wpicore.editors.testcase.thinktime.EditThinkTime";

}
