package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Primarily used as an interface but some implementation
 *  can be shared.
 * 
 *  createControl() generates the UI elements and calls
 *  buildControl() to fill them in.
 */
public abstract class StepDisplay
{
	
	/////////////////////// CONTEXT
	
	// the context is a set of things
	// having to do with how this step
	// is used
	
	protected StepDisplayContext _context;
	protected StepDisplay(StepDisplayContext context) { _context = context; }
	
	//////////////////////// CONTROL
	
	// the control of our step is the
	// main element that draws and
	// responds to actions in the step,
	// as opposed to looks-only control
	// like highlighting 
	
	public Control getControl() { return _control; }
	protected Composite getComposite() { return _control; }
	
	/** Note: subclasses are responsible for calling this */
	public Control createControl(Composite parent)
	{
		// Repeated calls return the existing composite, so the UI is built and the listeners are
		// subscribed only once.
		if (_control != null) { return _control; }
		_control = new Composite(parent, SWT.NONE);
		buildControl();
		// The controllers come after buildControl() because addListeners walks the children that
		// exist at that moment. Controls added later are not covered unless subscribed again.
		_hover_controller = new HoverController();
		subscribeHoverController(_control);
		_click_controller = new ClickSelectionController();
		subscribeClickController(_control);

		return _control;
	}
	public abstract void buildControl();
	
	///////////////////////// HIGHLIGHT

	protected abstract void showHighlight(boolean hovering, boolean replaying, boolean selected, boolean has_error);
	
	/**
	 * Hover state follows the latest enter or exit event from the display's composite or any of
	 * its descendants.
	 */
	class HoverController extends MouseTrackAdapter
	{
		private void addListeners(Control control)
		{
			control.addMouseTrackListener(this);
			if (control instanceof Composite)
			{
				Composite parent = (Composite) control;
				for (Control child : parent.getChildren())
					addListeners(child);
			}
		}
		
		public void mouseExit(MouseEvent e) { super.mouseExit(e); _hover = false; updateHighlight(); }
		public void mouseEnter(MouseEvent e) { super.mouseEnter(e); _hover = true; updateHighlight(); }
	}
	
	/** Override if you need to highlight more components than
	 *  just the ones built by the display
	 */
	protected void subscribeHoverController(Control control) { _hover_controller.addListeners(control); }
	
	//////////////////////////// CLICK SELECTION
	
	/** Subscribe this if you want to take over the selection
	 *  stuff only when the mouse is clicked on the control.
	 *  This is automatically done for createControl(...)
	 */
	protected void subscribeClickController(Control control) { _click_controller.addListeners(control); }

	/** Gives the display the focus when something inside it
	 *  is left-clicked
	 */
	class ClickSelectionController extends MouseAdapter
	{
		/**
		 * Subscribes the display's composite and all its descendants as soon as the controller is
		 * created.
		 */
		ClickSelectionController() { addListeners(_control); }
		private void addListeners(Control control)
		{
			if (control instanceof Composite)
			{
				Composite composite = (Composite) control;
				for (Control child : composite.getChildren())
					addListeners(child);
			}
			control.addMouseListener(this);
		}
		public void mouseDown(MouseEvent e)
		{
			// Button 1 is the left button. Other buttons leave the focus alone.
			if ((e.button != 1))
				return ; // only take control on left click
			
			if (e.getSource() instanceof Control)
			{
				Control focus = (Control) e.getSource();
				// Focus moves to the display only when the clicked control does not already hold
				// it.
				if (!focus.isFocusControl())
				{
					setFocus();
				}
			}
		}
	}
	
	///////////////////////// BROWSER STEP
	
	private void updateHighlight()
	{
		// Any non-null error counts as an error for highlighting, whatever its contents.
		showHighlight(_hover, _replaying, _selected, _error != null);
	}
	
	/** Marks the display as hovered without waiting for a mouse event */
	protected void forceHover() { _hover = true; updateHighlight(); }
	
	public void setStep(BrowserStepFacade step)
	{
		// A non-null step must be one of the steps of the context's testcase, matched by step id.
		// Null is accepted and clears the step.
		if (step != null && !_context.getTestcase().toStep().getAllIds().contains(step.toStep().toStepID()))
			throw new IllegalArgumentException(TextFactory.getText("StepDisplay.missing_step"));
		else
			_step = step;
	}
	
	/** For those deserving of the honor of the replay highlight... */
	public void setReplaying(boolean replaying) { _replaying = replaying; updateHighlight(); }
	
	public void setSelected(boolean selected)
	{
		// Setting the same value is a no-op, so deselected() runs only on a true-to-false change.
		// It runs before the flag clears, so it still sees _selected as true.
		if (selected == _selected) { return ; }
		if (!selected) { deselected(); }
		_selected = selected;
		updateHighlight();
	}
	
	public void setError(com.webperfcenter.util.Error error) { _error = error; updateHighlight(); }
	public com.webperfcenter.util.Error getError() { return _error; }
	
	private boolean _hover = false;
	private boolean _replaying = false;
	private boolean _selected = false;
	private com.webperfcenter.util.Error _error = null;
	
	private HoverController _hover_controller = null;
	private ClickSelectionController _click_controller = null;
	
	//////////////////////// CALLBACKS
	/** Called when this display is deselected */
	protected void deselected() { }
	
	///////////////////////// OTHER UI STUFF
	
	public StepDisplayContext getContext() { return _context; }
	public ToStep getStep() { return _step; }
	
	public BrowserTestcaseSelection asBrowserSelection()
	{
		// Requires a step to be set; _step is dereferenced without a check.
		return BrowserTestcaseSelection.createSteppedTestcaseSelection(
				Collections.singletonList(_step.toStep()),
				_context._editor.getBrowserSpecification(),
				_context.getTestcase(),
				_context.getRepository());
	}
	
	/////////////////////////// DISPOSE
	
	public void dispose() { _control.dispose(); }
	/**
	 * Like dispose(), this needs createControl() to have run first, since _control starts out
	 * null.
	 */
	public boolean setFocus() { return _control.setFocus(); }
	
	/////////////////////////// DATA
	
	private Composite _control = null;
	protected BrowserStepFacade _step;
}
