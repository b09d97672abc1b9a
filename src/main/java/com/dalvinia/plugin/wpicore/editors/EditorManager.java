/*
 * Opens Eclipse workbench editors for testcases, load-test configurations, load-test results and
 * reports, and keeps already open editors in step when repositories are removed or resources are
 * renamed. One shared instance holds a workbench that setWorkbench must supply before the instance
 * methods run, since most of them read the active window from it. Each report opener searches
 * every page of the active window, restoring lazily created editors, and compares each editor
 * input's repository path and item names. On a match it activates that editor through
 * setActivePage; otherwise it opens a new editor on the active page. The static
 * initRepositoryListener is independent of the instance: it watches the repository list and closes
 * editors of removed repositories, while doToEachEditor walks the windows of PlatformUI's
 * workbench rather than the stored one.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.peltanor.plugin.wpicore.navigator2.INavigatorRenameListener;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditorInput;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInput;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor2Input;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncProxy;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.ListObserver;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Class to manage opening, and to a limited extent managing, editors.
 * 
 */
public class EditorManager
{
    /**
     * Created lazily on the first getInstance call, not when the class loads.
     */
    private static EditorManager _instance;
    /**
     * Read once at class load from the debug property "EditorManager.progress"; when true,
     * findAndCloseEditors writes a progress line to the debug log.
     */
    public static boolean _debug_progress = DebugProperties.getDebugState("EditorManager.progress");

    /**
     * Returns the shared instance, creating it on the first call and returning that same object on
     * every later call.
     */
    public static EditorManager getInstance()
    {
        if (_instance == null)
            _instance = new EditorManager();
        return _instance;
    }

    /**
     * Workbench whose active window the instance methods use; it is null until setWorkbench is
     * called, so calling those methods earlier throws NullPointerException.
     */
    private IWorkbench _workbench;

    public void setWorkbench(IWorkbench workbench)
    {
        _workbench = workbench;
    }

    /**
     * Uses the workbench passed in, not the instance field, so it can run before getInstance or
     * setWorkbench; it subscribes for the life of the workbench and unsubscribes after shutdown.
     */
    public static void initRepositoryListener(final IWorkbench workbench)
    {
        // Only the two removal callbacks that receive the removed repositories act; the error,
        // retain, add, replace and element-less bulk-removal callbacks do nothing.
        ListObserver repolistener = new ListObserver()
        {
            @Override
            public void error(List list, String s, int i)
            {
            }

            @Override
            public void elementsRetained(List list, Collection objects)
            {
            }

            @Override
            public void elementsRemoved(List list, Collection objects)
            {
                // Each removed element is cast to Repository, so a list event carrying any other
                // type throws ClassCastException here.
                for (Object o : objects)
                {
                    lookForDirtyEditors((Repository) o);
                }
            }

            @Override
            public void elementsRemoved(List list)
            {
            }

            @Override
            public void elementsAdded(List list, int i, int i1)
            {
            }

            @Override
            public void elementReplaced(List list, int i)
            {
            }

            @Override
            public void elementRemoved(List list, Object o, int i)
            {
                lookForDirtyEditors((Repository) o);
            }

            // Closes every editor, in every window and page of the given workbench, whose input is
            // a repository element input naming the removed repository. Editors are collected
            // whether or not they hold unsaved changes.
            private void lookForDirtyEditors(Repository closed)
            {
                // loop over all windows
                for (IWorkbenchWindow window : workbench.getWorkbenchWindows())
                {
                    // loop over all pages
                    for (IWorkbenchPage page : window.getPages())
                    {
                        // Collected per page because closeEditors works on one page at a time.
                        Collection<IEditorReference> dirtyeditors = new LinkedList<IEditorReference>();
                        for (IEditorReference editor : page.getEditorReferences())
                        {
                            try
                            {
                                // getEditorInput may throw PartInitException for an editor that
                                // cannot be restored; that editor is skipped and stays open.
                                IEditorInput input = editor.getEditorInput();
                                if (input instanceof IRepositoryElementEditorInput)
                                {
                                    IRepositoryElementEditorInput repoinput = (IRepositoryElementEditorInput) input;
                                    // Matching is plain string equality: a repository with file
                                    // path P closes only editors whose input reports exactly P as
                                    // its repository name.
                                    if (closed.getFilePath().equals(repoinput.getRepositoryName()))
                                    {
                                        dirtyeditors.add(editor);
                                    }
                                }
                            }
                            catch (PartInitException e)
                            {
                            }
                        }
                        if (!dirtyeditors.isEmpty())
                        {
                            // One batch close per page; the false argument means no save prompt,
                            // so unsaved changes in these editors are discarded.
                            page.closeEditors(dirtyeditors.toArray(new IEditorReference[dirtyeditors.size()]), false);
                        }
                    }
                }
            }
        };
        // deliver repository list events asynchronously on the display thread
        final ListObserver asyncrepolistener = AsyncProxy.createAsyncProxy(workbench.getDisplay(), repolistener, ListObserver.class);
        // preShutdown always returns true, so this listener never blocks shutdown.
        workbench.addWorkbenchListener(new IWorkbenchListener()
        {
            public boolean preShutdown(IWorkbench workbench, boolean forced)
            {
                return true;
            }

            public void postShutdown(IWorkbench workbench)
            {
                // Removes the same proxy object that was added below, so the repository list stops
                // calling into the workbench after shutdown.
                RepositoryManager.getInstance().getRepositoryList().removeObserver(asyncrepolistener);
            }
        });
        // The asynchronous proxy, not repolistener itself, is registered, so removal events reach
        // lookForDirtyEditors on the workbench display thread.
        RepositoryManager.getInstance().getRepositoryList().addObserver(asyncrepolistener);
    }

