/*
 * Builds a dialog that edits a SizeValidator, which constrains a response size by a minimum, a
 * maximum or an exact value, and shows the recorded Content-Length for reference. Each constraint
 * is a SizeOption row: a check box with a number field. Every toggle or edit runs
 * updateSelectedOptions through StatusUpdater, which folds each row into a
 * SelectionVerificationState and enables OK from the result. createActor copies each row's value
 * into the validator, with -1 for an unchecked row. One integer NumberFormat both formats and
 * parses every size, so display and parsing agree.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.SizeValidator;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.events.ExclusiveButtonSelection;
import com.dalvinia.swt.text.StringVerifier;

import java.text.NumberFormat;
import java.text.ParseException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class SizeValidatorCreationDialog extends ActorCreationDialog<HttpValidator>
{
	public SizeValidatorCreationDialog(Shell shell, HttpResponse response, final Repository repo,
		final SizeValidator validator)
	{
		super(shell, repo);
		// The response supplies the suggested size for unchecked rows and the reference size shown
		// below.
		_response = response;

		// Parsing stops at a decimal separator, so sizes are read as whole numbers.
		_size_formatter.setParseIntegerOnly(true);
		// -1 marks an unset constraint. The incoming validator's values are copied into this
		// instance, so the caller's validator is left unchanged and createActor returns the copy.
		_validator = new SizeValidator(-1, -1);
		if (validator != null) {
			_validator.setMinSize(validator.getMinSize());
			_validator.setMaxSize(validator.getMaxSize());
			_validator.setEqualSize(validator.getEqualSize());
		}
	}
	
	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new GridLayout(1, true));
		createValidationOptionsSection(parent);
		createReferenceSection(parent);
		return parent;
	}
	
	@Override
	protected Control createContents(Composite parent)
	{
		final Control control = super.createContents(parent);
		// Must run after the option rows exist, since it reads all three. Their initial setText
		// happens before the modify listener is attached, so nothing has computed the OK state
		// yet.
		updateSelectedOptions();	// UI needs to reflect pre-selected options.
		return control;
	}

	@Override
	protected HttpValidator createActor()
	{
		// An unchecked row yields -1, clearing that constraint.
		_validator.setMinSize(_min_opt.getValue());
		_validator.setMaxSize(_max_opt.getValue());
		_validator.setEqualSize(_equal_opt.getValue());
		return _validator;
	}

	/**
	 * Example: min checked with "100" and the others unchecked gives a valid state. Min checked
	 * with an empty field, or nothing checked at all, leaves OK disabled.
	 */
	void updateSelectedOptions()
	{
		final SelectionVerificationState state = new SelectionVerificationState();
		_min_opt.update(state);
		_max_opt.update(state);
		_equal_opt.update(state);

		// OK button enabled only if options are fully specified; i.e. selected and value given.
		setOkStatus(state.isValid());	
	}

	private void createValidationOptionsSection(Composite parent)
	{
		Group	group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout(2, false));
		group.setText(TextFactory.getText("SizeValidatorCreation.constraints_group"));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Accepts an empty field so the user can clear it before typing. Otherwise the text must
		// parse to a non-negative integer, so "-5" is refused.
		final VerifyListener size_verifier = new StringVerifier() {
			@Override
			protected boolean approveChangeTo(CharSequence cs) {
				try {
					return cs.length() == 0 || _size_formatter.parse(cs.toString()).intValue() >= 0;
				}
				catch (ParseException pe) {
					return false;
				}
			}
		};
		
		final StatusUpdater updater = new StatusUpdater();
		_min_opt = new SizeOption(group, "min_size_constraint", updater, _validator.getMinSize(), size_verifier);
		_max_opt = new SizeOption(group, "max_size_constraint", updater, _validator.getMaxSize(), size_verifier);
		_equal_opt = new SizeOption(group, "equal_size_constraint", updater, _validator.getEqualSize(), size_verifier);
		
		// Establish mutual exclusion of button groups.
		ExclusiveButtonSelection.makeExclusive(_min_opt._selected_button, _equal_opt._selected_button, true);
		ExclusiveButtonSelection.makeExclusive(_max_opt._selected_button, _equal_opt._selected_button, true);
	}
	
	private void createReferenceSection(Composite parent)
	{
		// Display the size of data recorded during training
		parent = new Composite(parent, SWT.NONE);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.fill = true;
		parent.setLayout(layout);
		Label l = new Label(parent, SWT.RIGHT);
		l.setText(TextFactory.getText("SizeValidatorCreation.recorded_size"));

		Text t = new Text(parent, SWT.READ_ONLY | SWT.SINGLE);
		// Formatted with the same formatter as the editable fields, so the numbers look alike.
		t.setText(_size_formatter.format(_response.getContentLength()));
	}

	final NumberFormat		_size_formatter = NumberFormat.getIntegerInstance();
	private SizeOption		_min_opt, _max_opt, _equal_opt;
	private final SizeValidator	_validator;
	final HttpResponse	_response;

	/**
	 * One instance serves all three rows, for both check box selection and text modification.
	 */
	private class StatusUpdater extends SelectionAdapter implements ModifyListener
	{
		StatusUpdater()
		{}

		@Override
		public void widgetSelected(SelectionEvent evt)	{
			updateSelectedOptions();
		}

		@Override
		public void modifyText(ModifyEvent evt)	{
			updateSelectedOptions();
		}
	};

	/**
	 * Owns one check box and one number field sharing a layout row in the two-column group.
	 */
	class SizeOption	// This class encapsulates a button/number_value pair.
	{
		SizeOption(Composite parent, String btn_key, StatusUpdater updater, int size_suggestion, VerifyListener verifier)
		{
			_selected_button = new Button(parent, SWT.CHECK);
			_selected_button.setText(TextFactory.getText("SizeValidatorCreationDialog." + btn_key));
			_selected_button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			// A non-negative suggestion means the constraint is already set, so the box starts
			// checked.
			_selected_button.setSelection(size_suggestion >= 0);

			_number_value = new Text(parent, SWT.SINGLE | SWT.BORDER);
			if (size_suggestion < 0)	// No constraint given; suggest the recorded size.
				size_suggestion = _response.getContentLength();
			_number_value.setText(_size_formatter.format(size_suggestion));
			_number_value.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			_number_value.addVerifyListener(verifier);
			
			// The numeric value can be specified only if the corresponding button is selected.
			// The state of the numeric value goes based on the state of the corresponding check button.
			SelectionListener		numeric_enabler = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					_number_value.setEnabled(_selected_button.getSelection());
				}
			};
			// Applies the enabled state once at creation; the event argument is unused, so null is
			// fine.
			numeric_enabler.widgetSelected(null);

			_selected_button.addSelectionListener(numeric_enabler);
			_selected_button.addSelectionListener(updater);
			_number_value.addModifyListener(updater);
		}
		
		public int getValue()
		{
			// Returning -1 keeps an unchecked constraint unset in the validator.
			if (!_selected_button.getSelection())
				return -1;

			try {
				// A checked row with an empty field would make parse fail, but OK stays disabled
				// in that case.
				return _size_formatter.parse(_number_value.getText()).intValue();
			}
			catch (ParseException pe) {
				// Verifier ensures this will not happen.
				throw new RuntimeException(pe);
			}
		}
		
		void update(SelectionVerificationState state)
		{
			final boolean is_selected = _selected_button.getSelection();
			// ORed so that any one checked row sets it.
			state._has_selection |= is_selected;
			if (is_selected)
				state._fully_selected &= _number_value.getText().length() > 0;
		}

		final Button	_selected_button;
		final Text		_number_value;
	};
	
	/**
	 * Starts with nothing selected and fully specified; each row's update can only set the first
	 * and clear the second.
	 */
	private static class SelectionVerificationState
	{
		SelectionVerificationState()
		{}
		
		public boolean	_has_selection = false;
		public boolean	_fully_selected = true;;

		public boolean isValid()
		{
			return _has_selection & _fully_selected;
		}
	};
}
