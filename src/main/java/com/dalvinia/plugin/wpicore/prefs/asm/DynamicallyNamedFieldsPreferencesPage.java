/*
 * A preference page for editing a map from identifier names to sets of dependant names. The map is
 * loaded from the dynamic field names preference file and shown as two lists stacked in a vertical
 * sash. Selecting exactly one identifier fills the lower list with that identifier's dependants;
 * otherwise a stack layout shows a hint label in its place. Each change to the dependants re-runs
 * validate, which marks the page invalid if any dependant fails to build a DynamicallyNamedField.
 * performOk writes the map back and then runs the ASM page family. init must run before
 * createContents, because createContents reads _workbench.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.plugin.wpicore.prefs.HelperControls;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.helpers.EditableList;
import com.dalvinia.trainer.playback.fields.asm2.DynamicallyNamedField;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.forms.widgets.Section;

public class DynamicallyNamedFieldsPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage{
	
	public static final String ID = "com.dalvinia.plugin.wpicore.prefs.asm.DynamicallyNamedFieldsPreferencesPage";
	
	IWorkbench _workbench;
	
	/**
	 * Identifier to dependant set, filled by createContents. The identifier list, the selection
	 * listener, validate and performOk all share this one map.
	 */
	Map<String, Set<String>> _elements;
	
	
	public DynamicallyNamedFieldsPreferencesPage(){
		super();
		setImageDescriptor ( WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		// With the Restore Defaults and Apply buttons hidden, edits are only written through
		// performOk.
		this.noDefaultAndApplyButton();
	}
	
	private ColumnData createColumnData(String key)
		{
			int size = convertWidthInCharsToPixels( 50 );
			return new ColumnData ( 
					TextFactory.getText("DynamicallyNamedFieldsPrefs." + key + "_column_title"),
					false,
			    	size,
			    	true, true, false,
				  	SWT.LEFT,
				  	true,
				  	size	);
		}
	
	@Override
	protected Control createContents( Composite prefs_parent ){
		SashForm parent = new SashForm(prefs_parent, SWT.VERTICAL | SWT.SMOOTH);
		// Must be loaded before IdentityEditorList is built, because its constructor reads
		// _elements.keySet().
		_elements = DynamicallyNamedField.createIdentityToDependantView( getDynamicFieldsConfigurationFile() );
		IdentityEditorList iel = new IdentityEditorList();
		createSectionFor(iel, parent, "identifier");
		
		DependantEditorList dependants = new DependantEditorList();
		

		// the dependants list is only shown while exactly one identifier is selected
		Composite dependant_area = new Composite(parent, SWT.NONE);
		StackLayout list_masker = new StackLayout();
		dependant_area.setLayout( list_masker );
		
		Label no_selection = new Label(dependant_area, SWT.CENTER | SWT.WRAP);
		no_selection.setText( TextFactory.getText("DynamicallyNamedFieldsPrefs.dependants_no_selection") ); 
		list_masker.topControl = no_selection;
		Section dependant_section = createSectionFor(dependants, dependant_area, "dependants");
		
		iel._table_manager.getViewer().addPostSelectionChangedListener(new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent e){
				StructuredSelection selection = (StructuredSelection)e.getSelection();
				Set s=null;
				// An empty or multiple selection leaves s null. So does an identifier with no
				// entry in the map. In those cases the empty set is shown and the hint label
				// covers the list.
				if( selection.size() == 1)
					s = _elements.get( selection.getFirstElement() );
				boolean enable_list = (s != null);
				if ( ! enable_list ) {
					s = Collections.EMPTY_SET;
				}
				dependants.setItems( s );
				
				Control ctrl;
				if ( enable_list ) {
					ctrl = dependant_section;
				}
				else {
					ctrl = no_selection;
				}
				
				// Re-layout only when the visible control actually switches, not on every
				// selection event.
				if ( ctrl != list_masker.topControl ) {
					list_masker.topControl = ctrl;
					dependant_area.layout();
				}
			}
		});
		
		// _workbench comes from init, so init must have run before this page's contents are
		// created.
		_workbench.getHelpSystem().setHelp( parent, "com.dalvinia.analyzer.help.asm_dynamic_names" );
		return (parent);
	}
	
	private Section createSectionFor(EditableList elements, Composite parent, String text_key){
		return HelperControls.createSectionFor(elements, 
				createColumnData(text_key), 
				parent,
				null, 
				"DynamicallyNamedFieldsPrefs." + text_key, 
				Section.DESCRIPTION | Section.EXPANDED );
	}
	
	

	public void init(IWorkbench workbench) {
		_workbench = workbench;
	}
	
	class IdentityEditorList extends EditableList {
		
		IdentityEditorList(){
			super( _elements.keySet() );
		}
		
		@Override
		public void textModified(Object item, int targetItemIndex, int columnIndex, String newItemText) {
			// Renaming an identifier moves its dependant set to the new key. For example, renaming
			// "a" to "b" when "b" already exists drops the old "b" row, and "a"'s set replaces
			// "b"'s set. Clearing the text when blanks are not kept deletes the row and its set.
			// An identifier that had no set gets a new empty TreeSet.
			Set<String> oldset = _elements.remove(item);
			if((_keep_blank_fields == false) && (newItemText.length()<=0)){
				_table_manager.removeItem(item);
			} else {
				if(_elements.containsKey(newItemText)) {
					_table_manager.removeItem(newItemText);
				}
				_table_manager.replaceItem(item, newItemText);
				if(oldset == null) {
					oldset = new TreeSet<String>();
				}
				_elements.put(newItemText, oldset);
			}
		}
		
		@Override
		public void removeSelection(){
			super.removeSelection();
			// After rows are removed, the page is flagged dirty in the shared ASM page family.
			ASMPreferencePageFamily.getInstance().setDirty(DynamicallyNamedFieldsPreferencesPage.this);
		}
		
	}
	
	
	class DependantEditorList extends ASMEditableList {
		
		DependantEditorList() {
			// Starts empty; the identifier selection listener supplies the real items.
			super(Collections.EMPTY_SET, DynamicallyNamedFieldsPreferencesPage.this);
		}
		
		@Override
		public void dataChanged(){
			super.dataChanged();
			// The whole map is revalidated after every edit, so the error message reflects all
			// identifiers, not just the one shown.
			validate();
		}
		
		@Override
		public Image getImage(Object elem, int col){
			try {
				// Builds a throwaway DynamicallyNamedField with a fixed second argument, only to
				// see whether the dependant text makes the constructor throw.
				new DynamicallyNamedField( elem.toString() , "foo");
			}
			catch ( RuntimeException re ) {
				// invalid dependant: show the error marker
				return  _workbench.getSharedImages().getImage( ISharedImages.IMG_OBJS_ERROR_TSK );
			}
			return super.getImage(elem,  col);
		}
	}
	
	
	void validate(){
		String err_message = null;
		// The labelled break stops at the first dependant whose construction throws, so only that
		// dependant is named in the error. With no failure, the message is cleared to null and the
		// page is valid.
		entries:
		for(Map.Entry<String, Set<String>> me : _elements.entrySet()) {
			for(String dependant : me.getValue()) {
				try {
					new DynamicallyNamedField( dependant, me.getKey());
				}
				catch ( RuntimeException re  ) {
					err_message = TextFactory.getText("DynamicallyNamedFieldsPrefs.error_invalid_dependant", new Object[]{ dependant });
					break entries;
				}
			}
		}
		setValid( err_message == null );
		setErrorMessage( err_message );
	}
	
	private PreferenceFile getDynamicFieldsConfigurationFile(){
		// Loading and saving both resolve the same file name through a new
		// FieldAssignmentDetectorContext.
		return ( new FieldAssignmentDetectorContext().getPreferenceFile( "DynamicFieldNames.txt" ) );
	}
	
	
	
	/**
	 * @see PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// Saving comes first. On an IOException the error is logged and shown, and false keeps the
		// page open. super.performOk and runASM run only after a successful save, and either can
		// still veto.
		try {
			DynamicallyNamedField.saveIdentityDependantView( _elements, getDynamicFieldsConfigurationFile() );
			
		}
		catch ( IOException ie ) {
			Debug.log.out( "DynamicallyNamedFieldsPreferencesPage - error saving dynamic field names configuration", ie );
			ErrorDialog.openError ( 
					getShell(),	// parent shell
					null, 			// dialog title: use defailt
					null,			// message
					new Status (
							IStatus.ERROR, 
							"com.dalvinia.wpicore",
							0,									// status code
							TextFactory.getText("DynamicallyNamedFieldsPrefs.error_saving"), // message
							ie	)	// exception
					);		
			return false;			
		}
		
		if ( ! super.performOk() ) return false;
		
		if ( ! ASMPreferencePageFamily.getInstance().runASM( DynamicallyNamedFieldsPreferencesPage.this ) ) {
			return false;
		}
		
		return true;

	}
}
