package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.playback.actions.PlaybackSelectionListenerAction;
import com.dalvinia.plugin.wpicore.playback.actions.RewindReplayAction;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.support.SupportWizard;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.swt.WPImageCache;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Draws a border around a composite in a way that indicates whether the current selection refers to a recording in
 * progress, a viable replayed testcase, a replay in progress, a replay which completed with a failure, a replay which
 * completed successfully, or a view in which no testcase is selected.
 */
public final class PrettyTestcaseSelectionBorder
{
	/**
	 * Draws a composite with a color and dimension that indicates whether the current selection refers to a recording
	 * in progress, a viable replayed testcase, a replay in progress, a replay which completed with a failure, a replay
	 * which completed successfully, or a view in which no testcase is selected.
	 */
	public PrettyTestcaseSelectionBorder(final Composite parent, final SelectionAttachment selection, boolean explain_things)
	{
		// The outer composite (_border_composite) paints the border and holds the general inner composite
		// (_inner_composite) and, optionally, a Link widget (_explanatory_text) below it.
		_border_composite = new Composite(parent, SWT.NONE /* no border */);
		// The border composite must exist before this call, because the state listener and the
		// dispose listener registered there are tied to it.
		attachTo(selection);
		_border_composite.addPaintListener(createPaintListener());
		
		// Add a thin margin around the inner composite and the text, so we leave a nice frame
		final GridLayout layout = new GridLayout(1, false);
		// The border is the 2-pixel margin where the painted background shows around the children.
		// The extra per-side margins are zeroed so each edge is exactly MARGIN_THICKNESS wide.
		layout.marginHeight = MARGIN_THICKNESS;
		layout.marginWidth = MARGIN_THICKNESS;
		layout.verticalSpacing = 1;
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		_border_composite.setLayout(layout);
		_inner_composite = new Composite(_border_composite, SWT.NONE /* no border */);
		_inner_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Put the content directly in the inner composite, with the default grid margins
		FillLayout fl = new FillLayout();
		// This GridLayout is never installed. It only supplies the default grid margins so the
		// FillLayout content is inset like grid-laid-out content.
		GridLayout l = new GridLayout();
		fl.marginHeight = l.marginHeight;
		fl.marginWidth = l.marginWidth;
		_inner_composite.setLayout(fl);
		if(explain_things) {
			// The hyperlink stuff needs to live inside a composite for sizing reasons
			_explanatory_text_composite = new Composite(_border_composite, SWT.BORDER);
			_explanatory_text_composite.setLayout(new GridLayout(1, false));
			// The text composite does not grab extra space, so the inner composite gets all the
			// remaining room.
			_explanatory_text_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
	
			// add the hyperlink that tells people about the deal
			_explanatory_text = new Link(_explanatory_text_composite, SWT.NONE);
			_explanatory_text.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
			// The text starts empty. redraw() sets it according to the selection status.
			_explanatory_text.setText(""); //$NON-NLS-1$
			_explanatory_text.addListener(SWT.Selection, createLinkSelectionListener());
		} else {
			_explanatory_text_composite = null;
			_explanatory_text = null;
		}
	}
	
	/**
	 * evt.text is the href of the clicked anchor, so "rewind", "errors" and "support" must match
	 * the hrefs in the localized label texts.
	 */
	public Listener createLinkSelectionListener()
	{
		return new Listener()
			{
				@Override
				public void handleEvent(Event evt)
				{
					if ("rewind".equals(evt.text)) //$NON-NLS-1$
					{
						if(_selected_editor != null)
							RewindReplayAction.rewind(_selected_editor);
					}
					else if ("errors".equals(evt.text)) //$NON-NLS-1$
					{		
						// make sure the entire editor is selected for this one (useful for selecting the entirely failed
						// principal)
						if(_selected_editor != null)
						{
							// Reselects the editor's whole testcase selection, not a single
							// element, before the Error View opens.
							_selected_editor.getEditingPane().getSelectionProvider().setSelection(_selected_editor.getEditingPane().getTestcaseSelection().getSelection()); 
						}
						// open the Error View to show the appropriate error
						try
						{
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView("com.dalvinia.plugin.wpicore.errors.ErrorView"); //$NON-NLS-1$
						}
						catch (PartInitException e1)
						{
							Debug.log.out("Can't display Error View - ", e1); //$NON-NLS-1$
						}
					}
					else if ("support".equals(evt.text)) //$NON-NLS-1$
					{
						final Shell the_shell = _border_composite.getShell();

						// set up the support wizard, populated with information about the current replay
						SupportWizard.launchWizard(the_shell,
								TextFactory.getText("ReplayErrorDialog.support_wizard.title"), //$NON-NLS-1$
								TextFactory.getText("ReplayErrorDialog.support_wizard.description"), //$NON-NLS-1$
								_selected_editor.getEditingPane().getTestcaseSelection().getDisplayedReplay().getParent());
					}
				}
			};
	}
	
