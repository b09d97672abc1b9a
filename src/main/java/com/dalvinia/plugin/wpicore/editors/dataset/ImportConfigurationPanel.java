package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetImportConfiguration;
import com.webperfcenter.util.StateChangeEvent;
import com.webperfcenter.util.StateChangeListener;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.Spacer;
import com.dalvinia.util.MethodDispatcher;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog panel to configure the details of reading in a set of data.
 * <p>
 * The filename is optional; the destination dataset is chosen either as a new
 * set with a given name or as one of the existing sets in the repository.
 * <p>
 * This panel sends {@link StateChangeListener#stateChanged(StateChangeEvent)}
 * notifications as user input is changed in the UI. The full state can be
 * pulled at any time via {@link #saveData(DatasetImportConfiguration)} or
 * {@link #getCurrentConfiguration()}.
 */
public class ImportConfigurationPanel extends Composite implements SelectionListener, ModifyListener {

	// =====================[ Constructors/initializers ]=====================

	/**
	 * Create an import configuration panel.
	 * <p>
	 * When first created, the panel has no data set up. The data <em>must</em>
	 * be initialized via {@link #setConfiguration(DatasetImportConfiguration, Repository, boolean)}.
	 */
	public ImportConfigurationPanel(Composite parent, int style) {
		super(parent, style);

		fillContents();
	}

	/**
	 * Initialize panel (and thus the dialog) with a new set of configuration
	 * parameters.
	 */
	public void setConfiguration(DatasetImportConfiguration config, Repository repository, boolean new_set) {
		_config = config;
		_repository = repository;

		// The combo has to be filled before updateData and the index lookup below, since indexOf
		// searches only the combo's current items.
		populateSetParamsInfo();
		updateData();

		// Default one selection - combo or text field
		int index = -1;
		// index stays -1 when the config has no name or names a set not in the list; either case
		// falls back to the new-set choice. The new_set argument, not _config._new_set, decides
		// the final selection.
		if (_config._name != null) {
			index = _dataset_existing_list.indexOf(_config._name);
		}

		// Set selections
		if (new_set || index == -1) {
			// Both radio buttons are set explicitly because setting a radio button's selection in
			// code does not clear its sibling.
			_dataset_new_button.setSelection(true);
			_dataset_existing_button.setSelection(false);

			// Set focus on editing field
			_dataset_new_name.setFocus();

		} else {
			_dataset_existing_button.setSelection(true);
			_dataset_new_button.setSelection(false);

			// Set selection in combo
			_dataset_existing_list.select(index);

			// Set focus on selection
			_dataset_existing_list.setFocus();
		}

		updateControlStates();
	}

	private void fillContents() {

		// Must run before the checkbox loop below, which reads SEPARATOR_NAMES.
		fillSeparatorLabels();

		// Widgets

		// Input file
		setLayout(new GridLayout(3, false));
		// Three columns per row: prompt, input, button. Rows with fewer widgets are padded with
		// Spacers so the next widget starts a new row.
		Label from_label = new Label(this, SWT.NONE);
		from_label.setText(TextFactory.getText("ImportConfigurationPanel.file_prompt"));	//$NON-NLS-1$

		_filename = new Text(this, SWT.BORDER);
		_filename.setLayoutData(new GridData(GridData.FILL_BOTH));
		_filename.addModifyListener(this);

		_set_filename_choose_button = new Button(this, SWT.PUSH);
		_set_filename_choose_button.setText("..."); //$NON-NLS-1$
		_set_filename_choose_button.addSelectionListener(this);

		// Spacer
		new Spacer(this, 10, 10).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));

		// Set name widgets
		_dataset_new_button = new Button(this, SWT.RADIO);
		_dataset_new_button.setText(TextFactory.getText("ImportConfigurationPanel.import_type.new")); //$NON-NLS-1$
		_dataset_new_button.addSelectionListener(this);

		_dataset_new_name = new Text(this, SWT.BORDER);
		_dataset_new_name.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Spacer(this, 1, 1);

		_dataset_existing_button = new Button(this, SWT.RADIO);
		_dataset_existing_button.setText(TextFactory.getText("ImportConfigurationPanel.import_type.existing")); //$NON-NLS-1$
		_dataset_existing_button.addSelectionListener(this);

		_dataset_existing_list = new Combo(this, SWT.NONE);

		new Spacer(this, 1, 1);

		// Spacer
		new Spacer(this, 10, 10).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));

		// Separator fields
		Group sep_group = new Group(this, SWT.SHADOW_ETCHED_IN);
		sep_group.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));
		sep_group.setText(TextFactory.getText("ImportConfigurationPanel.separators_title"));	//$NON-NLS-1$
		sep_group.setLayout(new GridLayout(3, false));

		// SEPARATORS, SEPARATOR_DISPLAY and SEPARATOR_NAMES are indexed in parallel and must have
		// the same length.
		_separator_buttons = new Button[SEPARATORS.length];

		for (int i = 0; i < SEPARATORS.length; i++) {
			_separator_buttons[i] = new Button(sep_group, SWT.CHECK);
			_separator_buttons[i].setText(SEPARATOR_NAMES[i] + " (" + SEPARATOR_DISPLAY[i] + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			
			_separator_buttons[i].addSelectionListener(this);
		}

		// Pad out the last row of separator buttons
		for (int i = 0; i < SEPARATORS.length / 3; i++) {
			// Runs SEPARATORS.length / 3 times. With the five separators that is one spacer, so 5
			// + 1 = 6 cells fill two rows of three before the full-width "other" row.
			new Spacer(sep_group, 1, 1);
		}

		// Add last row
		Composite bottom_separator_section = new Composite(sep_group, SWT.NONE);

		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		bottom_separator_section.setLayout(layout);
		bottom_separator_section.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));

		Label other_label = new Label(bottom_separator_section, SWT.NONE);
		other_label.setText(TextFactory.getText("ImportConfigurationPanel.separators_other"));	//$NON-NLS-1$

		_custom_separators = new Text(bottom_separator_section, SWT.BORDER);
		_custom_separators.setLayoutData(new GridData(50, -1));
		_custom_separators.addModifyListener(this);

		// Config options
		_trim_spaces_button = new Button(this, SWT.CHECK);
		_trim_spaces_button.setText(TextFactory.getText("ImportConfigurationPanel.trim_spaces"));	//$NON-NLS-1$
		_trim_spaces_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));
		_trim_spaces_button.addSelectionListener(this);

		_trim_quotes_button = new Button(this, SWT.CHECK);
		_trim_quotes_button.setText(TextFactory.getText("ImportConfigurationPanel.trim_quotes"));	//$NON-NLS-1$
		_trim_quotes_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));
		_trim_quotes_button.addSelectionListener(this);

		_first_row_names_button = new Button(this, SWT.CHECK);
		_first_row_names_button.setText(TextFactory.getText("ImportConfigurationPanel.first_row"));	//$NON-NLS-1$
		_first_row_names_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));
		_first_row_names_button.addSelectionListener(this);

		_parse_escaped_characters_button = new Button(this, SWT.CHECK);
		_parse_escaped_characters_button.setText(TextFactory.getText("ImportConfigurationPanel.parse_escaped"));	//$NON-NLS-1$
		_parse_escaped_characters_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));
		_parse_escaped_characters_button.addSelectionListener(this);

		// Spacer
		new Spacer(this, 10, 10).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 3, 1));
	}

	private void fillSeparatorLabels() {
		// SEPARATOR_NAMES is static, so the labels are looked up once and shared by every panel.
		// The keys run from separator.0 to separator.(length - 1).
		if (SEPARATOR_NAMES != null) {
			return;
		}
		SEPARATOR_NAMES = new String[SEPARATORS.length];
		for (int i = 0; i < SEPARATOR_NAMES.length; i++) {
			SEPARATOR_NAMES[i] = TextFactory.getText("ImportConfigurationPanel.separator." + i); //$NON-NLS-1$
		}
	}

	// =====================[ Persistence implementation ]=====================

	private void populateSetParamsInfo() {

		// The list is filled only while empty, so repeated setConfiguration calls neither
		// duplicate entries nor replace the default new-set name.
		if (_dataset_existing_list.getItemCount() == 0) {

			// Set new set name/default name
			_dataset_new_name.setText(DataSet.getNextDataSetName(_repository));

			// If no items in list, disable the button and leave list disabled
			List<DataSet> sets = _repository.getDatasetList();
			if (sets.size() > 0) {
				for (DataSet set : _repository.getDatasetList()) {
					_dataset_existing_list.add(set.getName());
				}
				_dataset_existing_list.select(0);
			} else {
				// With no existing sets, only the new-set choice can be made.
				_dataset_existing_button.setEnabled(false);
			}
		}
	}

	/**
	 * Update UI data with the working configuration.
	 */
	private void updateData() {

		int index = -1;
		if (_config._name != null) {
			index = _dataset_existing_list.indexOf(_config._name);
		}

		if (_config._new_set || index == -1) {
			_dataset_new_button.setSelection(true);
			_dataset_existing_list.select(-1);
		} else {
			_dataset_existing_button.setSelection(true);
			_dataset_existing_list.select(index);
		}

		if (_config._filename != null) {
			// setText fires a ModifyEvent, so loading a configuration also sends state-change
			// notifications.
			_filename.setText(_config._filename);
		}

		StringBuffer custom_chars = new StringBuffer();

		for (int i = 0; i < _separator_buttons.length; i++) {
			_separator_buttons[i].setSelection(false);
		}

		// Known separator characters tick their checkbox; anything else goes to the custom text.
		// For example, {',', ':'} ticks the comma box and puts ":" in the other field.
		for (int sep_index = 0; sep_index < _config._separators.length; sep_index++) {

			boolean found = false;
			for (int char_index = 0; char_index < SEPARATORS.length; char_index++) {
				if (_config._separators[sep_index] == SEPARATORS[char_index]) {
					_separator_buttons[char_index].setSelection(true);
					found = true;
					break;
				}
			}

			if (!found) {
				custom_chars.append(_config._separators[sep_index]);
			}
		}
		if (custom_chars.length() > 0) {
			_custom_separators.setText(custom_chars.toString());
		} else {
			_custom_separators.setText(""); //$NON-NLS-1$
		}

		_trim_spaces_button.setSelection(_config._trim_spaces);
		_trim_quotes_button.setSelection(_config._trim_quotes);
		_first_row_names_button.setSelection(_config._use_first_row);
		_parse_escaped_characters_button.setSelection(_config._parse_escaped_chars);

		updateControlStates();
	}

	public void saveData(DatasetImportConfiguration config) {
		// The name defaults to the new-set text and is replaced only when the existing choice is
		// selected and the combo has a selection.
		config._new_set = _dataset_new_button.getSelection();
		config._name = _dataset_new_name.getText();
		if (_dataset_existing_button.getSelection()) {
			int selection_index = _dataset_existing_list.getSelectionIndex();
			if (selection_index >= 0) {
				config._name = _dataset_existing_list.getItem(selection_index);
			}
		}

		// An empty file field is stored as null, which updateData treats as "leave the field
		// unchanged".
		if (_filename.getText().length() > 0) {
			config._filename = _filename.getText();
		} else {
			config._filename = null;
		}

		StringBuffer separator_chars = new StringBuffer();
		for (int i = 0; i < _separator_buttons.length; i++) {
			if (_separator_buttons[i].getSelection()) {
				separator_chars.append(SEPARATORS[i]);
			}
		}
		// Ticked separators come first, in SEPARATORS order, then the custom text as typed. Comma
		// and tab ticked with ":" typed gives {',', '\t', ':'}.
		separator_chars.append(_custom_separators.getText());
		config._separators = separator_chars.toString().toCharArray();

		config._trim_spaces = _trim_spaces_button.getSelection();
		config._trim_quotes = _trim_quotes_button.getSelection();
		config._use_first_row = _first_row_names_button.getSelection();
		config._parse_escaped_chars = _parse_escaped_characters_button.getSelection();
	}

	// =====================[ Control behavior ]=====================

	private void updateControlStates() {
		// Each input is enabled only while its radio button is selected.
		_dataset_new_name.setEnabled(_dataset_new_button.getSelection());
		_dataset_existing_list.setEnabled(_dataset_existing_button.getSelection());
	}

	/**
	 * Built purely from the widgets; _config is neither read nor changed.
	 */
	public DatasetImportConfiguration getCurrentConfiguration() {
		DatasetImportConfiguration config = new DatasetImportConfiguration();
		saveData(config);
		return config;
	}

	// =====================[ Notifications ]=====================

	/**
	 * Simple notification at state changes. Used to notify the interested
	 * parties of some internal change that may require action from them. All
	 * types of changes are produced as the same event.
	 */
	private void fireStateChange() {
		// Calls go through the implementation obtained from _listener_manger, so they reach the
		// listeners registered with addStateChangeListener.
		_listener.stateChanged(new StateChangeEvent(this));
	}

	/**
	 * Register the given listener with this component.
	 */
	public void addStateChangeListener(StateChangeListener listener) {
		_listener_manger.addTarget(listener);
	}

	/**
	 * Remove given listener from this components notifications.
	 */
	public void removeStateChangeListener(StateChangeListener listener) {
		_listener_manger.removeTarget(listener);
	}

	/**
	 * Must stay declared before _listener: field initializers run in textual order, so
	 * _listener_manger has to exist when getImplementation is called on it.
	 */
	private MethodDispatcher _listener_manger = new MethodDispatcher(StateChangeListener.class);
	protected StateChangeListener _listener = (StateChangeListener) MethodDispatcher.getImplementation(_listener_manger);

	// =====================[ Listeners ]=====================

	// ModifyListener

	/**
	 * Fire the change notification whenever a text field is modified.
	 */
	@Override
	public void modifyText(ModifyEvent e) {
		fireStateChange();
	}

	// ======================[ SelectionListener ]=====================

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() == _set_filename_choose_button) {
			FileDialog choose_dialog = new FileDialog(getShell(), SWT.OPEN);

			// The three filter names must line up with the three extensions below.
			String[] filter_names = new String[3];
			for (int i = 0; i < filter_names.length; i++) {
				filter_names[i] = TextFactory.getText("ImportConfigurationPanel.file_type." + i); //$NON-NLS-1$
			}
			choose_dialog.setFilterNames(filter_names);
			String[] filter_extensions = { "*.csv", "*.txt", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			choose_dialog.setFilterExtensions(filter_extensions);

			String filename = choose_dialog.open();
			// A cancelled dialog returns null and clears the file field.
			if (filename == null) {
				_filename.setText(""); //$NON-NLS-1$
			} else {
				_filename.setText(filename);
			}
		} else if (e.getSource() == _dataset_existing_button) {
			// SWT sends widgetSelected to both the radio button being cleared and the one being
			// set; returning on the cleared one makes each switch update and notify only once.
			if (!_dataset_existing_button.getSelection()) {
				return;
			}

			// Choosing the existing option with nothing picked selects the first set, so saveData
			// has a name to read.
			if (_dataset_existing_list.getSelectionIndex() == -1 && _dataset_existing_list.getItemCount() > 0) {
				_dataset_existing_list.select(0);
			}
		} else if (e.getSource() == _dataset_new_button) {
			if (!_dataset_new_button.getSelection()) {
				return;
			}
		}

		updateControlStates();
		fireStateChange();
	}

	// =====================[ Implementation ]=====================

	/**
	 * Selectable separators, in UI displayed order. More may be added by the
	 * <em>custom</em> string.
	 */
	public static final char[] SEPARATORS = { ',', '\t', ' ', ';', '|' };
	/**
	 * Display text per separator, parallel to SEPARATORS; the tab is shown as the two characters
	 * \t.
	 */
	public static final String[] SEPARATOR_DISPLAY = { ",", "\\t", " ", ";", "|" };

	/**
	 * Filled lazily by fillSeparatorLabels on first panel construction.
	 */
	public static String[] SEPARATOR_NAMES = null;

	private Repository _repository;
	private DatasetImportConfiguration _config;

	// Inputs

	private Button _dataset_new_button;
	private Text _dataset_new_name;
	private Button _dataset_existing_button;
	private Combo _dataset_existing_list;

	private Text _filename;
	private Button _set_filename_choose_button;

	// Separator inputs
	private Button[] _separator_buttons;
	private Text _custom_separators;

	// Other options
	private Button _trim_spaces_button, _trim_quotes_button, _first_row_names_button, _parse_escaped_characters_button;
}
