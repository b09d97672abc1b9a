/*
 * Lists the global content validation rules in a checkbox table, lets the user add, remove and
 * edit them, and saves them to a file. createContents builds the table through
 * ValidationRuleTableHandler and puts an editing section below it. Selecting a row calls
 * selectValidationRule, which loads that rule into the editing widgets; the widgets' listeners
 * then write each edit back into the shared _selected_entry and refresh its table row. Every
 * change calls markDirty. When the page was dirty, performOk asks whether to rebuild validation
 * for each test case of every repository. init must run before createContents, because the table
 * handler and the help registration both read _workbench.
 */
package com.dalvinia.plugin.wpicore.prefs.validators;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.validator.global.ContentValidationRule;
import com.dalvinia.net.http.validator.global.ValidationRule;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.validators.ValidationRuleTableHandler;
import com.dalvinia.plugin.wpicore.wizards.validators.ValidationWizard;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;

public class ValidationRulesPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	
	public ValidationRulesPreferencePage() {
		super( 
				TextFactory.getText( "ValidationRulesPrefsPage.title" ), 
				WPImageCache.getInstance().getImageDescriptor( "logo16.png" ) );
	}
	
	/**
	 * Stores the workbench. createContents and createValidatorListControl read it, so this call
	 * must come first.
	 */
	public void init( IWorkbench workbench ) {
		_workbench = workbench;
	}
	
	@Override
	protected Control createContents(Composite parent) {
		// Wraps the page in its own one-column grid. The rule list grows in both directions, while
		// the editing section grows only horizontally.
		Composite our_parent = new Composite( parent, SWT.NONE );
		parent = our_parent;
		parent.setLayout( new GridLayout( ) );
		
		Control validators = createValidatorListControl( parent );
		validators.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true ) );
		
		_rule_editing_control = createEditingControl( parent );
		_rule_editing_control.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false ) );
		
		// Rules are loaded last, so the table and every editing widget already exist when
		// resetTable fills the table.
		initalizeRuleList( parent.getShell() );
		
		_workbench.getHelpSystem().setHelp( getControl(), "validators_prefs_help" );
		
		return our_parent;
	}
	
	/**
	 * Raises the flag that performOk reads to decide whether to ask about re-applying rules.
	 * Edits, check toggles, adds, removes and restoring defaults all set it.
	 */
	void markDirty() {
		_dirty = true;
	}
	
	/**
	 * Places the table in the centre of a BorderLayout and a vertical column of Add and Remove
	 * buttons on its east side.
	 */
	@SuppressWarnings( "unchecked" )
	private Control createValidatorListControl( Composite parent ) {
		Composite our_parent = new Composite( parent, SWT.NONE );
		parent = our_parent;
		BorderLayout layout = new BorderLayout();
		
		parent.setLayout( layout );
		
		_table_handler = new ValidationRuleTableHandler( _workbench );
		Table table = _table_handler.createTable( parent, this, null );
		table.setLayoutData( BorderLayout.CENTER );
		
		Composite buttons = new Composite( parent, SWT.NONE );
		RowLayout button_layout = new RowLayout( SWT.VERTICAL );
		button_layout.fill = true;
		buttons.setLayout( button_layout );
		
		Button adder = new Button( buttons, SWT.PUSH );
		adder.setText( TextFactory.getText( "ValidationRulesPrefsPage.add_rule" ) );
		
		final Button remover = new Button( buttons, SWT.PUSH );
		remover.setText( TextFactory.getText( "ValidationRulesPrefsPage.rem_rule" ) );
		
		buttons.setLayoutData( BorderLayout.EAST );
		
		CheckboxTableViewer viewer = _table_handler.getViewer();
		
		viewer.addCheckStateListener( new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				markDirty();
			}
		});
		
		viewer.addPostSelectionChangedListener( new ISelectionChangedListener() {
			
			// Only the first selected element is edited, and only if it is a
			// ContentValidationRule. Anything else passes null, which disables the editing
			// section.
			public void selectionChanged( SelectionChangedEvent event ) {
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				
				ContentValidationRule rule = null;
				
				Object element = selection.getFirstElement();
				if ((element instanceof ContentValidationRule)) {
					rule = (ContentValidationRule)element;
				}
				selectValidationRule( rule );
				
				// Remove is enabled only for a non-empty selection that holds no default rule. The
				// loop walks backwards and stops at the first default. For example, with three
				// selected rules where index 1 is a default, all_non_default turns false at idx 1
				// and Remove is disabled.
				boolean all_non_default = selection.isEmpty() ? false : true;
				
				{   // default rules cannot be removed
					Object[] elements = selection.toArray();
					for (int idx = elements.length - 1; (idx >= 0) & all_non_default; idx--) {
						all_non_default = ! ((ValidationRule)elements[ idx ]).isDefault();
					}
				}
				
				remover.setEnabled( all_non_default );
			}
		});
		
		adder.addSelectionListener( new SelectionAdapter() {
			@SuppressWarnings( "synthetic-access" )
			@Override
			public void widgetSelected( SelectionEvent evt ) {
				ContentValidationRule rule = new ContentValidationRule();
				_table_handler._validators.getList().add( rule );
				_table_handler._table_manager.addItem( rule );
				CheckboxTableViewer viewer = _table_handler.getViewer();
				viewer.setSelection( new StructuredSelection( rule ), true );
				viewer.setChecked( rule, true );
				_search_message_content.setFocus();
				markDirty();
			}
		});
		
		remover.addSelectionListener( new SelectionAdapter() {
			@SuppressWarnings( "synthetic-access" )
			@Override
			public void widgetSelected(SelectionEvent evt) {
				IStructuredSelection selection = (IStructuredSelection)_table_handler.getViewer().getSelection();
				
				// Selected rules leave both the backing list and the table.
				_table_handler._validators.getList().removeAll( selection.toList() );
				
				Object[] elements = selection.toArray();
				_table_handler._table_manager.removeItems( selection.toArray() );
				
				// If any removed rule was invalid, checkError runs once to recompute the message
				// and page validity, since the page may now be valid. One call covers all rules,
				// hence the break.
				for (int idx = elements.length - 1; idx >= 0; idx--) {
					if (! ((ContentValidationRule)elements[ idx ]).isValid()) {
						checkError();
						break;
					}
				}
				
				markDirty();
			}
		});
		
		return parent;
	}
	
	/**
	 * The error text only concerns the selected rule having an empty message. Page validity, in
	 * contrast, is recomputed over the whole list.
	 */
	void checkError() {
		String msg = null;
		if ((_selected_entry != null) && (_search_message_content.getCharCount() == 0)) {
			msg = TextFactory.getText( "ValidationRulesPrefsPage.error_no_message" );
		}
		setErrorMessage( msg );
		
		updateValidity();
	}
	
	void updateValidity() {
		List<ValidationRule> list = _table_handler._validators.getList();
		
		boolean all_valid = true;
		Iterator<ValidationRule> it = list.iterator();
		// The loop stops at the first invalid rule. An empty list leaves the page valid.
		while (it.hasNext() & all_valid) {
			all_valid = it.next().isValid();
		}
		
		setValid( all_valid );
	}
	
	/**
	 * prop indexes ValidationRuleTableHandler.TABLE_PROPERTIES. Callers pass 0 after a message
	 * change and 1 after a match-mode change, so only that column of the selected row is
	 * relabelled.
	 */
	void syncTable( int prop ) {
		_table_handler.getViewer().update( _selected_entry, new String[] { ValidationRuleTableHandler.TABLE_PROPERTIES[ prop ] } );
	}
	
	/**
	 * Recurses into composites and toggles only the leaf controls, skipping Text widgets. The
	 * message field is enabled at the end of selectValidationRule, and the optional fields enable
	 * their text through their own checkbox.
	 */
	private static void changeEnabledState( Control c, boolean enabled ) {
		if (c instanceof Composite) {
			for (Control child : ((Composite)c).getChildren()) {
				changeEnabledState( child, enabled );
			}
		} else {
			if (!(c instanceof org.eclipse.swt.widgets.Text))
				c.setEnabled( enabled );
		}
	}
	
	void selectValidationRule(ContentValidationRule rule) {
		// Assigned first, because entryUpdated and the widget listeners read _selected_entry.
		_selected_entry = rule;
		
		changeEnabledState( _rule_editing_control, rule != null );
		
		_url_entry_field.entryUpdated();
		_mime_entry_field.entryUpdated();
		
		String msg_txt = "";
		// With no rule, the radio buttons and the omit checkbox keep their previous state but are
		// disabled. Only the message text is cleared.
		if ( rule != null ) {
			msg_txt = rule.getMatchContent();
			
			_match_is_error.setSelection( rule.getMatchIsError() );
			_match_not_error.setSelection( !rule.getMatchIsError() );
			
			_omit_for_recording_errors.setSelection( rule.getOmitForFlaggedRecording() );
		}
		_search_message_content.setText( msg_txt );
		
		_search_message_content.setEnabled( rule != null );
	}
	
	private ExpandableComposite createEditingControl( Composite our_parent ) {
		// Expanded section holding a two-column grid: a label and the message field, then the
		// match-mode group and the filter group, each spanning both columns.
		ExpandableComposite expander = new Section( our_parent, ExpandableComposite.EXPANDED );
		
		expander.setText( TextFactory.getText( "ValidationRulesPrefsPage.edit_title" ) );
		
		our_parent = new Composite( expander, SWT.NONE );
		our_parent.setLayout( new GridLayout( 2, false ) );
		
		Label l = new Label( our_parent, SWT.NONE );
		l.setText( TextFactory.getText( "ValidationRulesPrefsPage.edit_message" ) );
		l.setLayoutData( new GridData( SWT.END, GridData.CENTER, false, false ) );
		
		_search_message_content = new Text( our_parent, SWT.SINGLE | SWT.BORDER );
		_search_message_content.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false ) );
		_search_message_content.addModifyListener( new ModifyListener() {
			@SuppressWarnings( "synthetic-access" )
			public void modifyText( ModifyEvent evt ) {
				// selectValidationRule(null) clears this field, so the guard keeps that from
				// reaching a null rule.
				if ( _selected_entry == null ) return;
				
				_selected_entry.setMatchContent( _search_message_content.getText() );
				checkError();
				syncTable( 0 );
				markDirty();
			}
		});
		
		Group validate_that = new Group( our_parent, SWT.SHADOW_ETCHED_IN );
		validate_that.setLayout( new RowLayout( SWT.VERTICAL ) );
		validate_that.setText( TextFactory.getText( "ValidationRulesPrefsPage.validate_title" ) );
		
		// Shared by both radio buttons. Because the two are mutually exclusive, reading
		// _match_is_error alone gives the right mode whichever button fired. No null check is
		// done: the buttons are disabled while no rule is selected.
		SelectionListener match_updater = new SelectionAdapter() {
			@Override
			@SuppressWarnings( "synthetic-access" )
			public void widgetSelected( SelectionEvent evt ) {
				_selected_entry.setMatchIsError( _match_is_error.getSelection() );
				syncTable( 1 );
				markDirty();
			}
		};
		
		_match_is_error = new Button( validate_that, SWT.RADIO );
		_match_is_error.setText( TextFactory.getText( "ValidationRulesPrefsPage.validate_must_not_find" ) );
		_match_is_error.addSelectionListener( match_updater );
		
		_match_not_error = new Button( validate_that, SWT.RADIO );
		_match_not_error.setText( TextFactory.getText( "ValidationRulesPrefsPage.validate_must_find" ) );
		_match_not_error.addSelectionListener( match_updater );
		
		validate_that.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false, 2, 1 ) );
		
		Control filter = createFilterSection( our_parent );
		filter.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false, 2, 1 ) );
		
		expander.setClient( our_parent );
		
		return expander;
	}
	
	/**
	 * A checkbox and text pair for one optional string property of the selected rule, where null
	 * means the filter is off. Subclasses bind it to a rule property. The object listens to both
	 * of its widgets and pushes their state into the rule.
	 */
	abstract class OptionalEntryField extends SelectionAdapter implements ModifyListener {
		OptionalEntryField( Composite parent, String key ) {
			_enabled = new Button( parent, SWT.CHECK );
			_enabled.setText( TextFactory.getText( "ValidationRulesPrefsPage." + key ) );
			_enabled.setLayoutData( new GridData( GridData.BEGINNING, GridData.CENTER, false, false ) );
			
			_value = new Text( parent, SWT.SINGLE | SWT.BORDER );
			_value.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false ) );
			
			_enabled.addSelectionListener( this );
			_value.addModifyListener( this );
		}
		
		private void updateEnabledState() {
			_value.setEnabled( _enabled.getSelection() );
		}
		
		public void widgetSelected(SelectionEvent evt) {
			updateEnabledState();
			updateEntry();
			markDirty();
		}
		
		public void modifyText(ModifyEvent evt) {
			updateEntry();
			markDirty();
		}
		
		private void updateEntry() {
			updateEntry( getValue() );
		}
		
		protected abstract void updateEntry( String value );
		
		/**
		 * Returns null when the box is unchecked or the text is empty. So checking the box while
		 * the text is "" still stores null in the rule.
		 */
		public String getValue() {
			String value = null;
			
			if ( _enabled.getSelection() ) {
				value = _value.getText();
				if (value.length() <= 0) {
					value = null;
				}
			}
			
			return value;
		}
		
		protected abstract String getValueFromEntry();
		
		/**
		 * Copies the rule into the widgets, the reverse of updateEntry. The box is checked exactly
		 * when the selected rule has a non-null value.
		 */
		public void entryUpdated() {
			String value = null;
			
			if ( _selected_entry != null ) {
				value = getValueFromEntry();
			}
			
			_enabled.setSelection( value != null );
			updateEnabledState();
			
			if ( value == null ) {
				value = "";
			}
			
			// Remove ModifyListener so that we will not update entry accidentally
			_value.removeModifyListener( this );
			_value.setText( value );
			_value.addModifyListener( this );
		}
		
		private final Button _enabled;
		private final Text _value;
	}
	
	/**
	 * Two optional filters bound to the rule's URL fragment and MIME type, plus a full-width
	 * checkbox for omitting the rule when the recording is flagged.
	 */
	private Control createFilterSection( Composite our_parent ) {
		Group section = new Group( our_parent, SWT.NONE );
		section.setText( TextFactory.getText( "ValidationRulesPrefsPage.filter_title" ) );
		
		section.setLayout( new GridLayout( 2, false ) );
		
		_url_entry_field = new OptionalEntryField( section, "filter_urls" ) {
			@Override
			protected void updateEntry( String value ) {
				_selected_entry.setUrlFragment( value );
			}
			@Override
			protected String getValueFromEntry() {
				return _selected_entry.getUrlFragment();
			}
		};
		
		_mime_entry_field = new OptionalEntryField( section, "filter_mime" ) {
			@Override
			protected void updateEntry( String value ) {
				_selected_entry.setMimeType( value );
			}
			@Override
			protected String getValueFromEntry() {
				return _selected_entry.getMimeType();
			}
		};
		
		_omit_for_recording_errors = new Button( section, SWT.CHECK );
		_omit_for_recording_errors.setText( TextFactory.getText( "ValidationRulesPrefsPage.filter_omit_when_recording_flagged" ) );
		_omit_for_recording_errors.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false, 2, 1 ) );
		// No null check is done, since this checkbox is disabled while no rule is selected.
		_omit_for_recording_errors.addSelectionListener( new SelectionAdapter() {
			@Override
			@SuppressWarnings( "synthetic-access" )
			public void widgetSelected(SelectionEvent evt) {
				_selected_entry.setOmitForFlaggedRecording( _omit_for_recording_errors.getSelection() );
				markDirty();
			}
		});
		
		return section;
	}
	
	/**
	 * On a load failure an error dialog is shown, but resetTable still runs, so the table shows
	 * whatever the list holds afterwards.
	 */
	private void initalizeRuleList( Shell shell ) {
		try {
			_table_handler._validators.loadFromFile();
			
		} catch ( Exception e ) {
			ErrorDialog.openError( shell,
					null,
					null,
					new Status(
							IStatus.ERROR,
							"com.dalvinia.wpicore",
							0,
							_table_handler.getFileLoadFailureMessage( e ),
							e));
		}
		this._table_handler.resetTable();
	}
	
	@Override
	protected void performDefaults() {
		initalizeRuleList(getShell());
		super.performDefaults();
		markDirty();
	}
	
	@Override
	public boolean performOk() {
		try {
			_table_handler._validators.saveToFile();
			
			// If the user agrees, tasks are collected from a ValidationWizard for every test case
			// in every repository and sorted. They then run in a forked, non-cancellable progress
			// dialog, with one progress unit per task.
			if (_dirty) {
				MessageBox message_box = new MessageBox( getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO );
				message_box.setText( TextFactory.getText( "ValidationRulesPrefsPage.global_rules_changed_alert_title" ) );
				message_box.setMessage( TextFactory.getText( "ValidationRulesPrefsPage.global_rules_changed_alert_text" ) );
				
				int result = message_box.open();
				if (result == SWT.YES) {
					final ArrayList<PrioritizedFinishable> tasks = new ArrayList<PrioritizedFinishable>();
					
					for ( Repository repo : RepositoryManager.getInstance().getRepositoryList() ) {
						for ( HTTPTestCase test_case : repo.getTestcaseList() ) {
							ValidationWizard wizard = new ValidationWizard( test_case );
							wizard.flattenWithDefaultSettings( tasks );
						}
					}
					Collections.sort( tasks );
					
					ProgressMonitorDialog dlg = new ProgressMonitorDialog( null );
					dlg.run(true, false, new IRunnableWithProgress() {
						public void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException {

							SubMonitor progress = SubMonitor.convert( monitor, tasks.size() );
							for ( PrioritizedFinishable task : tasks ) {
								task.run( progress.newChild( 1 ) );
							}
							
							progress.done();
						}
						
					});
				}
			}
			// Cleared once saving succeeds, whether the user answered yes or no.
			_dirty = false;
		} catch ( Exception e ) {
			Debug.log.out( "GlobalValidatorPreferencePage.performOk()", e );
			
			ErrorDialog.openError( getShell(),
					null,
					null,
					new Status(
							IStatus.ERROR,
							"com.dalvinia.wpicore",
							0,
							TextFactory.getText(
									"ValidationRulesPrefsPage.save_error_message",
									new Object[] { _table_handler._validators._prefs_file.getDestination() } ),
							e));
			return false;
		}
		
		return super.performOk();
	}
	
	ValidationRuleTableHandler _table_handler;
	
	/**
	 * The rule currently shown in the editing section, or null when none is. Every editing
	 * listener writes into it.
	 */
	ContentValidationRule _selected_entry = null;
	OptionalEntryField _url_entry_field;
	OptionalEntryField _mime_entry_field;
	Button _omit_for_recording_errors;
	Button _match_is_error;
	Button _match_not_error;
	Text _search_message_content;
	
	/**
	 * The editing section whose leaf controls changeEnabledState toggles as selection changes.
	 */
	Control _rule_editing_control;
	
	IWorkbench _workbench;
	
	private boolean _dirty = false;
	
}