	/**
	 * Paints the border background in the color for the current selection status, striped for replays.
	 */
	public void redraw(PaintEvent evt)
	{
		// The status is recomputed on every paint from the latest selection and application state.
		// This is the only place where the label and colors change.
		final PlaybackSelectionListenerAction.TestcaseSelectionStatus status = PlaybackSelectionListenerAction.isTestcaseSelectionViable(_selection, AppStateMonitor.getInstance().getState());
		
		Pattern pattern_to_use = null;
		Pattern stripes = new Pattern(_border_composite.getDisplay(), WPImageCache.getInstance().getImage("dark_stripes.png")); //$NON-NLS-1$
		String label_text = null;
		Color label_color = null;
		
		// A null label_text hides the text composite, so the viable and not-viable states show no
		// text. A null label_color falls back to the default background.
		switch (status)
		{
			case CURRENTLY_RECORDING:
				evt.gc.setBackground(ColorCache.RECORDING_LIGHT_RED);
				label_text = ""; //$NON-NLS-1$
				label_color = ColorCache.WHITE;
				break;
			case VIABLE_FOR_REPLAY:
				evt.gc.setBackground(ColorCache.GREY_BG);
				label_color = ColorCache.GREY_BG;
				break;
			case DONE_REPLAYING:
				// When the status is DONE_REPLAYING, this relies on the current selection having a
				// replay with a result.
				if (_selection.getReplay().getResult().hasSeriousError())
				{
					evt.gc.setBackground(ColorCache.PALE_RED);
					label_color = ColorCache.RED_BG;
					label_text = TextFactory.getText("PrettyTestcaseSelectionBorder.this_is_a_failed_replay"); //$NON-NLS-1$
				}
				else
				{
					evt.gc.setBackground(ColorCache.PALE_BLUE);
					label_color = ColorCache.BLUE_BG;
					label_text = TextFactory.getText("PrettyTestcaseSelectionBorder.this_is_a_replay"); //$NON-NLS-1$
				}
				pattern_to_use = stripes;
				break;
			case CURRENTLY_PAUSED:
			case CURRENTLY_REPLAYING:
				evt.gc.setBackground(ColorCache.PALE_BROWN);
				label_color = ColorCache.YELLOW_BG;
				pattern_to_use = stripes;
				label_text = TextFactory.getText("PrettyTestcaseSelectionBorder.replay_in_progress"); //$NON-NLS-1$
				break;
			case NOT_VIABLE_FOR_REPLAY:
				evt.gc.setBackground(ColorCache.GREY_BG);
				break;
		}
		
		// set up the label, if we have one
		if(_explanatory_text != null)
		{
			if(label_text != null)
				_explanatory_text.setText(label_text);
			_explanatory_text_composite.setBackground(label_color);
			_explanatory_text.setBackground(label_color);
			final GridData gd = (GridData) _explanatory_text_composite.getLayoutData();
			// An excluded control takes no space in the GridLayout, and the layout() calls below
			// apply that change.
			gd.exclude = (label_text==null);
			_explanatory_text.setEnabled(_selected_editor != null);
			_explanatory_text_composite.layout();
		}
		_border_composite.layout();
		
		// draw them background
		evt.gc.setAdvanced(true);
		evt.gc.setForeground(ColorCache.BLACK);
		// The first fill paints the solid status color. The second fill overlays the stripes, or
		// repeats the solid fill when the pattern is null.
		evt.gc.fillRectangle(0, 0, _border_composite.getSize().x, _border_composite.getSize().y);
		evt.gc.setBackgroundPattern(pattern_to_use);
		evt.gc.fillRectangle(0, 0, _border_composite.getSize().x, _border_composite.getSize().y);
		
		// draw lines around the outside, with transparency. This looks a little silly around the explanatory
		// text, but it looks awfully nice around the main composite
		if(pattern_to_use != null)
		{
			// An alpha of 127 of 255 gives a roughly half-transparent outline. Width and height
			// are reduced by 1 because drawRectangle covers w+1 pixels; for example, a 100x50
			// control is outlined from 0..99 by 0..49.
			evt.gc.setAlpha(127);
			evt.gc.drawRectangle(0, 0, _border_composite.getSize().x - 1, _border_composite.getSize().y - 1);
		}
		evt.gc.setBackgroundPattern(null);
		stripes.dispose();
	}
	
