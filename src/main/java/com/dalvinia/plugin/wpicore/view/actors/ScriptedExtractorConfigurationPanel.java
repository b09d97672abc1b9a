/*
 * Configures a scripted extractor and tries it out on the recorded response. A single listener on
 * the variable field, the script field and the filter picker calls runScript. runScript does
 * nothing until enableScriptEvaluation has been called. After that, it builds an extractor from
 * the current fields, runs it on the transaction's response with a fresh UserState, and reports
 * the value or the error through ExtractorConfigurationListener.updateState.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.ScriptedExtractor;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Configures a scripted extractor: the variable it sets, the part of the message it reads and
 * the script. Once evaluation is enabled, each change runs the script over the recorded response.
 */
class ScriptedExtractorConfigurationPanel extends AbstractExtractorConfigurationPanel {

	ScriptedExtractorConfigurationPanel(Composite parent, ExtractorConfigurationListener listener, HttpTransaction txn,
			Repository repo) {
		super(parent, SWT.NONE);
		_listener = listener;
		_txn = txn;
		setLayout(new GridLayout(2, false));
		new Label(this, SWT.NONE).setText(TextFactory.getText("ScriptedExtractorConfigurationPanel.variable"));
		_variable = new Text(this, SWT.BORDER | SWT.SINGLE);
		_variable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The picker offers the filters that HttpMessageFilters lists for this response.
		_filter_picker = new HttpMessageFilterPicker(HttpMessageFilters.getAllFilters(txn.getResponse()));
		_filter_picker.createControl(this);
		_filter_picker.getControl().setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		// No listener is attached yet and the script field does not exist yet, so this selection
		// triggers no run. The listeners are only added at the end of the constructor.
		_filter_picker.setSelection(HttpMessageFilters.CONTENT);
		_script = new Text(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		_script.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		Listener run = new Listener() {
			@Override
			public void handleEvent(Event event) {
				runScript();
			}
		};
		_variable.addListener(SWT.Modify, run);
		_script.addListener(SWT.Modify, run);
		_filter_picker.addListener(run);
	}

	/**
	 * Loads an existing scripted extractor; any other extractor leaves the panel as it is.
	 */
	@Override
	public void setExtractorData(HttpExtractor extractor) {
		if (extractor instanceof ScriptedExtractor) {
			ScriptedExtractor scripted = (ScriptedExtractor) extractor;
			_language = scripted.getLanguage();
			_script.setText(scripted.getScript());
			// Only the first variable name is used. An extractor without variable names leaves the
			// field empty.
			_variable.setText(scripted.getUserVariableNames().isEmpty() ? "" : scripted.getUserVariableNames().get(0));
			// Changing the filter selection notifies the shared listener. Once evaluation is
			// enabled, loading an extractor therefore also runs its script.
			_filter_picker.setSelection(scripted.getHttpMessageFilter());
		}
	}

	void enableScriptEvaluation() {
		_evaluate = true;
	}

	/**
	 * Called when this panel becomes the shown one.
	 */
	@Override
	public void activate() {
		// The listener is told the current filter first, and then the script runs so the result
		// matches the panel that is now showing.
		_listener.updateHttpMessageFilter(_filter_picker.getSelection());
		runScript();
	}

	/**
	 * Offers the first suggestion as the variable name while none is given.
	 */
	@Override
	public void suggestVariables(String[] suggestions) {
		// A name the user has already typed is never overwritten.
		if (suggestions.length > 0 && _variable.getText().trim().length() == 0) {
			_variable.setText(suggestions[0]);
		}
	}

	@Override
	public String[] getVariableNames() {
		String name = _variable.getText().trim();
		return name.length() == 0 ? new String[0] : new String[] { name };
	}

	@Override
	public void setVariablesOk(boolean ok) {
		// This flag is reported as the configuration state whenever a script run succeeds.
		_variables_ok = ok;
	}

	/**
	 * Returns null while the variable or the script is missing.
	 */
	@Override
	protected EditableHttpExtractor createActor() {
		String name = _variable.getText().trim();
		// Blank or whitespace-only text counts as missing. The script itself is kept untrimmed in
		// the extractor.
		if (name.length() == 0 || _script.getText().trim().length() == 0) {
			return null;
		}
		// The language is the one loaded from an existing extractor, or "javascript" otherwise.
		return new ScriptedExtractor(_language, _script.getText(), name, _filter_picker.getSelection());
	}

	@Override
	void checkConfiguration() {
		runScript();
	}

	/**
	 * Runs the script over the recorded response and reports the value it sets.
	 */
	void runScript() {
		if (!_evaluate) {
			return;
		}
		// createActor returns either a ScriptedExtractor or null, so this cast cannot fail.
		ScriptedExtractor extractor = (ScriptedExtractor) createActor();
		if (extractor == null) {
			_listener.updateState(TextFactory.getText("ScriptedExtractorConfigurationPanel.incomplete"), false, null, new Position[0]);
			return;
		}
		try {
			UserState state = new UserState();
			extractor.extract(_txn.getResponse(), state);
			// Index 0 is safe here. A non-null extractor means the trimmed variable name is not
			// empty.
			byte[] value = state.getVariable(getVariableNames()[0]);
			// No charset is given, so the bytes are decoded with the platform default charset.
			_listener.updateState(null, _variables_ok, value == null ? null : new String(value), new Position[0]);
		} catch (Exception e) {
			// Any exception from the script is shown as the status message and marks the
			// configuration as not usable.
			_listener.updateState(e.getMessage(), false, null, new Position[0]);
		}
	}

	private final ExtractorConfigurationListener _listener;
	private final HttpTransaction _txn;
	private final Text _variable;
	private final Text _script;
	private final HttpMessageFilterPicker _filter_picker;
	private String _language = "javascript";
	/**
	 * Until this flag is set, no change in the panel runs the script.
	 */
	private boolean _evaluate = false;
	private boolean _variables_ok = true;
}