    /**
     * Visits every editor reference on every page of every window of PlatformUI's workbench. With
     * restore_editors false, an editor not yet restored yields null and that null is still passed
     * to the callback, so callbacks must accept a null part.
     */
    public void doToEachEditor(DoToEachEditor do_to_each_editor, boolean restore_editors)
    {
        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
        {
            for (IWorkbenchPage page : window.getPages())
            {
                for (IEditorReference reference : page.getEditorReferences())
                {
                    IEditorPart part = reference.getEditor(restore_editors);
                    do_to_each_editor.doToEditor(window, page, part);
                }
            }
        }
    }

    /**
     * Uses the active window of the stored workbench.
     */
    public IEditorPart openTestcaseEditor(Repository repo, ITestcase tc) throws PartInitException
    {
        return openTestcaseEditor(_workbench.getActiveWorkbenchWindow(), repo, tc);
    }

    public IEditorPart openTestcaseEditor(IWorkbenchWindow window, Repository repo, ITestcase tc) throws PartInitException
    {
        EditorParams editorparams = createEditorParameters(repo, tc);
        // A null window falls back to the active window; openEditor is called with activate true,
        // and the workbench reuses an already open editor whose input is equal.
        if (window == null)
            window = _workbench.getActiveWorkbenchWindow();
        // Returns the opened or reused part; showInTestcaseEditor relies on this to reach the
        // editor's selection provider.
        return window.getActivePage().openEditor(editorparams.getEditorInput(), editorparams.getEditorId(), true);
    }

    /**
     * An HTTPTestCase maps to a TestcaseEditor2Input and the WPEditor id; any other testcase is
     * cast to SteppedTestcase, so another ITestcase type throws ClassCastException.
     */
    public static EditorParams createEditorParameters(Repository repo, ITestcase tc)
    {
        if (tc instanceof HTTPTestCase)
            return new EditorParams(new TestcaseEditor2Input(repo, (HTTPTestCase) tc), "com.dalvinia.plugin.wpicore.editor.WPEditor");
        return new EditorParams(new SteppedTestcaseEditorInput(repo, (SteppedTestcase) tc),
                "com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditor");
    }

    /**
     * Immutable pairing of an editor input with the id of the editor that opens it; the
     * constructor is package-private, so outside code gets instances only from
     * createEditorParameters.
     */
    public static final class EditorParams
    {
        private final IEditorInput _input;
        private final String _id;

        EditorParams(IEditorInput input, String id)
        {
            _input = input;
            _id = id;
        }

        public IEditorInput getEditorInput()
        {
            return _input;
        }

        public String getEditorId()
        {
            return _id;
        }
    }

