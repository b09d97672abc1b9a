/*
 * Provides the Eclipse editor for one HTTP test case stored in a repository. init accepts only a
 * TestcaseEditorInput, names the part, installs undo-based action support and gives the site a
 * retargetable selection provider. createControl later looks up the test case, builds the editing
 * pane, optionally inside a selection border, and points the selection providers, view-mode
 * handlers, search action and context menu at that pane. One ResourceManager is shared by every
 * editor that asks for it and is disposed when the last one releases it. Layout preferences go to
 * and from the workbench memento through saveState and restoreState.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ShowInViewAction;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryElementEditor;
import com.dalvinia.plugin.wpicore.editors.actions.Actions;
import com.dalvinia.plugin.wpicore.editors.actions.EditorUndoSupport;
import com.dalvinia.plugin.wpicore.editors.actions.IEditorActionSupport;
import com.dalvinia.plugin.wpicore.selections.RetargetablePostSelectionProvider;
import com.dalvinia.plugin.wpicore.selections.RetargetableSelectionProvider;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.plugin.wpicore.workbench.operation.ActiveLoadTestModificationProhibiter;
import com.dalvinia.plugin.wpicore.workbench.operation.ActiveReplayTestcaseModificationProhibiter;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerService;

public class TestcaseEditor2
	extends BaseRepositoryElementEditor 
	implements IPersistableEditor
{
	public void init (
		IEditorSite pSite, 
		IEditorInput pInput 
	) throws PartInitException {
		// The input type is checked before any site, input or part state is set, so a rejected
		// input leaves the editor untouched.
		if (!(pInput instanceof TestcaseEditorInput)) {
			throw new PartInitException ("Wrong Input Type: " + Utils.lookupClass(pInput));
		}
		TestcaseEditorInput tcinput = (TestcaseEditorInput) pInput;
		
		setSite(pSite);
		setInput (pInput);
		setPartName (tcinput.getTestcaseName());
		
		setEditorActionSupport (createActionSupport());
		
		IWorkbench workbench = pSite.getWorkbenchWindow().getWorkbench();
		
		// Ensures the prohibition of editing is setup at any point in the Workbench.
		// The ActiveReplayTestcase should not be edited by the user!
		ActiveReplayTestcaseModificationProhibiter.init (workbench);
		ActiveLoadTestModificationProhibiter.init (workbench);
		
		// The provider object registered here never changes. createControl only retargets it at
		// the pane's provider, so the site needs no new registration once the pane exists.
		pSite.setSelectionProvider(_site_selection_provider);
	}
	
	@Override
	protected Control createControl (
		Composite pParent, 
		Repository pRepository
	) {
		TestcaseEditorInput input = (TestcaseEditorInput)getEditorInput();
		HTTPTestCase testcase = pRepository.getTestCase(input.getTestcaseName());
		// When the name no longer resolves, only a not-found message with the test case name and
		// repository path is shown. None of the pane wiring below runs, so _editor_pane stays
		// null, which setFocus and getAdapter check for.
		if (testcase == null) {
			return setNoDataMessage (TextFactory.getText (
				"TestcaseEditor2.message.not_found", // NON-NLS
				new Object[] {
					input.getTestcaseName(), 
					pRepository.getFilePath()
				}
			));
		}
		
		initElementAssociation (pRepository, testcase);
		
		TestcaseEditorData tcdata = new TestcaseEditorData (testcase,pRepository);
		
		PrettyTestcaseSelectionBorder border = null;
		// With the border, the pane is built inside the border's composite and the border's
		// control becomes the editor's root. Setting DEBUG_NO_PRETTY_BORDER to true skips it and
		// returns the pane's own control.
		if (!DEBUG_NO_PRETTY_BORDER) {
			border = new PrettyTestcaseSelectionBorder(
				pParent,
				SelectionAttachment.attachedTo (this), 
				true // is view?
			);
			pParent = border.getComposite();
		}
		_editor_pane = new TestcaseEditorPane (this, pParent, tcdata);
		
		IEditorSite editor_site = getEditorSite();
		_editor_pane.registerHandlers (
			editor_site.getService (IHandlerService.class)
		);
		// The activation is kept so dispose can deactivate exactly this context.
		_context_activation = editor_site.getService (IContextService.class)
			.activateContext(EDITOR_COMMAND_CONTEXT_ID);
		
		// These three calls need the pane's viewers, so they can only run after the pane is
		// created.
		_switch_view_mode_group.setHandlers (_editor_pane.getSelectableViewer().getSelectionActions());
		_viewer_selection_provider.setSelectionProvider(_editor_pane.getUrlViewer().getPostSelectionProvider());
		_site_selection_provider.setSelectionProvider(_editor_pane.getSelectionProvider());
		
		// The search action exists only from here on, which is why fillActionBars in
		// createActionSupport checks it for null.
		_search_action = ShowInViewAction.showSearchViewAction (this);
		_search_action.setText (TextFactory.getText("Search"));
		// Copying FIND's ids lets the search action stand in for the standard Find command.
		Actions.copyIdsToAction(ActionFactory.FIND, _search_action);
		_editor_pane.createContextMenu(editor_site);
		
		return (border != null)? border.getControl() : _editor_pane.getControl();
	}
	
	@Override
	public void setFocus() {
		super.setFocus();
		if (_editor_pane != null) {
			// pass the focus on to the editing pane
			_editor_pane.handleReceiveFocus ();
		}
	}
	
	public TestcaseEditorPane getEditingPane() {
		return _editor_pane;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class pAdapter) {
		if (_editor_pane != null && pAdapter == UrlViewer.class) {
			return _editor_pane.getUrlViewer();
		}
		return super.getAdapter(pAdapter);
	}
	
	@Override
	public void dispose() {
		// The shared manager is released only if this editor acquired one through
		// getResourceManager. Nulling each field makes a repeated step do nothing.
		if (_resource_manager != null) {
			releaseResourceManager (this);
			_resource_manager = null;
		}
		if (_search_action != null) {
			_search_action.dispose();
			_search_action = null;
		}
		if (_context_activation != null) {
			_context_activation.getContextService().deactivateContext(_context_activation);
			_context_activation = null;
		}
		_preference_manager.dispose();
		_editor_pane = null;
		_switch_view_mode_group.dispose();
		
		super.dispose();
	}
	
	@Override
	protected String getHelpContextId() {
		return "com.dalvinia.analyzer.help.testcase_editor"; // HELP ID
	}

	// ## EditorPane accesing methods ##
	
	SwitchViewModeActionGroup getSwitchViewModeActions() {
		return _switch_view_mode_group;
	}
	
	// ## peristence ##
	
	@Override
	public void restoreState(IMemento pMemento) {
		_preference_manager.restore (pMemento);
	}
	
	@Override
	public void saveState(IMemento pMemento) {
		_preference_manager.save (pMemento);
	}
	
	/**
	 * Extends the undo support so that, once the search action exists, it also serves as the
	 * global Find handler in the action bars.
	 */
	private IEditorActionSupport createActionSupport () {
		return new EditorUndoSupport (getOperationHelper()) {
			@Override
			public void fillActionBars(IActionBars pActionBars) {
				super.fillActionBars(pActionBars);
				if (_search_action != null) {
					pActionBars.setGlobalActionHandler(
						ActionFactory.FIND.getId(),
						_search_action
					);
				}
			}
		};
	}
	
	EditorPreferencesManager getPreferenceManager() {
		return _preference_manager;
	}
	
	ResourceManager getResourceManager() {
		// Acquired lazily: the first call registers this editor as a user of the shared manager,
		// and later calls reuse the field.
		if (_resource_manager == null) {
			_resource_manager = acquireResourceManager (this);
		}
		return _resource_manager;
	}
	
	IAction getSearchAction() {
		return _search_action;
	}
	
	IPostSelectionProvider getViewerSelectionProvider() {
		return _viewer_selection_provider;
	}
	
	// ## Fields ##
	
	private TestcaseEditorPane _editor_pane;
	private final RetargetableSelectionProvider<ISelectionProvider> _site_selection_provider = 
		new RetargetableSelectionProvider<ISelectionProvider>();
	
	private final RetargetablePostSelectionProvider<IPostSelectionProvider> _viewer_selection_provider = 
		new RetargetablePostSelectionProvider<IPostSelectionProvider>();
	
	private final SwitchViewModeActionGroup _switch_view_mode_group = new SwitchViewModeActionGroup();
	private final EditorPreferencesManager _preference_manager = new EditorPreferencesManager();
	
	private ResourceManager _resource_manager;
	/**
	 * Lives as long as EDITORS_WITH_RESOURCES holds at least one editor. It is null before the
	 * first acquire and after the last release.
	 */
	private static ResourceManager SHARED_RESOURCE_MANAGER = null;
	private static final Collection<TestcaseEditor2> EDITORS_WITH_RESOURCES = new LinkedList<TestcaseEditor2>();
	
	private ShowInViewAction _search_action;
	private IContextActivation _context_activation;
	
	/**
	 * Each editor is added at most once, because getResourceManager calls this only while its own
	 * field is null. Example: A and B acquire, so the list is [A, B] and one manager exists; A
	 * releases, leaving [B] and keeping the manager; B releases, the list empties and the manager
	 * is disposed; the next acquire creates a new one.
	 */
	private static ResourceManager acquireResourceManager (TestcaseEditor2 pUser) {
		EDITORS_WITH_RESOURCES.add(pUser);
		if (SHARED_RESOURCE_MANAGER == null) {
			SHARED_RESOURCE_MANAGER = new LocalResourceManager (JFaceResources.getResources());
		}
		return SHARED_RESOURCE_MANAGER;
	}
	
	private static void releaseResourceManager (TestcaseEditor2 pUser) {
		// An editor that never acquired the manager returns here without touching the shared
		// instance.
		if (!EDITORS_WITH_RESOURCES.remove (pUser)) {
			return;
		}
		if (EDITORS_WITH_RESOURCES.isEmpty() && SHARED_RESOURCE_MANAGER != null) {
			SHARED_RESOURCE_MANAGER.dispose();
			SHARED_RESOURCE_MANAGER = null;
		}
	}
	
	private static final String EDITOR_COMMAND_CONTEXT_ID = "com.dalvinia.plugin.wpicore.editors.testcase.context"; // NON-NLS
	
	/**
	 * Public and mutable, and read on every createControl call, so changing it affects only
	 * editors created afterwards.
	 */
	public static boolean DEBUG_NO_PRETTY_BORDER = false;
	public static final String ID = "com.dalvinia.plugin.wpicore.editor.WPEditor"; // NON-NLS
}
