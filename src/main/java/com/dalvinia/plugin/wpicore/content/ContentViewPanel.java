/*
 * Builds a tabbed panel of content viewers from an extension point's configuration elements, and
 * for each transaction selection shows the content in every viewer that can display it, then
 * switches to the best tab. The constructor creates one viewer and one tab per usable element, so
 * a viewer's index in _viewers matches its tab's index in the folder. Viewers that do not create
 * on select get their control at once; the others get it lazily in showTab. showTransaction ranks
 * viewers as compatible or preferred and calls showTab unless manual mode is on and a tab is
 * already selected. showTab is where _last_selected_tab is updated, the old lazy control is
 * disposed and the new one is built.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.BorderLayout;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ContentViewPanel extends Composite
{
    /**
     * An element whose class cannot be created, or is not a TypedContentViewer, is logged as a
     * warning and gets no tab. A null extension is skipped without logging.
     */
    public ContentViewPanel(Composite parent, IContentView view, IExtensionPoint tabconfig)
    {
        super(parent, SWT.NONE);
        
        // build and store the list of viewers
        _view = view;
        setLayout(new BorderLayout(0,0));

        _folder = new CTabFolder(this, SWT.BOTTOM);
        _folder.setLayoutData(BorderLayout.CENTER);

        IConfigurationElement[] viewconfigs = tabconfig.getConfigurationElements();
        ArrayList<TypedContentViewer> viewers = new ArrayList<TypedContentViewer>(viewconfigs.length);
        for(IConfigurationElement viewconfig : viewconfigs)
        {
            try
            {
                // The cast happens before any tab is added, so a ClassCastException caught below
                // leaves the viewer list and the tab list in step.
                TypedContentViewer viewer = (TypedContentViewer) viewconfig.createExecutableExtension(CONFIG_ELEMENT_CLASS);
                if(viewer != null)
                {
                    viewers.add(viewer);

                    // The tab is created right after the viewer is added so list position and tab
                    // index stay equal; showTab relies on this to map a folder index to a viewer.
                    CTabItem item = new CTabItem(_folder, SWT.NONE);
                    item.setText(viewconfig.getAttribute(CONFIG_ELEMENT_TITLE));
                    item.setToolTipText(viewconfig.getAttribute(CONFIG_ELEMENT_TOOLTIP));

                    // create controls for the non-dynamic view types
                    if(!viewer.createOnSelect())
                    {
                        // Eager viewers get their control now; createOnSelect viewers leave the
                        // tab without a control until showTab builds it.
                        Control ctrl = viewer.createControl(_folder, _view);
                        _view.attachControlListeners(viewer, ctrl);
                        item.setControl(ctrl);
                    }
                }
            }
            catch(CoreException ce)
            {
                WpiCore.getDefault().getLog().log(new Status(IStatus.WARNING,
                                                             "com.dalvinia.wpicore",
                                                             IStatus.WARNING,
                                                             "Unable to create Content Viewer",
                                                             ce));
            }
            catch(ClassCastException cce)
            {
                // the configured extension class does not implement the TypedContentViewer interface ->
                // skip this viewer
                WpiCore.getDefault().getLog().log(new Status(IStatus.WARNING,
                                                             "com.dalvinia.wpicore",
                                                             IStatus.WARNING,
                                                             "Invalid entry in Content Viewer configuration for point: " +
                                                             tabconfig.getSimpleIdentifier(),
                                                             cce));
            }
        }

        // convert the tab list into the array structure for faster access
        _viewers = viewers.toArray(new TypedContentViewer[viewers.size()]);

        // register for the tab change events
        _folder.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent evt)
            {
                // A tab picked by the user goes through the same showTab path as automatic
                // switching, so lazy controls are created and the previous one disposed.
                showTab(_folder.getSelectionIndex());
            }
        });
    }

	/**
	 * Stores the flag and passes it to every viewer; content already shown is not reloaded here.
	 */
	public void setShowReponse(boolean show)
    {
		_show_response = show;
		for(TypedContentViewer viewer : _viewers)
			viewer.setShowResponse(_show_response);
    }

	/**
	 * Uses the viewer of the last tab shown, so showTab must have run at least once, because
	 * _last_selected_tab starts at -1.
	 */
	protected void exportContent(Shell shell, iTransactionSelection selection)
    {
		_viewers[_last_selected_tab].exportContent(shell, selection);
    }

	public void showTransaction(iTransactionSelection selection)
	{
		if(_debug_update)
			Debug.log.out("ContentViewPanel.showTransaction() - show content: " + selection.getRequest().getFullURL(selection.getTransaction().isSecure()));

		// best_viewer_index stays -1 unless some viewer is viewable, and in that case the
		// confidence rises above NONE, which guards the showTab call below.
		int best_viewer_index = -1;
		int autoview_confidence = AUTOVIEW_CONFIDENCE_NONE;
		for (int i = 0; i < _viewers.length; i++)
		{
			boolean viewable;
			// A viewer that throws from isViewable is treated as unable to show the selection, so
			// one faulty viewer does not stop the loop.
			try
            {
				viewable = _viewers[i].isViewable(selection);
            }
			catch (RuntimeException re)
            {
				Debug.log.out("Exception in isViewable - assuming non viewable", re);
				viewable = false;
            }
			if (viewable)
			{
				if(_debug_update)
					Debug.log.out("ContentViewPanel.showTransaction() - show content in tab " + i);
				// Every viewable viewer receives the content, not only the chosen one, so
				// switching tabs later needs no reload.
				_viewers[i].showContent(selection);
				
				// The first compatible viewer wins at COMPATIBLE level, and a later preferred
				// viewer overrides it, but only the first preferred one; e.g. viewer 0 compatible,
				// 1 and 2 preferred gives index 1.
				if (autoview_confidence < AUTOVIEW_CONFIDENCE_COMPATIBLE)
				{
					best_viewer_index = i;
					autoview_confidence = AUTOVIEW_CONFIDENCE_COMPATIBLE;
				}
				if(_viewers[i].isPreferred(selection) && autoview_confidence < AUTOVIEW_CONFIDENCE_PREFERRED)
				{
					best_viewer_index = i;
					autoview_confidence = AUTOVIEW_CONFIDENCE_PREFERRED;
				}
			}
			else 
				_viewers[i].clearViewer();

			// Each viewer's enabled state follows viewability, so non-viewable tabs are disabled
			// after being cleared.
			_viewers[i].setEnabled(viewable);
		}

		// set the tab view based on the viewers available - unless manually overridden
		if (autoview_confidence > AUTOVIEW_CONFIDENCE_NONE && (!_manual_mode || _folder.getSelectionIndex() < 0))
			showTab(best_viewer_index);
	}

	/**
	 * Only the order of these levels matters; they are compared with < and >.
	 */
	private static int AUTOVIEW_CONFIDENCE_NONE = 0;
	private static int AUTOVIEW_CONFIDENCE_COMPATIBLE = 1;
	private static int AUTOVIEW_CONFIDENCE_PREFERRED = 2;

    /**
     * index must be a valid tab index; the old viewer is deselected and, if it creates on select,
     * its control is disposed and detached, while the new viewer is selected and given a control
     * if its tab has none.
     */
    void showTab(int index)
    {
        // if required, switch the tab with listener notifications
        if (_folder.getSelectionIndex() != index)
            _folder.setSelection(index);

        if (_debug_update)
			Debug.log.out("ContentViewPanel.showTab() - switching to tab " + index);
        
        // turn on/off the selection of the viewers of old/new selection with
        // appropriate disposal of any dynamic resources
        TypedContentViewer oldViewer = null;
        // Reselecting the current tab skips this block, so repeated calls neither deselect the
        // viewer nor dispose its control.
        if (_last_selected_tab != index && _last_selected_tab != -1)
        {
            oldViewer = _viewers[_last_selected_tab];
            oldViewer.setSelected(false);

            if (oldViewer.createOnSelect())
            {
                CTabItem item = _folder.getItem(_last_selected_tab);
                Control ctrl = item.getControl();
                if (ctrl != null && !ctrl.isDisposed())
                	ctrl.dispose(); // contents will be disposed as part of the call
                // Clearing the reference lets the null check below recreate the control when this
                // tab is chosen again.
                item.setControl(null);
            }
        }

        TypedContentViewer viewer = _viewers[index];
        viewer.setSelected(true);
        if (viewer.createOnSelect())
        {
        	CTabItem item = _folder.getItem(index);
            Control ctrl = item.getControl();
            // An existing control is reused; a new one is only built after the previous disposal
            // cleared it.
            if(ctrl == null)
            {
                ctrl = viewer.createControl(_folder, _view);
                _view.attachControlListeners(viewer, ctrl);
                item.setControl(ctrl);
            }
        }
               	
        // Updated last so the previous index is still available for the deselection step above.
        _last_selected_tab = index;
    }

	public void clearViewers()
    {
		for(TypedContentViewer viewer : _viewers)
			viewer.clearViewer();
    }

	/**
	 * Only RawContentViewer instances receive the hex flag; other viewers are left unchanged.
	 */
	public void setHexView(boolean state)
    {
        for(TypedContentViewer viewer : _viewers)
	        if(viewer instanceof RawContentViewer)
	        	((RawContentViewer)viewer).setHexMode(state);
    }

	/**
	 * Manual mode only stops showTransaction from switching tabs while a tab is selected; tab
	 * clicks still go through showTab.
	 */
	public void setManualMode(boolean state)
    {
	    _manual_mode  = state;
	    if(_debug_update)
	        Debug.log.out("ContentViewPanel.setManualMode(): " + state);
    }

    // -------------------------------------------------
    
	private boolean _show_response = true;
    /**
     * -1 means no tab has been shown yet.
     */
    private int _last_selected_tab = -1;
    private boolean _manual_mode = false;
    
    /**
     * Same order as the folder's tabs, and fixed once the constructor finishes.
     */
    private TypedContentViewer[] _viewers;
	CTabFolder _folder;
	private final IContentView _view;
	
    // -------------------------------------------------
    
    static final String CONFIG_ELEMENT_CLASS = "class";
    static final String CONFIG_ELEMENT_TITLE = "title";
    static final String CONFIG_ELEMENT_TOOLTIP = "tooltip";
    /**
     * Read once when the class loads; gates all trace output in this panel.
     */
    public static boolean _debug_update = DebugProperties.getDebugState("ContentViewPanel.updates");
}