    /**
     * Callback for doToEachEditor, invoked once per editor reference with that editor's window and
     * page; the part may be null when restoring was not requested.
     */
    public static interface DoToEachEditor
    {
        public void doToEditor(IWorkbenchWindow window, IWorkbenchPage page, IEditorPart part);
    }

    public static final String PLAIN_TEXT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";

    /**
     * Restores each editor of the active window before its type check, so a report open but not
     * yet restored still counts. A report is reused only if both the repository path and the
     * result name match; otherwise a new one opens with the result's metadata.
     */
    public void openLoadTestReportEditor(Repository repo, LoadtestResult result) throws PartInitException
    {
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i < pages.length; i++)
        {
            IEditorReference[] editors = pages[i].getEditorReferences();
            for (int j = 0; j < editors.length; j++)
            {
                IEditorPart ed = editors[j].getEditor(true);
                if (ed instanceof LoadTestReportEditor)
                {
                    LoadTestReportEditorInput input = (LoadTestReportEditorInput) ed.getEditorInput();
                    if (input.getRepositoryName().equals(repo.getFilePath()) && input.getTestResultName().equals(result.getName()))
                    {
                        setActivePage(window, pages[i], ed);
                        return;
                    }
                }
            }
        }
        window.getActivePage().openEditor(new LoadTestReportEditorInput(repo.getFilePath(), result.getName(), result.getMetadata()),
                "com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor");
    }

    public void openLoadtestConfigEditor(Repository repo, LoadProfile profile, boolean open_step_editor) throws PartInitException
    {
        // Opens or reuses the configuration editor with no search of its own, relying on the
        // workbench's input matching.
        IEditorPart editor = _workbench.getActiveWorkbenchWindow().getActivePage().openEditor(new LoadtestConfigEditorInput(repo.getFilePath(), profile.getName()),
                "com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor");
        // The returned part is cast to LoadtestConfigEditor only when the step editor is
        // requested, and activateTestPlanEditorDialog is then called on it.
        if (open_step_editor)
        {
            ((LoadtestConfigEditor) editor).activateTestPlanEditorDialog();
        }
    }

    /**
     * Same reuse rule as the load-test report, keyed on repository path and result name, but each
     * page is restored in a first pass and searched in a second.
     */
    public void openLoadtestResultsEditor(Repository repo, LoadtestResult result) throws PartInitException
    {
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i < pages.length; i++)
        {
            IEditorReference[] editors = pages[i].getEditorReferences();
            // restore all editors on the page before searching them
            for (int j = 0; j < editors.length; j++)
            {
                editors[j].getEditor(true);
            }
            for (int j = 0; j < editors.length; j++)
            {
                // After the restore pass, getEditor(false) returns the restored parts; an editor
                // that failed to restore gives null, which fails the instanceof check.
                IEditorPart ed = editors[j].getEditor(false);
                if (ed instanceof LoadtestResultEditor)
                {
                    LoadtestResultEditorInput edin = (LoadtestResultEditorInput) ed.getEditorInput();
                    if (edin.getRepositoryName().equals(repo.getFilePath()) && edin.getTestResultName().equals(result.getName()))
                    {
                        setActivePage(window, pages[i], ed);
                        return;
                    }
                }
            }
        }
        // The third argument is true when result.isComplete() returns false, e.g. a result with
        // isComplete() false gets true here.
        window.getActivePage().openEditor(new LoadtestResultEditorInput(repo.getFilePath(), result.getName(), !result.isComplete(), result.getMetadata()),
                "com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor");
    }

    /**
     * Reuses an open baseline report when its repository path and load-test name equal the given
     * repository's path and the profile's name.
     */
    public void openBaselineReportEditor(Repository repo, LoadProfile lp) throws PartInitException
    {
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i < pages.length; i++)
        {
            IEditorReference[] editors = pages[i].getEditorReferences();
            for (int j = 0; j < editors.length; j++)
            {
                IEditorPart ed = editors[j].getEditor(true);
                if (ed instanceof BaselineReportEditor)
                {
                    BaselineReportEditorInput input = (BaselineReportEditorInput) ed.getEditorInput();
                    if (input.getRepositoryName().equals(repo.getFilePath()) && input.getLoadtestName().equals(lp.getName()))
                    {
                        setActivePage(window, pages[i], ed);
                        return;
                    }
                }
            }
        }
        window.getActivePage().openEditor(new BaselineReportEditorInput(repo.getFilePath(), lp.getName()), "com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditor");
    }

    public void openTestcaseReportEditor(Repository repo, HTTPTestCase testcase, HTTPTestCaseReplay replay) throws PartInitException
    {
        // Stays null without a replay; with one, it is the name of the replay's own testcase
        // rather than that of the testcase argument.
        String replay_name = null;
        if (replay != null)
            replay_name = replay.getTestcase().getName();
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i < pages.length; i++)
        {
            IEditorReference[] editors = pages[i].getEditorReferences();
            for (int j = 0; j < editors.length; j++)
            {
                IEditorPart ed = editors[j].getEditor(true);
                if (ed instanceof TestcaseReportEditor)
                {
                    TestcaseReportEditorInput input = (TestcaseReportEditorInput) ed.getEditorInput();
                    // An open report is reused only for the same replay, or for the testcase itself
                    // when no replay is asked for (both replay names null).
                    if (input.getRepositoryName().equals(repo.getFilePath()) && input.getTestcaseName().equals(testcase.getName())
                            && Objects.equals(input.getReplayName(), replay_name))
                    {
                        setActivePage(window, pages[i], ed);
                        return;
                    }
                }
            }
        }
        // The new editor keeps replay_name as given, so a later call for the same testcase with no
        // replay matches it through the null-to-null comparison above.
        window.getActivePage().openEditor(new TestcaseReportEditorInput(repo.getFilePath(), testcase.getName(), replay_name),
                "com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditor");
    }

    /**
     * Builds two parallel arrays where index i holds replay i's testcase name and its parent's
     * name; a null replays array leaves both arrays null.
     */
    public void openReplaysReportEditor(Repository repo, HTTPTestCaseReplay[] replays) throws PartInitException
    {
        String[] replay_names = null;
        String[] testcase_names = null;
        if (replays != null)
        {
            replay_names = new String[replays.length];
            testcase_names = new String[replays.length];
            for (int i = 0; i < replay_names.length; i++)
            {
                replay_names[i] = replays[i].getTestcase().getName();
                testcase_names[i] = replays[i].getParent().getName();
            }
        }
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i < pages.length; i++)
        {
            IEditorReference[] editors = pages[i].getEditorReferences();
            for (int j = 0; j < editors.length; j++)
            {
                IEditorPart ed = editors[j].getEditor(true);
                if (ed instanceof ReplaysReportEditor)
                {
                    ReplaysReportEditorInput input = (ReplaysReportEditorInput) ed.getEditorInput();
                    // Reuse needs the same repository path and both name arrays judged equal by
                    // ArrayUtils.equals, with testcase names and replay names checked separately.
                    if (input.getRepositoryName().equals(repo.getFilePath()) && ArrayUtils.equals(input.getTestcaseNames(), testcase_names)
                            && ArrayUtils.equals(input.getReplayNames(), replay_names))
                    {
                        setActivePage(window, pages[i], ed);
                        return;
                    }
                }
            }
        }
        window.getActivePage().openEditor(new ReplaysReportEditorInput(repo.getFilePath(), testcase_names, replay_names),
                "com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditor");
    }

    /**
     * Restores every editor (true) so that lazily created ones are also told of the rename; only
     * editors implementing INavigatorRenameListener are notified.
     */
    public void updateEditorName(final NavigatorResource resource, final String new_name)
    {
        doToEachEditor(new DoToEachEditor()
        {
            public void doToEditor(IWorkbenchWindow window, IWorkbenchPage page, IEditorPart ed)
            {
                if (ed instanceof INavigatorRenameListener)
                {
                    ((INavigatorRenameListener) ed).resourceRenamed(resource, new_name);
                }
            }
        }, true);
    }

    /**
     * @deprecated use updateEditorName() instead
     */
    @Deprecated
    public void updateWPEditorName(Repository repo, HTTPTestCase tc, String newname)
    {
        // Wraps the repository and testcase in a TestcaseResource and delegates to
        // updateEditorName.
        updateEditorName(new TestcaseResource(repo, tc), newname);
    }

    /**
     * Takes no arguments and calls updateInput on every LoadtestConfigEditor in the active window,
     * restoring all editors on its pages along the way.
     */
    public void updateLoadtestConfigEditorName()
    {
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i < pages.length; i++)
        {
            IEditorReference[] editors = pages[i].getEditorReferences();
            for (int k = 0; k < editors.length; k++)
            {
                IEditorPart ed = editors[k].getEditor(true);
                if (ed instanceof LoadtestConfigEditor)
                {
                    LoadtestConfigEditor e = (LoadtestConfigEditor) ed;
                    e.updateInput();
                }
            }
        }
    }

    /**
     * Calls updateInput on every BaseTestResultEditor in the active window, restoring each editor
     * of its pages first.
     */
    public void updateBaseTestResultEditorName()
    {
        IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i < pages.length; i++)
        {
            IEditorReference[] editors = pages[i].getEditorReferences();
            for (int k = 0; k < editors.length; k++)
            {
                IEditorPart ed = editors[k].getEditor(true);
                if (ed instanceof BaseTestResultEditor)
                {
                    BaseTestResultEditor e = (BaseTestResultEditor) ed;
                    e.updateInput();
                }
            }
        }
    }

    /**
     * Makes the page active before activating the part, so the chosen editor is brought forward on
     * the page the user sees.
     */
    private void setActivePage(IWorkbenchWindow window, IWorkbenchPage page, IEditorPart part)
    {
        window.setActivePage(page);
        page.activate(part);
    }

    /**
     * Unlike the repository listener, this matches by object identity with the given repository
     * rather than by path, and closes each matching editor one at a time without saving. The loop
     * walks the array taken before any close, so closing does not change what is visited.
     */
    public void findAndCloseEditors(IWorkbenchWindow window, Repository repo)
    {
        if (_debug_progress)
            Debug.log.out("EditorManager.findAndCloseEditors() -");
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i < pages.length; i++)
        {
            IEditorReference[] editors = pages[i].getEditorReferences();
            for (int j = 0; j < editors.length; j++)
            {
                IEditorPart ed = editors[j].getEditor(true);
                if (ed instanceof BaseRepositoryEditor)
                {
                    BaseRepositoryEditor repoed = (BaseRepositoryEditor) ed;
                    if (repoed.getRepository() == repo)
                        pages[i].closeEditor(ed, false);
                }
            }
        }
    }

    /**
     * Finds the transaction in the testcase using the source part's site id, then shows it; if the
     * lookup throws IllegalArgumentException it is logged and no editor opens.
     */
    @Deprecated
    public void showTxnInTestcaseEditor(HttpTransaction selected_txn, Repository repository, HTTPTestCase testcase, IWorkbenchPart source)
    {
        try
        {
            TransactionSelection selection = TransactionSelection.findTransaction(selected_txn, testcase, repository, source.getSite().getId());
            showInTestcaseEditor(selection);
        }
        catch (IllegalArgumentException iae)
        {
            Debug.log.out("EditorManager.showTxnInTestcaseEditor() - could not find transaction to show", iae);
        }
    }

    /**
     * @see #showInTestcaseEditor(IWorkbenchWindow,
     *      ISingleTestcaseElementSelection)
     */
    public void showInTestcaseEditor(ISingleTestcaseElementSelection selection)
    {
        // Delegates with the active window of the stored workbench.
        showInTestcaseEditor(_workbench.getActiveWorkbenchWindow(), selection);
    }

    /**
     * Shows the object specified by the selection in the testcase editor.
     * 
     * @param window window in which to show editor, or null for the active
     *          window
     */
    public void showInTestcaseEditor(IWorkbenchWindow window, ISingleTestcaseElementSelection selection)
    {
        // Opens or reuses the editor for the selection's root testcase, then sets the selection on
        // that editor site's provider so the chosen element is shown; a null window falls back to
        // the active window inside openTestcaseEditor.
        try
        {
            IEditorPart testcase_editor = openTestcaseEditor(window, selection.getRepository(), selection.getRootTestcase());
            ISelectionProvider provider = testcase_editor.getEditorSite().getSelectionProvider();
            provider.setSelection(selection);
        }
        catch (PartInitException e)
        {
            // An editor that fails to open is logged and the selection is not applied; the
            // exception does not reach the caller.
            Debug.log.out("EditorManager.showTxnInTestcaseEditor() - unable to open testcase editor", e);
        }
    }
}
