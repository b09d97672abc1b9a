/*
 * Builds an SWT editor for an HTTP extractor on one recorded transaction. The left side scrolls
 * and holds two parts: radio buttons that choose string-delimited, regex or scripted extraction,
 * and a stacked area that shows the matching configuration panel. The scripted choice only exists
 * when scripting is enabled or the extractor being edited is scripted. The right side shows the
 * recorded response, and a text area below shows the extracted value. Panels report back through
 * updateState, which merges their verdict with the current ExtractorSpecialization's check of
 * variable names, then feeds an optional ProblemListener and places annotations in the response
 * viewer. createActor asks the panel whose radio button is selected to build the extractor.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.ScriptedExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.content.ContentViewerFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.events.SectionLayoutCollapser;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The external view of the extractor configuration panel.
 * The regex, string delimited, and scripting panels are available from within
 * this panel.
 */
public class ExtractorEditPane extends Composite implements ExtractorConfigurationListener {
	
	/**
	 * updateState calls clearProblem when there is no message and the configuration is ok.
	 * Otherwise it calls setProblem with the message, which may be null, and passes the config-ok
	 * flag as the second argument, so true there means the problem is only a warning.
	 */
	public interface ProblemListener {
		void setProblem(String message, boolean went_bad);
		void clearProblem();
	}
	
	/**
	 * Verdict on variable names. It is an error when the config is not ok, and a warning whenever
	 * a message is present, so a rejection with a message counts as both. isOk looks only at the
	 * message.
	 */
	public static class UserStateVariableValidationResult {
		private boolean _config_ok;
		private String _message;
		private UserStateVariableValidationResult(String message, boolean config_ok) {
			_message = message;
			_config_ok = config_ok;
		}
		public boolean isError() {
			return !_config_ok;
		}
		public boolean isWarning() {
			return _message != null;
		}
		public boolean isOk() {
			return !isWarning();
		}
	}
	
	/**
	 * validate receives the names from the currently selected panel, which may contain nulls.
	 * suggestVariables seeds the panels, and preferRegex switches a new extractor to regex.
	 */
	public interface ExtractorSpecialization {
		UserStateVariableValidationResult validate(String[] unfiltered_defined_variables);
		String[] suggestVariables();
		boolean preferRegex();
	}
	
	/**
	 * Error verdict: updateState shows it in place of a panel's ok state or warning.
	 */
	public static UserStateVariableValidationResult reject(String message) {
		return new UserStateVariableValidationResult(message, false);
	}
	
	/**
	 * Allowed but warned: it only replaces the panel's verdict when the panel reported no message.
	 */
	public static UserStateVariableValidationResult discourage(String message) {
		return new UserStateVariableValidationResult(message, true);
	}
	
	/**
	 * No message, so it never overrides what a panel reports.
	 */
	public static UserStateVariableValidationResult accept() {
		return new UserStateVariableValidationResult(null, true);
	}
	
	/**
	 * Default specialization. It scans the non-null names in order. The first empty name accepts
	 * at once and ends the scan, and the first name with a non-word character gives a warning. For
	 * example, {"a b"} is discouraged, but {"", "a-b"} is accepted because the empty name stops
	 * the scan first.
	 */
	public static final ExtractorSpecialization ALPHANUMERIC = new ExtractorSpecialization() {
		@Override public UserStateVariableValidationResult validate(String[] variables) {
			for(String variable : variables) {
				if (variable == null) continue;
				if (variable.length() == 0) return accept();
				if (!variable.matches("\\w+")) return discourage(TextFactory.getText("ExtractorEditPane.bad_variable"));
			}
			return accept();
		}
		@Override public String[] suggestVariables() { return new String[0]; }
		@Override public boolean preferRegex() { return false; }
	};
	
	/**
	 * Requires exactly one non-null name, equal to value. Any other name, or a second copy, is
	 * rejected. With value "id": {"id", null} is accepted, {"id", "id"} is rejected once total
	 * reaches 2, and an empty array is accepted.
	 */
	public static final ExtractorSpecialization singleValueSpecialization(final String value) {
		return new ExtractorSpecialization() {
			@Override
			public UserStateVariableValidationResult validate(String[] unfiltered_defined_variables) {
				int total = 0;
				for(String v : unfiltered_defined_variables) {
					if (v == null) continue;
					++total;
					if (!value.equals(v) || total > 1) return reject(TextFactory.getText("ExtractorEditPane.must_be_value", new Object[] {value}));
				}
				return accept();
			}
			@Override
			public String[] suggestVariables() {
				return new String[] {value};
			}
			@Override
			public boolean preferRegex() {
				return false;
			}
			
		};
	}
	
