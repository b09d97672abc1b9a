/*
 * Lets the user browse, add, delete, edit and pick a default among the think-time generators shown
 * in the preference page's table. fillList rebuilds the table rows from
 * ThinkTimeGenerator.getGenerators() and marks the default row with an icon. itemSelected
 * dispatches table and button events: selecting a row fills the detail fields and sets which
 * buttons are enabled. checkValues parses the percentage fields into the shared _min and _max and
 * sets page validity, and applyPressed copies those values into the selected generator. initialize
 * must run before any handler, because it creates the widgets the handlers touch, and okPressed
 * saves the whole list.
 */
package com.dalvinia.plugin.wpicore.prefs.thinktime;

import com.webperfcenter.trainer.model.replay.ProportionalRangeTTG;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.text.CharacterVerifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ThinkTimeGeneratorSettingsEditor extends PreferenceWidget
{
	/**
	 * Caches the page's table and the two row icons; the detail widgets are not created until
	 * initialize.
	 */
	public ThinkTimeGeneratorSettingsEditor(WPPreferencePage page, Composite parent)
	{
		super(parent);
		_page = page;
		mySubclass = this;
		defaultImage = WPImageCache.getInstance().getImage("defaultProxy.gif");
		emptyImage = WPImageCache.getInstance().getImage("empty.gif");
		_table = _page.getTable();
	}	
		
	public void addButtons()
	{
		// Button order must match ADD_BUTTON, DELETE_BUTTON and DEFAULT_BUTTON (0, 1, 2), because
		// itemSelected and setSelectionButtons look buttons up by those indices.
		ArrayList buttons = new ArrayList();
		buttons.add(new String[] { "Add", "true" });
		buttons.add(new String[] { "Delete", "false" });
		buttons.add(new String[] { "Make_Default", "false" });
		addButtons(buttons);
	}
	
	public void initialize()
	{
		createList();
		addButtons();
		
		Group details_area = _page.getDetailsArea();
		details_area.setLayout(new GridLayout(2, false));
		
		Label label = new Label(details_area, SWT.NONE);
		label.setText(TextFactory.getText("Name:"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		_name = new Text(details_area, SWT.BORDER);
		GridData name_data = new GridData(GridData.FILL_HORIZONTAL);
		_name.setLayoutData(name_data);
		// The name is never editable here; fillDetails only toggles whether it is enabled.
		_name.setEditable(false);

		label = new Label(details_area, SWT.NONE);
		label.setText(TextFactory.getText("Minimum_%:"));
		_min_pct = new ValidatedText(details_area, SWT.BORDER);
		_min_pct.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		_min_pct.setEnabled(false);
		_min_pct.setPreferredWidth(3);
		// The verifier limits input to positive-integer characters, and the modify listener
		// revalidates through textModified on every change.
		_min_pct.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_min_pct.addModifyListener(this);

		label = new Label(details_area, SWT.NONE);
		label.setText(TextFactory.getText("Maximum_%:"));
		_max_pct = new ValidatedText(details_area, SWT.BORDER);
		_max_pct.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		_max_pct.setEnabled(false);
		_max_pct.setPreferredWidth(3);
		_max_pct.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_max_pct.addModifyListener(this);

		label = new Label(details_area, SWT.NONE);
		label.setText(TextFactory.getText("Distinct:"));
		_spread_users = new Button(details_area, SWT.CHECK);
		_spread_users.setText(TextFactory.getText("Allow_users_to_have_distinct_paces"));

		// Rows can be filled only now, after the details widgets exist.
		fillList();
		
		mainComposite.layout();
	}
	
	private void fillList()
	{
		// Drawing is suspended while every row is removed and rebuilt, then resumed at the end.
		_table.setRedraw(false);
		_table.removeAll();
		List generators = ThinkTimeGenerator.getGenerators();
		ThinkTimeGenerator default_generator = ThinkTimeGenerator.getDefaultGenerator();
		for(Iterator it = generators.iterator(); it.hasNext(); )
		{
			ThinkTimeGenerator generator = (ThinkTimeGenerator)it.next();
			String name = generator.toString();
			// A generator whose toString is null or empty gets no row.
			if((name != null) && (!name.equals("")))
			{
				TableItem ti = new TableItem(_table, SWT.NONE);
				ti.setText(name);
				ti.setData(generator);
				Image img = emptyImage;
				if(default_generator.equals(generator))
				{
					// Records the default row's name for getDefaultConfig.
					_defaultConfig = name;
					img = defaultImage;
				}
				ti.setImage(img);
			}
		}
		_table.redraw();
		_table.setRedraw(true);
	}
	
	private void settingsSelectionChanged()
	{
		ThinkTimeGenerator generator = getSelectedItem();

		// With no row selected, the fields are cleared, Delete and Make Default are disabled, and
		// checkValues clears any error because _selection is null.
		if(generator == null)
		{
			_selection = null;
			disableAll();
			setSelectionButtons(null);
			checkValues();
		}
		else
		{
			fillDetails(generator);
			_selection = generator;
			setSelectionButtons(generator);
			checkValues();
		}
	}
	
	private ThinkTimeGenerator getSelectedItem()
	{
		int index = _table.getSelectionIndex();
		// getSelectionIndex returns -1 when no row is selected.
		if(index == -1)
		{
			return null;
		}

		return (ThinkTimeGenerator)((_table.getItem(index)).getData());
	}
		
	public void widgetDefaultSelected(SelectionEvent event)
	{
		
	}
	
	private void fillDetails(ThinkTimeGenerator generator)
	{
		// Clearing first means a generator that is not a ProportionalRangeTTG leaves the fields
		// empty and disabled.
		disableAll();
		
		// Generators in the built-in default list are shown but cannot be edited.
		boolean editable = !(ThinkTimeGenerator.isInDefaultList(generator));
		
		if(generator instanceof ProportionalRangeTTG)
		{
			ProportionalRangeTTG pro_gen = (ProportionalRangeTTG)generator;
			_name.setText(pro_gen.toString());
			_name.setEnabled(editable);
			_min_pct.setText(Integer.toString(pro_gen.getNegativeVariation()));
			_min_pct.setEnabled(editable);
			_max_pct.setText(Integer.toString(pro_gen.getPositiveVariation()));
			_max_pct.setEnabled(editable);
			_min_pct.forceFocus();
			_spread_users.setSelection(pro_gen.isDistinctPaces());
			_spread_users.setEnabled(editable);
		}
	}
	
	private void disableAll()
	{
		_name.setText("");
		_name.setEnabled(false);
		_min_pct.setText("");
		_min_pct.setEnabled(false);
		_max_pct.setText("");
		_max_pct.setEnabled(false);
		_spread_users.setEnabled(false);
	}
	
	private void setSelectionButtons(ThinkTimeGenerator generator)
	{
		if(generator == null)
		{
			myButtons.get(DELETE_BUTTON).setEnabled(false);
			myButtons.get(DEFAULT_BUTTON).setEnabled(false);
			return;
		}
		// Delete is disabled for built-in generators and for the current default, while Make
		// Default is disabled only for the current default.
		if(ThinkTimeGenerator.isInDefaultList(generator) || ThinkTimeGenerator.isDefault(generator))
		{
			(myButtons.get(DELETE_BUTTON)).setEnabled(false);
		}
		else
		{
			myButtons.get(DELETE_BUTTON).setEnabled(true);
		}
		if(ThinkTimeGenerator.isDefault(generator))
		{
			myButtons.get(DEFAULT_BUTTON).setEnabled(false);
		}
		else
		{
			myButtons.get(DEFAULT_BUTTON).setEnabled(true);
		}
	}
	
	public void mouseDoubleClick(MouseEvent event)
	{
		// A Ctrl+Shift double-click reloads the selected generator's stored values into the
		// fields, discarding unapplied edits.
		if(((event.stateMask & SWT.CTRL) != 0) && ((event.stateMask & SWT.SHIFT) != 0))
		{
			ThinkTimeGenerator generator = getSelectedItem();
			if(generator != null)
			{
				fillDetails(generator);
			}
		}
	}

	
	public void itemSelected(SelectionEvent e)
	{			
		if(e.getSource() == _table)
		{
			settingsSelectionChanged();
		}
		else if(e.getSource() == (myButtons.get(DELETE_BUTTON)))
		{
			ThinkTimeGenerator.removeGenerator(getSelectedItem());
			// The selection is cleared before the rebuild, so settingsSelectionChanged finds no
			// row and disables the fields and both selection buttons.
			_table.setSelection(-1);
			fillList();
			_table.redraw();
			settingsSelectionChanged();
		}
		else if(e.getSource() == (myButtons.get(ADD_BUTTON)))
		{
			ProportionalRangeTTG generator = new ProportionalRangeTTG(99,101);
			ThinkTimeGenerator.addGenerator(generator);
			_table.setSelection(-1);
			fillList();
			_table.redraw();
			_selection = generator;
			// Selects the new row by the generator's position in the generator list.
			_table.select(ThinkTimeGenerator.getGenerators().indexOf(generator));
			setSelectionButtons(generator);
			fillDetails(generator);
		}
		else if(e.getSource() == (myButtons.get(DEFAULT_BUTTON)))
		{
			ThinkTimeGenerator generator = getSelectedItem();
			ThinkTimeGenerator.setDefault(generator);
			// Moves the default icon to the matching row and resets every other row, calling
			// setImage only where the icon actually changes.
			for(TableItem ti : _table.getItems())
			{
				Image item_image = emptyImage;
				if(ti.getData().equals(generator))
				{
					item_image = defaultImage;
				}
				if(ti.getImage() != item_image)
				{
					ti.setImage(item_image);
				}
			}
			setSelectionButtons(generator);
			_table.forceFocus();
		}
		else
		{
			Debug.log.out("No handler");
		}
	}
	
	public void layoutDetailsArea() {}
	
	public boolean applyPressed()
	{
		// Only a ProportionalRangeTTG selection is written. A failed check returns false and
		// leaves the generator unchanged.
		if(_selection instanceof ProportionalRangeTTG)
		{
			ProportionalRangeTTG generator = (ProportionalRangeTTG)_selection;
			if(!(checkValues()))
			{
				return false;
			}
			generator.setNegativeVariation(_min);
			generator.setPositiveVariation(_max);
			generator.setDistinctPaces(_spread_users.getSelection());
			// Rows are matched by identity, and their text is refreshed because the generator's
			// toString can change with the new values.
			for(TableItem ti : _table.getItems())
			{
				if(ti.getData() == generator)
				{
					ti.setText(generator.toString());
				}
			}
			_name.setText(generator.toString());
		}
		return true;
	}
	
	/**
	 * Reloads the stored values of the current selection into the fields, or clears them when
	 * there is none.
	 */
	public void setDefaultData()
	{
		if(_selection != null)
		{
			fillDetails(_selection);
		}
		else
		{
			disableAll();
		}
	}
	
	public String getDefaultConfig()
	{
		return _defaultConfig;
	}
	
	public void mouseClicked(MouseEvent e) {}
	public void widgetEvent(Event e) {}
	
	public void textModified(ModifyEvent e)
	{
		checkValues();
	}
	
	public void okPressed()
	{
		// Saves the whole generator list, including additions, deletions and the default choice.
		ThinkTimeGenerator.saveList();
	}
	
	private boolean checkValues()
	{
		// Only a ProportionalRangeTTG selection is checked. An empty or unparsable field counts as
		// 0: min "120" with max "80" fails because 120 >= 80, min "" with max "101" passes because
		// 0 < 101, and equal values fail.
		if(_selection instanceof ProportionalRangeTTG)
		{
			_min = 0;
			try
			{
				_min = Integer.parseInt(_min_pct.getText());
			}
			catch(NumberFormatException e) {}
			_max = 0;
			try
			{
				_max = Integer.parseInt(_max_pct.getText());
			}
			catch(NumberFormatException e) {}
			if(_min >= _max)							
			{
				_page.setErrorMessage(TextFactory.getText("ThinkTimeGeneratorSettingsEditor.value_warning"));
				_page.setValid(false);
				return false;
			}				
		}
		_page.setErrorMessage(null);
		_page.setValid(true);
		return true;
	}
	
	public boolean isValid()
	{
		return checkValues();
	}
	
	/**
	 * The generator whose details are shown, kept separately from the table's selection index.
	 */
	private ThinkTimeGenerator _selection = null;
	private Text _name;
	private ValidatedText _min_pct;
	private ValidatedText _max_pct;
	private Button _spread_users;
	/**
	 * Last values parsed by checkValues, which applyPressed writes into the generator.
	 */
	private int _min;
	private int _max;
	private static int ADD_BUTTON = 0;
	private static int DELETE_BUTTON = 1;
	private static int DEFAULT_BUTTON = 2;
	/**
	 * Set only by fillList, so it is not updated when Make Default changes the default.
	 */
	private String _defaultConfig = null;
	private Image defaultImage;
	private Image emptyImage;
}
