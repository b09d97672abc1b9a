/*
 * Builds the bar shown above the editor's resource listing, which lets the user switch between the
 * configurable testcase and one of its replays, and also shows an age readout. An inner composite
 * with a StackLayout shows either a "no replays" label or a ReplaySelector. The selector's radio
 * items and drop-down list send every choice to the editor's TestcaseSelectionContext. A listener
 * on that same context passes the displayed replay back into the selector. The replayer callbacks
 * disable the selector while a replay runs and restore it when the replay stops.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.dialogs.TestcasePropertiesDialog;
import com.dalvinia.plugin.wpicore.replay.ReplayLabelProvider;
import com.dalvinia.plugin.wpicore.replay.ReplayNameAndAgeLabelProvider;
import com.dalvinia.swt.PopupShell;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.StringUtils;

import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * This control is a horizontal bar displayed along the top fo the resource listing view
 * The purpose of this bar is to:
 *   - Communicate the replay status
 *   - Permit viewing either the configured testcase or a replay
 *   - Display a replay age to facilitate rotating replays to delete oldest ones
 *
 */
class ReplaySelectionBar
	implements IReplaySelectionBar
{
    ReplaySelectionBar(Composite parent, TestcaseEditorPane editor)
    {
    	// _editor is assigned first because getSelectionContext, which the AgeMonitor constructor
    	// call below uses, reads through it.
    	_editor = editor;
        _control = new Composite(parent, SWT.NONE);
        RowLayout layout = new RowLayout(SWT.HORIZONTAL);
        layout.center = true;
        _control.setLayout(layout);
        
        _flipper = new Composite(_control, SWT.NONE);
        _flipper_layout = new StackLayout();
        _flipper.setLayout(_flipper_layout);
        
        ContextHelpContainer helper = new ContextHelpContainer(_flipper,
        		"com.dalvinia.analyzer.help.replay_help", false);
        Label lbl = new Label(helper, SWT.NONE);
        lbl.setText(TextFactory.getText("ReplayBar.no_replays"));
        _no_replays = helper;

        _replay_selector = new ReplaySelector(_flipper);

        // The age monitor is a sibling of _flipper in the horizontal RowLayout, so it sits to the
        // right of the stack.
        _age_monitor = new AgeMonitor(_control, this.getSelectionContext()); 
        
        //This listener controls changes to the currently displayed page which updates
        //the initially selected replay
        _editor.getTestcaseSelection().addListener(new TestcaseSelectionContext.TestcaseChangeListener() {
			public void testcaseSelectionChanged(TestcaseSelectionContext context)
			{
				// The displayed replay is null while the configurable testcase is shown, and
				// setVisibleReplay then keeps a fallback replay for the second radio item.
				_replay_selector.setVisibleReplay(context.getDisplayedReplay());
			}
		});
        
        configureAgeLayoutData();
        // prepareControl runs last because it needs both _no_replays and _replay_selector to
        // exist.
        prepareControl();
    }
    
    private void configureAgeLayoutData()
    {
    	Control ctrl = _age_monitor.getControl();
    	int maxlabel = _age_monitor.estimateLengthOfLongestMessage();
        GC gc = new GC(ctrl);
        try {
        	// Turns the estimated character count into pixels using the font's average character
        	// width; the GC is disposed in finally because it holds a native resource.
        	maxlabel *= gc.getFontMetrics().getAverageCharWidth();
        } finally {
        	gc.dispose();
        }
        //TODO - Figure out a better estimate of what the layout style should be
        RowData data = new RowData();
        // Only about half the estimated pixel width is reserved; for example, 40 characters at 7
        // px gives 280 px, and 280/1.9 rounds to 147 px.
        data.width = Math.round(maxlabel/1.9f);
        ctrl.setLayoutData(data);
    }
    
    /* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.testcase.IReplaySelectionBar#handleReplayStarted(com.webperfcenter.trainer.model.HTTPTestCaseReplay)
	 */
    public void handleReplayStarted(HTTPTestCaseReplay replay)
    {
    	// The selector is brought to the top even if the bar was showing "no replays", then
    	// disabled so the user cannot switch views while the replay runs.
    	activateReplaySelector();
    	_replay_selector.setEnabled(false);
    	getSelectionContext().showReplay(replay);
    }
    
    /* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.testcase.IReplaySelectionBar#handleReplayStopped(com.webperfcenter.trainer.model.HTTPTestCaseReplay)
	 */
    public void handleReplayStopped(HTTPTestCaseReplay replay)
    {
    	// This only restores the enabled states saved when the replay started and does not
    	// re-check whether any replays remain.
    	_replay_selector.setEnabled(true);
    }

    /* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.testcase.IReplaySelectionBar#getControl()
	 */
    public Control getControl()
    {
    	return _control;
    }
    
    /* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.testcase.IReplaySelectionBar#getSelectionContext()
	 */
    public TestcaseSelectionContext getSelectionContext()
    {
    	return _editor.getTestcaseSelection();
    }
    
    HTTPTestCase getRootTestcase()
    {
    	return _editor.getCoreData().testcase;
    }

    /**
     * Puts either the "no replays" label or the selector on top of the stack; the selector is laid
     * out at once, while the label takes effect when _flipper is next laid out.
     */
    private void prepareControl()
    {
    	HTTPTestCase roottc = getRootTestcase();
    	if(roottc.getNumberReplays() == 0) {
    		showNoReplays();
    	} else {
    		activateReplaySelector();
    	}
    	// The selector's buttons are refreshed even when the label is on top, so they are already
    	// correct when the selector is next shown.
    	_replay_selector.refresh();
    }
    
	public void refresh()
	{
		prepareControl();
		_age_monitor.updateLabel(true);
	}
    
    private void showNoReplays()
    {
    	_flipper_layout.topControl = _no_replays;
    }
    
   void activateReplaySelector()
   {
	   _flipper_layout.topControl = _replay_selector.getControl();
	   // layout() is needed for the StackLayout to actually show the new top control.
	   _flipper.layout();
   }
   
   /**
    * Holds a toolbar with two radio items, one for the configurable testcase and one for
    * _visible_replay, plus an arrow button that opens the full replay list; _visible_replay is the
    * replay the second item stands for, which need not be the one currently displayed.
    */
   private class ReplaySelector
   {
       ReplaySelector(Composite parent)
       {
    	   _selector_control = new Composite(parent, SWT.NONE);
           GridLayout layout = new GridLayout(2, false);
           _selector_control.setLayout(layout);
           ToolBar toolbar = new ToolBar(_selector_control, SWT.RIGHT|SWT.HORIZONTAL);
           toolbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
           
           _show_configurable_testcase = new ToolItem(toolbar, SWT.RADIO);
           _show_configurable_testcase.setText(TextFactory.getText("Configurable_Testcase"));
           _show_configurable_testcase.setImage(
        		   WPImageCache.getInstance().getImage("testcase.gif"));
           _show_configurable_testcase.addSelectionListener(new SelectionAdapter(){
        	   public void widgetSelected(SelectionEvent e) {
        		   getSelectionContext().showTestcase();
        	   }
           });
           
           _show_visible_replay = new ToolItem(toolbar, SWT.RADIO);
           _show_visible_replay.addSelectionListener(new SelectionAdapter(){
        	   public void widgetSelected(SelectionEvent e) {
        		   // _visible_replay may be null when the testcase has no replays.
        		   getSelectionContext().showReplay(_visible_replay);
        	   }
           });
           
           _show_replay_list_button = new Button(_selector_control, SWT.ARROW | SWT.DOWN);
           _show_replay_list_button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
           _show_replay_list_button.addSelectionListener(new SelectionAdapter() {
        	   public void widgetSelected(SelectionEvent e) {
        		   openReplayList();
        	   }
           });
       }
       
       public Control getControl()
       {
    	   return _selector_control;
       }
       
       public void refresh()
       {
    	   //This refreshes the two buttons based on the assumed replay
    	   setVisibleReplay(_editor.getTestcaseSelection().getDisplayedReplay());
       }
       
       /**
        * Saves enable state only on the first disable and restores it only once, so repeated
        * disables do not record the already-disabled state, and enabling without a saved state
        * does nothing.
        */
       public void setEnabled(boolean enabled)
       {
    	   if(enabled) {
    		   if(_enable_state != null) {
    			   _enable_state.restore();
    			   _enable_state = null;
    		   }
    	   } else {
    		   if(_enable_state == null) {
    			   _enable_state = ControlEnableState.disable(_selector_control);
    		   }
    	   }
       }
       
       public void setVisibleReplay(HTTPTestCaseReplay replay)
       {
    	   // A null replay means "keep a sensible fallback": the previous visible replay if the
    	   // root testcase still holds it, otherwise the last replay in the list. For example,
    	   // with replays [A, B, C] and a previous B that has since been removed, C is chosen;
    	   // with no replays the result stays null.
    	   if(replay == null) {
    		   HTTPTestCase roottc = getRootTestcase();
    		   if(_visible_replay != null) {
    			   if(roottc.getReplays().contains(_visible_replay)) {
    				   //Retain the last state resetting it
    				   replay = _visible_replay;
    			   }
    		   }
    		   if(replay == null) {
    			   //Select the last replay
    			   int replays = roottc.getNumberReplays();
    			   if(replays > 0) {
    				   replay = roottc.getReplay(replays - 1);
    			   }
    		   }
    	   }
    	   _visible_replay = replay;
    	   
    	   String imagename;
    	   String title;
    	   if(replay != null) {
    		   title = replay.getName();
        	   imagename = ReplayLabelProvider.getImageNameForReplay(replay);
    	   } else {
    		   //TODO - Internationalize
    		   title = "--No replay to display--";
    		   imagename = "testcase-readonly.gif";
    	   }
    	   _show_visible_replay.setText(StringUtils.escapeStringForSwtWidget(title));
    	   _show_visible_replay.setImage(WPImageCache.getInstance().getImage(imagename));

    	   // Radio selection follows what the context really displays: the testcase item is
    	   // checked when nothing is displayed, and the replay item is checked only when the
    	   // displayed replay is the same object as _visible_replay.
    	   HTTPTestCaseReplay active_replay = _editor.getTestcaseSelection().getDisplayedReplay();
    	   _show_configurable_testcase.setSelection(active_replay == null);
    	   _show_visible_replay.setSelection(active_replay == _visible_replay);
       }
       
       void openReplayList()
       {
    	   ReplaySelectionPopupList poplist = new ReplaySelectionPopupList(_show_replay_list_button.getShell());
    	   poplist.openBelow(_show_replay_list_button);
    	   // The choice is read as soon as openBelow returns; null means the popup closed without
    	   // a pick, and the view is left unchanged.
    	   HTTPTestCaseReplay selected = poplist.getSelectedReplay();
    	   if(selected == null) {
    		   return;
    	   }
    	   getSelectionContext().showReplay(selected);
       }

       private ControlEnableState _enable_state;
       private final Composite _selector_control;
       private final ToolItem _show_configurable_testcase;
       private final ToolItem _show_visible_replay;
       private final Button _show_replay_list_button;
       /**
        * Package-private so the popup list can pre-select this replay.
        */
       HTTPTestCaseReplay _visible_replay;
       
       /**
        * A class shown when the user opts to choose a particular replay
        */
       class ReplaySelectionPopupList extends PopupShell
       {
    	   ReplaySelectionPopupList(Shell parent)
    	   {
    		   super(parent);
    	   }
    	   
    	   /**
    	    * Lists every replay of the root testcase with its name and age, and pre-selects and
    	    * reveals the visible replay.
    	    */
    	   protected Control createContents(Shell shell)
    	   {
    		   _child = new Composite(shell, SWT.NONE);
    		   _child.setLayout(new GridLayout());
    		   _list = new TableViewer(_child, SWT.SINGLE|SWT.H_SCROLL|SWT.V_SCROLL);
    		   _list.setContentProvider(ArrayContentProvider.getInstance());
    		   _list.setLabelProvider(new DelegatingStyledCellLabelProvider(
    				   new ReplayNameAndAgeLabelProvider()));
    		   _list.setInput(getRootTestcase().getReplays());
    		   if(_visible_replay != null) {
    			   _list.setSelection(new StructuredSelection(_visible_replay), true);
    		   }
    		   // The listener is added after the initial setSelection, so the pre-selection does
    		   // not record a choice or close the popup.
    		   _list.addSelectionChangedListener(new ISelectionChangedListener() {
    			   public void selectionChanged(SelectionChangedEvent event) {
    				   ISelection selection =event.getSelection();
    				   if(!(selection instanceof IStructuredSelection)) return;
    				   IStructuredSelection ss = (IStructuredSelection)selection;
    				   // Only a single-element selection that is a replay is recorded; anything
    				   // else leaves the popup open.
    				   if(ss.size() != 1) return;
    				   Object obj = ss.getFirstElement();
    				   if(!(obj instanceof HTTPTestCaseReplay)) return;
    				   _selected_replay = (HTTPTestCaseReplay)obj;
    				   dispose();
    			   }
    		   });
    		   
    		   _list.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    		   Link configure = new Link(_child, SWT.NONE);
    		   configure.setText("<A>" + TextFactory.getText("Configure...") + "</A>");
    		   configure.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    		   configure.addSelectionListener(new SelectionAdapter() {
    			   public void widgetSelected(SelectionEvent e) {
    				   // The popup is disposed before the modal properties dialog opens.
    				   dispose();
    				   TestcaseEditorData tcdata = _editor.getCoreData();
    				   TestcasePropertiesDialog dialog = new TestcasePropertiesDialog(_editor.getControl().getShell(), tcdata.repository, tcdata.testcase);
    				   dialog.setBlockOnOpen(true);
    				   dialog.setTargetPage(3);
    				   // A return value of 0 is the JFace OK code, so the properties change is
    				   // posted only when the dialog is confirmed.
    				   if(0 == dialog.open()) {
    					   PropertiesHandler.postPropertiesChange(_editor);
    				   }
    			   }
    		   });
    		   
    		   return _child;
    	   }
    	   
    		protected Point getChildSize(Rectangle rect)
    		{
    			// Uses the content's natural size but widens it to the given area; for example, a
    			// natural width of 180 in a 240-wide rect becomes 240, while the height stays the
    			// same.
    			Point basesize = _child.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
    			//Widen the content to at least the width of the given area
    			if(rect.width > basesize.x) {
    				basesize.x = rect.width;
    			}
    			return basesize;
    		}
    	   
    	   public HTTPTestCaseReplay getSelectedReplay()
    	   {
    		   return _selected_replay;
    	   }
    	   
    	   private Composite _child;
    	   private TableViewer _list;
    	   
    	   /**
    	    * Set only by the table listener, and stays null if the popup closes some other way.
    	    */
    	   HTTPTestCaseReplay _selected_replay = null;
       }
   }
   
   private final Composite _control;
   /**
    * Stack container whose top control is either _no_replays or the selector's composite.
    */
   private final Composite _flipper;
   private final StackLayout _flipper_layout;
   final TestcaseEditorPane _editor;
   /**
    * This is the help container that wraps the "no replays" label, not the label itself.
    */
   private final Control _no_replays;
   final ReplaySelector _replay_selector;
   private final AgeMonitor _age_monitor;
}