	/**
	 * Creates a widget on an existing extractor with the given parent.
	 */
	public ExtractorEditPane(Composite parent, Repository repo, HTTPTestCase testcase, HttpTransaction txn, EditableHttpExtractor existing_extractor) {
		super(parent, SWT.NONE);
		_repo = repo;
		_txn = txn;
		_existing_extractor = existing_extractor;
		_testcase = testcase;		
		// init reads _txn, _repo, _testcase and _existing_extractor, so they must be assigned
		// first; the second constructor does the same with a null extractor.
		init();
	}

	/**
	 * Creates a widget containing the page used to create a new extractor on a recorded transaction.
	 */
	public ExtractorEditPane(Composite parent, HttpTransaction txn, HTTPTestCase testcase, Repository repo) {
		super(parent, SWT.NONE);
		_txn = txn;
		_existing_extractor = null;
		_repo = repo;
		_testcase = testcase;
		init();
	}

	protected void init() {
		setLayout(new GridLayout(1, true));
		SashForm sash = new SashForm(this, SWT.HORIZONTAL | SWT.SMOOTH);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_scrollable_region = new ScrolledComposite(sash, SWT.H_SCROLL |
				SWT.V_SCROLL | SWT.BORDER);		
		_scrolled_content = new Composite(_scrollable_region, SWT.NONE);
		_scrolled_content.setLayout(new GridLayout(1, true));
		// The type section must come first, because createConfigurationSection sets the selection
		// on the radio buttons that this call creates.
		createExtractorTypeSection(_scrolled_content);
		createConfigurationSection(_scrolled_content);
		_scrollable_region.setContent(_scrolled_content);
		// The minimum size is recomputed whenever the regex panel resizes, so the scrollbars
		// follow its changing height.
		configureScrollableRegion();
		_regex_extractor_panel.addControlListener(new ControlListener() {			
			@Override public void controlResized(ControlEvent e) { configureScrollableRegion(); }
			@Override public void controlMoved(ControlEvent e) {}
		});
		_scrollable_region.setExpandHorizontal(true);
		_scrollable_region.setExpandVertical(true);
		createResponseSection(sash);
		sash.setWeights(new int[] {1,1});
		// The samples section is added to this pane under the sash, so it spans both columns.
		createExtractedSamplesSection(this);
		// This runs last because setExtractor needs every panel and radio button to exist.
		setExtractor(_existing_extractor);
	}
	
