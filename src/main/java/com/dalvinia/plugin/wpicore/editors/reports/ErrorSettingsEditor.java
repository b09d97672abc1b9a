/*
 * A panel of two checkboxes and a count field for editing how errors are displayed: hiding
 * duplicates, limiting the number shown, and the limit value. The constructor stores the given
 * settings, builds the widgets and fills them through useSettings. saveSettings copies the widget
 * state into whatever settings object it is handed. The panel listens to its own limit checkbox so
 * that the count field is enabled only while limiting is checked.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The ErrorSettingsEditor is designed to let LoadtestReportEditors edit
 * settings having to do with the appearance of errors (suppress, truncate,
 * etc).
 */
public class ErrorSettingsEditor
	extends Composite
	implements SelectionListener
{
	/**
	 * Read only while the controls are built; saveSettings writes into its argument instead of
	 * this field.
	 */
	private LoadtestAnalysisSettings _settings;
	private Button  _eliminate_duplicates;
	private Button  _limit_errors;
	public  ValidatedText _max_errors;
	
	
	/*---------------------------------------------------------------*/
	/**
	 * Constructor
	 * 
	 * @param parent The parent component for this editor.
	 * @param settings The settings shown in the controls initially.
	 */
	public ErrorSettingsEditor(Composite parent, LoadtestAnalysisSettings settings)
	{
		super(parent, SWT.NONE);
		// Must be set before createControls, which ends by calling useSettings(_settings); a null
		// here fails there.
		_settings = settings;
		createControls();
	}
	

	/*---------------------------------------------------------------*/
	private void createControls()
	{
		GridLayout layout = new GridLayout(1, false);
		this.setLayout(layout);
		
		_eliminate_duplicates = new Button(this, SWT.CHECK);
		_eliminate_duplicates.setText(TextFactory.getText("ErrorSettingsEditor.button.duplicates"));

		_limit_errors = new Button(this, SWT.CHECK);
		_limit_errors.setText(TextFactory.getText("ErrorSettingsEditor.button.limit"));
		// Only this checkbox registers the listener, so widgetSelected never needs to check which
		// widget fired.
		_limit_errors.addSelectionListener(this);
		
		Composite limit_area = new Composite(this, SWT.NONE);
		limit_area.setLayout(new RowLayout());
		
		// Put a spacer in to offset by the size of a checkbox.
		new Spacer(limit_area, 15, 1);
		
		Label l1 = new Label(limit_area, SWT.NONE);
		l1.setText(TextFactory.getText("Show_first") + " ");
		_max_errors = new ValidatedText(limit_area, SWT.BORDER);
		_max_errors.setPreferredWidth(5);
		_max_errors.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		Label l2 = new Label(limit_area, SWT.NONE);
		l2.setText(" " + TextFactory.getText("errors"));

		Spacer spacer = new Spacer(this, 1, 1);
		// Grabbing excess vertical space lets this spacer absorb leftover height, keeping the
		// controls above packed at the top.
		GridData grid = new GridData(64, SWT.FILL, false, true, 2, 1);
		spacer.setLayoutData(grid);
		
		// Runs last because it reads and sets all three widgets created above.
		useSettings(_settings);
	}
	

	/*---------------------------------------------------------------*/
	public String getEditorName()
	{
		return TextFactory.getText("Errors");
	}
	
	
	/*---------------------------------------------------------------*/
	public void saveSettings(LoadtestAnalysisSettings settings)
	{
		settings.setHideDuplicateErrors(_eliminate_duplicates.getSelection());
		settings.setLimitDisplayedErrors(_limit_errors.getSelection());
		// Integer.parseInt throws NumberFormatException on empty or non-numeric text, even when
		// limiting is unchecked; the two flags above are already written by then.
		settings.setLimitErrorDisplay(Integer.parseInt(_max_errors.getText()));
	}

	
	
/*---------------------------------------------------------------*/
/* SelectionListener implementations                             */
/*---------------------------------------------------------------*/	
	/*---------------------------------------------------------------*/
	/**
	 * We don't do anything about this.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}
	
	
	/*---------------------------------------------------------------*/
	/**
	 * If the user clicks on the _limit_errors button, then this
	 * enables/disables the _max_errors control.
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Same enable rule as in useSettings, so the field's state matches the checkbox after
		// loading and after each click.
		_max_errors.setEnabled(_limit_errors.getSelection());
	}
	

	/*---------------------------------------------------------------*/
	public void useSettings(LoadtestAnalysisSettings settings)
	{
		_limit_errors.setSelection(settings.isLimitDisplayedErrors());
		_max_errors.setText(Integer.toString(settings.getLimitErrorDisplay()));
		// Reads back the checkbox just set, so with limiting off the field still shows the stored
		// count but is disabled.
		_max_errors.setEnabled(_limit_errors.getSelection());
		_eliminate_duplicates.setSelection(settings.isHideDuplicateErrors());
	}
}
