/*
 * Provides the workbench editor for a stepped browser testcase. init checks and records the input,
 * registers the site's selection provider and wires up the cut, copy, delete and paste actions.
 * createControl later resolves the testcase and builds the SteppedTestcaseDisplay that does the
 * actual editing. Most other methods read that display, which is null before createControl
 * succeeds and again after dispose. The undo/redo group exists only once a stepped testcase has
 * been found.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.clipboard.ObjectTransfer;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryElementEditor;
import com.dalvinia.plugin.wpicore.editors.actions.IEditorActionSupport;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.CutStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.PasteStepAction;
import com.dalvinia.plugin.wpicore.selections.RetargetableSelectionProvider;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.plugin.wpicore.workbench.operation.UndoContextFactory;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableEditor;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.UndoRedoActionGroup;

public class SteppedTestcaseEditor extends BaseRepositoryElementEditor
implements IPersistableEditor
{
	
	/////////////////////////////////////////////////////////////////////////////
	// UI                                                                      //
	/////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected Control createControl(Composite parent, Repository repo)
	{
		parent.setLayout(new FillLayout());
		SteppedTestcaseEditorInput input = (SteppedTestcaseEditorInput) getEditorInput();
		// The input carries only names, so the testcase is looked up by name in the repository
		// passed here. If it is absent, a message control naming the testcase and the repository
		// path becomes the editor's content.
		BrowserTestcase browser_testcase = repo.getBrowserTestcase(input.getTestcaseName());
		if (browser_testcase == null)
			return setNoDataMessage(TextFactory.getText("BaseTestcaseEditor.message.not_found", new Object[] { input.getTestcaseName(), repo.getFilePath() }) );
		
		// Other BrowserTestcase kinds get a plain message instead, with no display, undo group or
		// element association.
		if (!(browser_testcase instanceof SteppedTestcase))
			return setNoDataMessage("This testcase cannot be edited");
		
		SteppedTestcase testcase = (SteppedTestcase) browser_testcase;
		
		initElementAssociation(repo, testcase);
		// Created only after both checks pass, so _undo_actions stays null for a missing or
		// unsupported testcase; fillActionBars and dispose both guard against that.
		_undo_actions = new UndoRedoActionGroup(getSite(), UndoContextFactory.createTestcaseContext(testcase, repo), true);

		_step_list_display = new SteppedTestcaseDisplay(parent, repo, testcase, this);
		// publish the initial selection of the new display to the site
		notifySelectionChanged();
		return _step_list_display.getControl();
	}
	
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		// Because the flag is static, auto-detection runs on the first init of any editor of this
		// class and not again while the class stays loaded.
		if (!_has_autodetected_today)
		{
			BrowserConfigurationManager.getInstance().autoDetect();
			_has_autodetected_today = true;
		}
		
		// Rejecting other input types here keeps the cast in createControl from failing later.
		if (!(input instanceof SteppedTestcaseEditorInput))
			throw new PartInitException("Wrong Input Type: " + Utils.lookupClass(input));
		
		SteppedTestcaseEditorInput tcinput = (SteppedTestcaseEditorInput) input;
		
		setSite(site);
		setInput(input);
		setPartName(tcinput.getTestcaseName());
		
		// The provider is installed before any control exists, so notifySelectionChanged can fill
		// it from the display later without registering a new provider.
		site.setSelectionProvider(_site_selection_provider);
		
		attachActions();
		setEditorActionSupport(createActionSupport());
	}
	
	private void attachActions()
	{
		SelectionAttachment selection = SelectionAttachment.attachedTo(this);
		selection.attach(_cut);
		selection.attach(_copy);
		selection.attach(_delete);
		selection.attach(_paste);
	}
	
	private IEditorActionSupport createActionSupport()
	{
		return new IEditorActionSupport()
		{
			public void fillActionBars(IActionBars actions)
			{
				if (_undo_actions != null)
					_undo_actions.fillActionBars(actions);
				// Routes the workbench's global cut, copy, delete and paste commands to this
				// editor's step actions.
				actions.setGlobalActionHandler(ActionFactory.CUT.getId(), _cut);
				actions.setGlobalActionHandler(ActionFactory.COPY.getId(), _copy);
				actions.setGlobalActionHandler(ActionFactory.DELETE.getId(), _delete);
				actions.setGlobalActionHandler(ActionFactory.PASTE.getId(), _paste);
			}
			
			public void init(IWorkbenchPartSite site) { }
			public void dispose() { if (_undo_actions != null) _undo_actions.dispose(); }
		};
	}

	//////////////////////////////////////////////////////////////////////////////////
	// STATE                                                                        //
	//////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.browser_editor";
	}
	
	public SteppedTestcaseDisplay getStepListDisplay()
	{
		return _step_list_display;
	}
	
	@Override
	public void dispose()
	{
		// Clearing the field after disposing the display makes getBrowserSpecification return null
		// instead of reaching a disposed display.
		if (_step_list_display != null)
		{
			_step_list_display.dispose();
			_step_list_display = null;
		}
		super.dispose();
	}
	
	public void restoreState(IMemento memento)
	{
	}
	
	public void saveState(IMemento memento)
	{
	}
	
	public BrowserSpecification getBrowserSpecification()
	{
		if (_step_list_display == null)
			return null;
		return _step_list_display.getBrowserSpecification();
	}
	
	public void notifySelectionChanged()
	{
		// The display is used without a null check, so this must not run before createControl has
		// built it or after dispose has cleared it; createControl calls it right after
		// construction.
		_site_selection_provider.setSelection(_step_list_display.getBrowserSelection());
	}
	
	private SteppedTestcaseDisplay _step_list_display;
	
	///////////////////////////// ACTIONS

	private UndoRedoActionGroup _undo_actions = null;
	/**
	 * One action class covers cut, copy and delete, chosen by its mode; paste has a class of its
	 * own.
	 */
	private CutStepAction _cut = new CutStepAction(CutStepAction.Mode.CUT);
	private CutStepAction _copy = new CutStepAction(CutStepAction.Mode.COPY);
	private CutStepAction _delete = new CutStepAction(CutStepAction.Mode.DELETE);
	private PasteStepAction _paste = new PasteStepAction();
	
	//////////////////////////////// STATIC AUTODETECTION STUFF
	
	private static boolean _has_autodetected_today = false;
	
	///////////////////////// SELECTION
	
	private final RetargetableSelectionProvider<ISelectionProvider> _site_selection_provider = new RetargetableSelectionProvider<ISelectionProvider>();
	
	//////////////////////////////// MISC GLOBAL CONSTANTS
	
	// transfer type for arrays of steps
	public static final ObjectTransfer STEP_TRANSFER = new ObjectTransfer(Step[].class);
	
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditor";

}