	private void configureScrollableRegion() {
		// Using the content's natural size as the minimum makes the region scroll instead of
		// squeezing the content once the space is smaller.
		_scrollable_region.setMinSize(_scrolled_content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	@Override
	public IDocument getResponseDisplayDocument() {
		return _response_display.getDocument();
	}
	
	/**
	 * Passes the extractor to every panel, resets the radio buttons to its type (null selects
	 * string-delimited), and shows that panel. After that, script evaluation is enabled and the
	 * script runs at once for a scripted extractor.
	 */
	public void setExtractor(EditableHttpExtractor extractor) {
		_existing_extractor = extractor;
		_sd_extractor_panel.setExtractorData(_existing_extractor);
		_regex_extractor_panel.setExtractorData(_existing_extractor);
		if (_scripted_extractor_panel != null) _scripted_extractor_panel.setExtractorData(_existing_extractor);
		activateType();
		activateTypePanel();
		if (_scripted_extractor_panel != null) {
			_scripted_extractor_panel.enableScriptEvaluation();
			if (extractor instanceof ScriptedExtractor) _scripted_extractor_panel.runScript();
		}
	}
	
	/**
	 * Forms the string delimited, regex, and scripted extraction panel area.
	 */
	private void createConfigurationSection(Composite parent) {
		Section section = new Section(parent, Section.EXPANDED | Section.TWISTIE);
		section.setText(TextFactory.getText("Extractor_Parameters"));

		Composite config_section = new Composite(section, SWT.NONE);
		BorderLayout section_layout = new BorderLayout();
		section_layout.setInsets(0, 0, 0, 5);
		config_section.setLayout(section_layout);

		_config_area = new Composite(config_section, SWT.NONE);
		_config_area.setLayoutData(BorderLayout.CENTER);
		_config_area_layout = new StackLayout();
		_config_area.setLayout(_config_area_layout);

		_sd_extractor_panel = new StringDelimitedExtractorConfigurationPanel(
				_config_area, this, _txn.getResponse());
		_regex_extractor_panel = new RegExExtractorConfigurationPanel(
				_config_area, this, _txn.getResponse(), _repo, _testcase);
		// Same condition as for the scripted radio button, so _scripted_extractor_panel and
		// _type_scripted are either both null or both set.
		if (SystemProperties.getInstance().isScriptingEnabled() || _existing_extractor instanceof ScriptedExtractor) {
			_scripted_extractor_panel = new ScriptedExtractorConfigurationPanel(_config_area, this, _txn, _repo);
		}

		// The initial top panel follows the extractor's type; a null or string-delimited extractor
		// shows the string-delimited panel.
		if (_existing_extractor instanceof RegExExtractor) {
			_config_area_layout.topControl = _regex_extractor_panel;
			_type_regex.setSelection(true);
		} else if (_existing_extractor instanceof ScriptedExtractor) {
			_config_area_layout.topControl = _scripted_extractor_panel;
			_type_scripted.setSelection(true);
		} else {
			_config_area_layout.topControl = _sd_extractor_panel;
			_type_string_delimited.setSelection(true);
		}

		section.setClient(config_section);
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	/**
	 * Forms the section consisting of the radio buttons allowing selection of
	 * extractor types.
	 */
	private void createExtractorTypeSection(Composite parent) {
		Section section = new Section(parent, Section.DESCRIPTION | Section.EXPANDED
				| Section.TWISTIE);
		section.setText(TextFactory.getText("Extractor_Type"));
		section.setDescription(TextFactory
				.getText("ExtractorCreationDialog.type"));

		parent = new Composite(section, SWT.NONE);
		parent.setLayout(new GridLayout(1, false));

		_type_string_delimited = new Button(parent, SWT.RADIO);
		_type_string_delimited.setText(TextFactory
				.getText("String_Delimited"));
		_type_string_delimited.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		_type_regex = new Button(parent, SWT.RADIO);
		_type_regex.setText(TextFactory
				.getText("Regular_Expression"));
		_type_regex.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		if (SystemProperties.getInstance().isScriptingEnabled() || _existing_extractor instanceof ScriptedExtractor) {
			_type_scripted = new Button(parent, SWT.RADIO);
			_type_scripted.setText(TextFactory.getText("Script"));
			_type_scripted.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		}

		// Selects the initial radio button from _existing_extractor.
		activateType();
		// Radio buttons fire this on both selection and deselection; activateTypePanel reads the
		// current selections, so either event leaves the right panel on top.
		SelectionListener updater = new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) { activateTypePanel(); }
		};
		_type_string_delimited.addSelectionListener(updater);
		_type_regex.addSelectionListener(updater);
		if (_type_scripted != null) _type_scripted.addSelectionListener(updater);
		
		section.setClient(parent);
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}
		
	private void createResponseSection(Composite parent) {
		parent = new Composite(parent, SWT.BORDER);
		FillLayout tab_layout = new FillLayout();
		parent.setLayout(tab_layout);
		Section section = new Section(parent, Section.EXPANDED);
		section.setText(TextFactory.getText("Recorded_Response"));
		parent = new Composite(section, SWT.NONE);
		parent.setLayout(new BorderLayout(5, 5));
		section.setClient(parent);
		// The annotation type string matches the one used for annotations in updateState, so those
		// markers draw in this viewer. The initial filter comes from getExistingHttpMessageFilter.
		_response_display = ContentViewerFactory.createResponseViewer(getExistingHttpMessageFilter(), _txn, parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER |
				SWT.READ_ONLY, "com.dalvinia.plugin.wpicore.view.actors.ActorsView.ActorAnnotation");
		_response_display.getControl().setLayoutData(BorderLayout.CENTER);
		section.addExpansionListener(SectionLayoutCollapser.INSTANCE);
	}
	
	private void createExtractedSamplesSection(Composite parent) {

		Section section = new Section(parent, Section.EXPANDED
				| Section.TWISTIE);
		section.setText(TextFactory
				.getText("ExtractorConfigurationPanel.response_sec.selected"));

		parent = new Composite(section, SWT.NONE);
		section.setClient(parent);
		parent.setLayout(new GridLayout(1, true));
		_located_value = new StyledText(parent, SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER | SWT.READ_ONLY);
		_located_value.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_located_value.setToolTipText(TextFactory.getText("ExtractorConfigurationPanel.response_sec.value_tip"));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		// Caps the width the samples section asks for, so long extracted values do not widen the
		// whole pane.
		gd.widthHint = 300;
		section.setLayoutData(gd);
		section.addExpansionListener(SectionLayoutCollapser.INSTANCE);
	}

	private HttpMessageFilter getExistingHttpMessageFilter() {
		// A new extractor has no filter yet, so the response is shown through the CONTENT filter.
		if (_existing_extractor != null) {
			return _existing_extractor.getHttpMessageFilter();
		} else {
			return HttpMessageFilters.CONTENT;
		}
	}

	public EditableHttpExtractor createActor() {
		// Usage is counted only when creating a new extractor, not when editing.
		if (_existing_extractor == null) UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_ADD_EXTRACTOR);
		// Checks string-delimited first, then scripted; regex is used when neither is selected.
		if (_type_string_delimited.getSelection()) {
			return _sd_extractor_panel.createActor();
		} else if (_type_scripted != null && _type_scripted.getSelection()) {
			return _scripted_extractor_panel.createActor();
		} else {
			return _regex_extractor_panel.createActor();
		}
	}
	
