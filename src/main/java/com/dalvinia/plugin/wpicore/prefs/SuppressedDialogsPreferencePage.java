package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preferences page containing a list of checkboxes representing
 * the dialog boxes that had a "Don't ask me again" option checked.
 */
public class SuppressedDialogsPreferencePage
   extends org.eclipse.jface.preference.PreferencePage
   implements IWorkbenchPreferencePage, SelectionListener
{
   //======================================================================
   // Members
   //======================================================================
   private ArrayList<SuppressedDialog> _dialogs;
   /**
    * This is created only when at least one suppressed dialog was found. It stays null when the
    * list is empty or createContents never ran, and performOk relies on that.
    */
   private ArrayList<Button> _checkboxes;

   
   //======================================================================
   // Methods
   //======================================================================
   // Constructor(s)
   //======================================================================
   public SuppressedDialogsPreferencePage()
   {
      setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
      setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
      noDefaultAndApplyButton();
   }

   
   //======================================================================
   // IWorkbenchPreferencePage methods
   //======================================================================
   /**
    * Not used.
    *
    * @param workbench The workbench that is using this object.
    */
	public void init(IWorkbench workbench)
	{
	}


	//======================================================================
	// PreferencePage methods
	//======================================================================
   @Override
   protected Control createContents(Composite parent)
   {
		// Get the suppressed dialog info from the plugin.
	   readDialogConfiguration();
	   
		Composite body = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
	    body.setLayout(new BorderLayout());
	    
	    Label heading = new Label(body, SWT.NONE);
    	// The uncheck-all button, which is the only source of widgetSelected, exists only in this
    	// branch. As a result, widgetSelected never runs with _checkboxes null.
    	if (_dialogs.size() > 0)
    	{
 	    	heading.setText(TextFactory.getText("SuppressedDialogsPrefPage.heading"));
 	    	
 	    	Composite main_area = new Composite(body, SWT.NONE);
 	    	main_area.setLayoutData(BorderLayout.CENTER);
 	    	main_area.setLayout(new GridLayout(1, true));
 	    	// For each dialog, display an on/off checkbox.
 	    	_checkboxes = new ArrayList<Button>();
 	    	// Checkbox i corresponds to _dialogs entry i. performOk pairs the two lists by index,
 	    	// so the order must not change.
 	    	for (SuppressedDialog dialog: _dialogs)
 	    	{
 	    		Button checkbox = new Button(main_area, SWT.CHECK);
 	    		checkbox.setText(dialog._description);
 	    		// Every listed dialog is currently suppressed, so each box starts checked.
 	    		// Unchecking a box un-suppresses that dialog on OK.
 	    		checkbox.setSelection(true);
 	    		_checkboxes.add(checkbox);
 	    	}
 	    	Button uncheck_all = new Button(main_area, SWT.PUSH);
 	    	uncheck_all.setText(TextFactory.getText("SuppressedDialogsPrefPage.uncheck_all"));
 	    	uncheck_all.addSelectionListener(this);
    	}
    	else
    	{
        heading.setText(TextFactory.getText("SuppressedDialogsPrefPage.heading.empty"));    		
    	}
	    heading.setLayoutData(BorderLayout.NORTH);
	    
	    return body;
	}

   
   //======================================================================
   // SelectionListener methods
   //======================================================================
   /**
    * Not used.
    *
    * @param selection_event The event that is occurring.
    */
	public void widgetDefaultSelected(SelectionEvent selection_event)
	{
	   // Ignore this one.
	}

	
	/**
    * This handles when the user presses the uncheck-all button.  Basically,
    * cycle through the checkboxes and set their selection state to unselected.  
    * @param event The event that is occurring.
    */
   public void widgetSelected(SelectionEvent event)
   {
      for (Button button : _checkboxes)
      {
      	button.setSelection(false);
      }
   }

   
   //======================================================================
   // PreferencePage methods
   //======================================================================
   /**
    * This is called when the user hits the 'ok' button on this preference
    * page. It saves which dialogs remain suppressed to the dialog settings.
    *
    * @return <code>true</code> if successful
    */
   @Override
   public boolean performOk()
   {
   	// Null means there was nothing to show or the page was never opened, so there is nothing to
   	// save.
   	if(_checkboxes == null)
   	{
   		return true;
   	}
   	
   	IDialogSettings settings = WpiCore.getDefault().getSettings("RememberChoiceDialog");
   	
   	// First, clear all remembered dialogs.
   	for (SuppressedDialog dialog : _dialogs)
   	{
   		// Every RememberedN slot that was read is cleared before the checked ones are rewritten
   		// from index 0. For example, with three entries and only the third left checked,
   		// Remembered0 receives the third entry and Remembered1 and Remembered2 end up cleared.
   		settings.put(dialog._key, (String) null);
   	}
   	
   	// Now, see who the user changed.
      for (int i = 0; i < _checkboxes.size(); i++)
      {
         if (! _checkboxes.get(i).getSelection())
         {
         	// For an unchecked dialog, the setting keyed by its own name is cleared as well.
         	settings.put(_dialogs.get(i)._name, (String) null);
         }
      }
   	
   	// Go through and write out each dialog box that's checked, using a new sequential index so there aren't any gaps.
   	int index = 0;
      for (int i = 0; i < _checkboxes.size(); i++)
      {
         if (_checkboxes.get(i).getSelection())
         {
         	SuppressedDialog dialog = _dialogs.get(i);
      		// This must match the name|description format parsed in readDialogConfiguration.
      		// Indices are written without gaps because the reader stops at the first missing key.
      		settings.put("Remembered" + index, dialog._name + "|" + dialog._description);
      		index++;
         }
      }

   	return true;
   }
   
   
   //======================================================================
   // Other Methods
   //======================================================================
   private void readDialogConfiguration()
   {
		IDialogSettings settings = WpiCore.getDefault().getSettings("RememberChoiceDialog");
	   _dialogs = new ArrayList<SuppressedDialog>();
	   
	   // Try reading a list of remembered dialogs from the dialog settings.
	   String last_found;
	   int index = 0;
	   // The scan stops at the first index whose key is absent. An empty value is skipped without
	   // ending the scan, but it still occupies a slot and is cleared on OK.
	   do 
	   {
	   	String key = "Remembered" + index;
	   	last_found = settings.get(key);
	   	if (last_found != null && last_found.length() > 0)
	   	{
		   	// The value must contain a name and a description separated by '|'. If either token is
		   	// missing, nextToken throws NoSuchElementException.
		   	StringTokenizer tokenizer = new StringTokenizer(last_found, "|");
		   	String name = tokenizer.nextToken();
		   	String description = tokenizer.nextToken();
	   		
	   		_dialogs.add(new SuppressedDialog(name, description, key));
	   	}
	   	
	   	index++;
	   }
	   while (last_found != null);
   }
}
