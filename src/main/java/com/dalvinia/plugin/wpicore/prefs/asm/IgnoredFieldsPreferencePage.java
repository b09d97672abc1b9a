/*
 * A preference page with two editable lists: ignored field names and ignored field values. Each
 * list is backed by its own preference file. EditableListSaver pairs a file with its list; it
 * loads the list when constructed and writes it back in performOk only if the list reports a
 * change. performOk saves both lists, calls super, and then always runs the ASM page family.
 * _context must exist before any saver is constructed, and init must run before createContents.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.plugin.wpicore.prefs.HelperControls;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.helpers.EditableList;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.forms.widgets.Section;

public class IgnoredFieldsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
		
	public static final String ID = "com.dalvinia.plugin.wpicore.prefs.asm.IgnoredFieldsPreferencePage";
	
	
	

	/**
	 * Construct the preference page.
	 */
	public IgnoredFieldsPreferencePage() {
		super( 
				TextFactory.getText("IgnoredFieldsPreferencesPage.title"), 
				WPImageCache.getInstance().getImageDescriptor("logo16.png") );
		this.noDefaultAndApplyButton();
		
	}

	/**
	 * Created in createContents and used by every EditableListSaver to locate, load and save its
	 * file.
	 */
	FieldAssignmentDetectorContext _context;
	private EditableListSaver _name_saver;
	private EditableListSaver _value_saver;
	
	protected Control createContents( Composite parent ){
		
		parent = new Composite(parent, SWT.NULL);
		parent.setLayout(new GridLayout());
		
		
		// Must be assigned before the savers below, since their constructors read _context.
		_context = new FieldAssignmentDetectorContext();
		_name_saver = new EditableListSaver( "ignored_field_names.txt" );
		createSectionFor( _name_saver, parent, "ignored_names"  );		    
		_value_saver = new EditableListSaver( "ignored_field_values.txt" );
		createSectionFor( _value_saver, parent, "ignored_values"  );
		
		_workbench.getHelpSystem().setHelp( parent, "com.dalvinia.analyzer.help.asm_ignored_fields" );
		
		return (parent);
	}
	
	private ColumnData createColumnData(String key)
	{
		int size = convertWidthInCharsToPixels( 50 );
		return new ColumnData ( 
				TextFactory.getText("IgnoredFieldsPreferencesPage." + key + "_column_title"),
				false,
		    	size,
		    	true, true, false,
			  	SWT.LEFT,
			  	true,
			  	size	);
	}
	
	
	/**
	 * Unlike the dynamic names page, these sections also get a twistie, so they can be collapsed.
	 */
	private void createSectionFor( EditableListSaver saver, Composite parent, String text_key ) {
		HelperControls.createSectionFor(
				saver._list, 
				createColumnData(text_key), 
				parent,
				null,
				"IgnoredFieldsPreferencesPage." + text_key, 
				Section.DESCRIPTION | Section.EXPANDED | Section.TWISTIE );
	}

	public void init( IWorkbench workbench ){
		_workbench = workbench;
	}
	
	@Override
	public boolean performOk() {
		
		// && short-circuits: if the names fail to save, the values are not saved and
		// super.performOk is not called.
		boolean result = 
			_name_saver.checkSave()
			&& _value_saver.checkSave()
			&& super.performOk();
		
		// &= evaluates runASM even when result is already false, so the ASM run happens after a
		// failed save too.
		result &= ASMPreferencePageFamily.getInstance().runASM( this );
		
		return result;
	}
	
	
	
	class EditableListSaver {
		private final PreferenceFile _prefs;
		final EditableList _list;		
		
		public EditableListSaver( String name ){
			// Entries are loaded into a TreeSet, so the list starts in natural string order with
			// duplicates merged.
			_prefs = _context.getPreferenceFile( name );
			final Set<String> s = new TreeSet<String>();
			_context.loadIgnoreSet( _prefs, s );
			_list = new ASMEditableList( s, IgnoredFieldsPreferencePage.this );
			_list.setKeepBlankFields(true);
		}
		
		public boolean checkSave(){
			// Writes only when the list is flagged changed. The flag is cleared after a successful
			// write, so a later OK skips the file. A failed write leaves the flag set, so the next
			// OK retries.
			if ( _list._changed ) {
				try {
					_context.saveIgnoreSet( _prefs, _list.getItems() );
					_list._changed = false;
				}
				catch ( IOException ie ) {
					Debug.log.out( "TransactionBlockPerferencePage - error saving block lists", ie );
					ErrorDialog.openError ( 
							getShell(),	// parent shell
							null, 			// dialog title: use defailt
							null,			// message
							new Status (
									IStatus.ERROR, 
									"com.dalvinia.wpicore",
									0,									// status code
									TextFactory.getText("IgnoredFieldsPreferencesPage.error_saving"), // message
									ie	)	// exception
							);		
					return false;			
				}
			}
			return true;
		}
		
	}
	/**
	 * Set by init; createContents needs it for the help context.
	 */
	protected IWorkbench _workbench = null;

	
	

}