	public void setExtractorSpecialization(ExtractorSpecialization validator) {
		_specialization = validator;
		// The string-delimited and scripted panels get only single-word suggestions, while regex
		// gets all of them. For example, {"user id", "token"} gives {"token"} to the first two.
		_sd_extractor_panel.suggestVariables(filterMultiVariableSuggestions(_specialization.suggestVariables()));
		_regex_extractor_panel.suggestVariables(_specialization.suggestVariables());
		if (_scripted_extractor_panel != null) _scripted_extractor_panel.suggestVariables(filterMultiVariableSuggestions(_specialization.suggestVariables()));
		// Only a new extractor is switched to regex; an edited extractor keeps its own type.
		if (validator.preferRegex() && _existing_extractor == null) {
			_type_string_delimited.setSelection(false);
			_type_regex.setSelection(true);
			if (_type_scripted != null) _type_scripted.setSelection(false);
			activateTypePanel();
		}
	}
	
	private static String[] filterMultiVariableSuggestions(String[] variables) {
		List<String> filter = new ArrayList<String>(Arrays.asList(variables));
		Iterator<String> i = filter.iterator();
		while (i.hasNext()) if (i.next().split("\\s+").length != 1) i.remove();
		return filter.toArray(new String[0]);
	}
	
	public void setProblemListener(ProblemListener listener) {
		_problem_listener = listener;
		// Reruns the selected panel's activate call now that a listener is present to receive
		// problems.
		activateTypePanel();
	}
		
	public String[] getVariableNames() {
		// Priority is scripted, then regex, then string-delimited, matching activateTypePanel.
		if (_type_scripted != null && _type_scripted.getSelection()) return _scripted_extractor_panel.getVariableNames();
		else if (_type_regex.getSelection()) return _regex_extractor_panel.getVariableNames();
		else return _sd_extractor_panel.getVariableNames();
	}
	
	@Override
	public void updateHttpMessageFilter(HttpMessageFilter filter) {
		// Redisplays the recorded request and response in the response viewer through the newly
		// chosen filter.
		ContentViewerFactory.displayMessageIn(_response_display, filter, _txn.getRequest(), _txn.getResponse(), true);
	}
		
