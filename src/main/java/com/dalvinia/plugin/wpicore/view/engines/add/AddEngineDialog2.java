/*
 * Shows a title-area dialog that holds one selection pane per AddEngineTypeFactory, stacks the
 * panes from top to bottom and tracks which pane is the current one. Pressing OK hands the dialog
 * to that pane's beginEngineConnection. The pane may lock the dialog through setModifiable while
 * it works, and it finishes by calling engineAdditionCompleted. That call stores the engines for
 * getResults and closes the dialog through the base okPressed.
 */
package com.dalvinia.plugin.wpicore.view.engines.add;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.util.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AddEngineDialog2 extends WpiTitleAreaDialog {
	
	public AddEngineDialog2( Shell shell, AddEngineTypeFactory factory ) {
		// A single factory becomes a one-element array whose only pane, at index 0, starts
		// selected.
		this( shell, new AddEngineTypeFactory[] { factory }, 0 );
	}
	
	public AddEngineDialog2( Shell shell, AddEngineTypeFactory[] factories, int default_factory ) {
		super( shell, "c.w.p.w.v.e.a.AddEngineDialog2" );
		
		_factories = factories;
		_default_factory_index = default_factory;
		
		setShellStyle( getShellStyle() | SWT.NONE );
		
		setDefaultFormTitle( TextFactory.getText( "AddEngine.title" ) );
		setDefaultWindowTitle( TextFactory.getText( "AddEngine.title_bar" ) );
		setDefaultMessage( TextFactory.getText( "AddEngine.message" ) );
	}

	@Override
	protected Control createDialogAreaControl( Composite dialog_area ) {
		dialog_area = new Composite( dialog_area, SWT.NONE );
		
		//FormLayout stacks the selection viewers one below another
		FormLayout layout = new FormLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		dialog_area.setLayout( layout );

		// Shared by every pane. When a newly selected pane differs from the current one, the old
		// pane is cancelled and the default message comes back before the new pane becomes
		// current.
		final SelectionListener listener = new SelectionAdapter() {
			@Override
			public void widgetSelected( SelectionEvent e ) {
				//Update selected panes. This will cancel the previously selected pane
				//if a new one was chosen.
				for ( AddEngineSelection aes : _selection_viewers ){
					aes.updateSelectedState();
					
					if ( aes.isSelected() ) {
						if ( aes != _current_selection ) {
							if ( _current_selection != null ) {
								_current_selection.performCancel();
								restoreDefaultMessage();
							}
							
							_current_selection = aes;
						}
					}
				}
				
				//Enable or disable OK button based on existence of a selection
				setOkEnabled( _current_selection != null );
			}
		};
		
		// Each pane is attached below the bottom control of the pane before it, and the first pane
		// is attached to the top edge; for example, pane 1 sits under pane 0's getBottomControl.
		_selection_viewers = new AddEngineSelection[ _factories.length ];
		Control bot_ctrl = null;
		for ( int i = 0; i < _factories.length; i++ ) {
			final AddEngineSelection aes = _factories[i].createSelectionViewer( dialog_area );
			_selection_viewers[i] = aes;
			
			aes.setTopAttachment( bot_ctrl == null ? new FormAttachment(0, 0) : new FormAttachment( bot_ctrl ) );
			bot_ctrl = aes.getBottomControl();
			
			aes.addSelectionChangedListener( listener );
			// The only pane marked selected is the one whose index equals the default index, so an
			// index that matches no pane leaves every pane unselected.
			aes.setSelected( i == _default_factory_index );
		}
		
		// Guarded so that an out-of-range default index leaves no current pane, which keeps OK
		// disabled.
		if ( Utils.checkBoundries( 0, _default_factory_index, _selection_viewers.length ) )
			_current_selection = _selection_viewers[_default_factory_index];
		
		return dialog_area;
	}
	
	@Override
	protected void setInitialButtonState() {
		//Enable/disable OK on the basis of a selected factory/pane
		setOkEnabled( _current_selection != null );
	}
	
	@Override
	protected void okPressed() {
		//OK is only enabled with a selection; hand control over to it.
		_current_selection.beginEngineConnection( this );
	}
	
	@Override
	protected void restoreDefaultMessage() {
		// Overriding in this package lets other classes here, such as RemoteEngineSelection, call
		// this protected method on the dialog.
		super.restoreDefaultMessage();
	}
	
	/**
	 * Locks or unlocks OK, Cancel and the whole dialog area while a pane works, for example during
	 * a remote connection attempt.
	 */
	void setModifiable( boolean modifiable ) {
		getButton( IDialogConstants.OK_ID ).setEnabled( modifiable );
		getButton( IDialogConstants.CANCEL_ID ).setEnabled( modifiable );
		getDialogArea().setEnabled( modifiable );
	}

	//set 'results' (will be returned by getResults(), and call super.okPressed().
	void engineAdditionCompleted( EngineConfiguration... engines ) {
		_results = engines;
		super.okPressed();
	}
	
	/**
	 * Null until engineAdditionCompleted runs.
	 */
	public EngineConfiguration[] getResults() { return _results; }
	
	private final AddEngineTypeFactory[] _factories;
	private final int _default_factory_index;
	AddEngineSelection[] _selection_viewers;
	AddEngineSelection _current_selection;
	private EngineConfiguration[] _results;
}