	/**
	 * Creates a {@link Composite} with a border around it that's based on the current selection given by the
	 * selection attachment.
	 */
	public static Composite createPrettyTestcaseSelectionBorder(Composite parent, SelectionAttachment selection, boolean explain_things)
	{
		// The wrapper stays reachable through the listeners registered in attachTo. Callers only
		// receive the inner composite to fill.
		final PrettyTestcaseSelectionBorder p = new PrettyTestcaseSelectionBorder(parent, selection, explain_things);
		return p._inner_composite;
	}
	
	/**
	 * Creates the paint listener
	 */
	private PaintListener createPaintListener()
	{
		return new PaintListener()
			{
				@Override
				public void paintControl(PaintEvent evt)
				{
					redraw(evt);
				}
			};
	}
	
	/**
	 * Listens to changes in the selection and the application state in order to redraw the border. The
	 * {@link ISingleTestcaseElementSelection} is how we obtain the various references needed to pick the style.
	 */
	private void attachTo(final SelectionAttachment selection)
	{
		// attach() returns the detaching Runnable, which runs when the border is disposed. A
		// non-testcase selection keeps the previous _selection, but any part that isn't a
		// TestcaseEditor2 clears _selected_editor, and that disables the link.
		final Runnable detatch = selection.attach(new ISelectionListener() {
			@Override
			public void selectionChanged(IWorkbenchPart part, ISelection selection)
			{
				if(selection instanceof ISingleTestcaseElementSelection) 
				{
					_selection = (ISingleTestcaseElementSelection) selection;
				}
				if(part instanceof TestcaseEditor2)
				{
					// remember which editor this was, if any
					_selected_editor = (TestcaseEditor2)part;
				}
				else
				{
					_selected_editor = null;
				}
				redraw();
			}
		});
		AppStateMonitor.getInstance().addAsyncAppStateListener(new AppStateListener() {
			@Override
			public void applicationStateChanged(AppState state)
			{
				redraw();
			}
		}, _border_composite);
		_border_composite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				detatch.run();
			}
		});
	}
	
	public Control getControl() {
		return _border_composite;
	}
	
	public Composite getComposite() {
		return _inner_composite;
	}
	
	/**
	 * Utility method that redraws the composite. Use this instead of calling {@link #getComposite()} and redrawing
	 * that, since the wrong composite will redraw in most cases.
	 */
	public void redraw()
	{
		// At most one asyncExec is pending at a time, so bursts of events cause a single repaint.
		if(_pending_redraw.compareAndSet(false, true))
		{
			_border_composite.getDisplay().asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						// The flag is cleared before repainting, so a change arriving during the
						// repaint schedules another one.
						_pending_redraw.set(false);
						// The control may have been disposed between scheduling and running.
						if (!_border_composite.isDisposed()) 
							_border_composite.redraw();
					}
				});
		}
	}

	// sometimes a lot of refreshes happen at once, so we keep track of whether we have a redraw pending and if so,
	// we skip scheduling another one.
	private AtomicBoolean _pending_redraw = new AtomicBoolean(false);

	private final Composite _border_composite;		// contains everything from the outside - the border, the text, and the inner
	private final Composite _inner_composite;		// holds the caller's content
	private final Composite _explanatory_text_composite;
	private final Link _explanatory_text;			// explains what's going on
	private ISingleTestcaseElementSelection _selection;
	private TestcaseEditor2 _selected_editor;
	public static final int MARGIN_THICKNESS = 2;
}