	@Override
	public void updateState(final String message, final boolean config_ok, final CharSequence result, final Position[] annotation_positions) {
		// The work is queued on AsyncUpdater rather than done in the caller's thread.
		AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget() {			
			@Override
			public void execute() {
				String message_to_show = message;
				boolean config_ok_to_show = config_ok;
				if (_specialization != null) {
					UserStateVariableValidationResult validation_result = _specialization.validate(getVariableNames());
					// The specialization's verdict replaces the panel's in two cases: when the
					// panel reported nothing, or when the panel was ok but the specialization
					// rejects. A panel error therefore always wins. A panel warning also beats a
					// specialization warning, but loses to a rejection.
					if ((message_to_show == null && config_ok_to_show) || (config_ok_to_show && !validation_result._config_ok)) {
						message_to_show = validation_result._message;
						config_ok_to_show = validation_result._config_ok;
					}
					// Panels mark their variables as bad whenever the specialization gave any
					// message, whether a warning or an error.
					_sd_extractor_panel.setVariablesOk(validation_result._message == null);
					_regex_extractor_panel.setVariablesOk(validation_result._message == null);
					if (_scripted_extractor_panel != null) _scripted_extractor_panel.setVariablesOk(validation_result._message == null);
				}
				if (_problem_listener != null) {
					if (message_to_show == null && config_ok_to_show) _problem_listener.clearProblem();
					else _problem_listener.setProblem(message_to_show, config_ok_to_show);
				}
				// Annotations are reused and the list only grows, with one entry per position ever
				// reported.
				while (annotation_positions.length > _annotations.size()) {
					_annotations.add(new Annotation("com.dalvinia.plugin.wpicore.view.actors.ActorsView.ActorAnnotation", true, "annotation"));
				}
				for(int i = 0; i < _annotations.size(); ++i) {
					try {
						Position p = annotation_positions[i];
						ContentViewerFactory.setAnnotationPostion(_response_display, _annotations.get(i), p == null ? null : new Position(p.offset, p.length));
					} catch (ArrayIndexOutOfBoundsException e) {
						ContentViewerFactory.setAnnotationPostion(_response_display, _annotations.get(i), null);
					}
				}
				// A null result leaves the value area empty with a grey background.
				_located_value.setBackground(result == null ? ColorCache.GREY_BG : null);
				if (result != null) _located_value.setText(result.toString());
				else _located_value.setText("");
				layout(true);
			}
		});
	}
	
	private void activateType() {
		// A null extractor counts as string-delimited.
		_type_string_delimited.setSelection(_existing_extractor instanceof StringDelimitedExtractor || _existing_extractor == null);
		_type_regex.setSelection(_existing_extractor instanceof RegExExtractor);
		if (_type_scripted != null) _type_scripted.setSelection(_existing_extractor instanceof ScriptedExtractor);
	}
	
	void activateTypePanel() {
		if (_type_scripted != null && _type_scripted.getSelection()) {
			_config_area_layout.topControl = _scripted_extractor_panel;
			// The stack area is laid out before activate, so the new top panel is visible when it
			// activates.
			_config_area.layout(true);
			_scripted_extractor_panel.activate();
		} else if (_type_regex.getSelection()) {
			_config_area_layout.topControl = _regex_extractor_panel;
			_config_area.layout(true);
			_regex_extractor_panel.activate();
		} else {			
			_config_area_layout.topControl = _sd_extractor_panel;
			_config_area.layout(true);
			_sd_extractor_panel.activate();
		}
		layout();
	}

	/**
	 * One entry for each annotation slot ever needed by updateState; never shrinks.
	 */
	private final ArrayList<Annotation> _annotations = new ArrayList<Annotation>();
	private StringDelimitedExtractorConfigurationPanel _sd_extractor_panel;
	private RegExExtractorConfigurationPanel _regex_extractor_panel;
	/**
	 * Null unless scripting is enabled or the edited extractor is scripted.
	 */
	private ScriptedExtractorConfigurationPanel _scripted_extractor_panel;
	private Button _type_string_delimited;
	private Button _type_regex;
	private Button _type_scripted;
	private StackLayout _config_area_layout;
	private SourceViewer _response_display;
	private final HttpTransaction _txn;
	private Composite _config_area;
	private EditableHttpExtractor _existing_extractor;
	private final Repository _repo;
	private final HTTPTestCase _testcase;
	private StyledText _located_value;
	private ScrolledComposite _scrollable_region;
	private Composite _scrolled_content;
	private ProblemListener _problem_listener = null;
	/**
	 * Starts as ALPHANUMERIC; setExtractorSpecialization replaces it.
	 */
	private ExtractorSpecialization _specialization = ALPHANUMERIC;
	
}
