/*
 * Wizard page where the user picks the number of virtual users, connections per user and load
 * engines, either internal engines or cloud accounts. setTransaction derives recommended values
 * from the sample transaction and the tested bandwidth, and setConnectivity picks which engine
 * section is expanded and shown. Spinners and the engine viewer exist only after createControl, so
 * every method that touches them checks for null first. Until then the stored recommendations
 * stand in for the user's choices. validatePage recomputes whether the page is complete after each
 * change.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.RecordedBandwidthEstimator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.CompositeEngineSelectionViewer;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineCountRecommendation;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionListener;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionSection;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionViewer;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionWithTotalViewer;

import java.text.MessageFormat;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/** The page that determines where load will be generated from and therefore which account locations to test.
**/

class LoadConfigurationSetupPage extends WizardPage {
	LoadConfigurationSetupPage(String name, CloudAccountModel model) {
		super(name);
		_cloud_accounts = model;

		// The sections are built here, before any control exists, so setConnectivity can adjust
		// them even if it runs before createControl.
		_cloud_account_section = EngineSelectionSection.cloudEngines(model);
		setOptionalDescription(_cloud_account_section, "BandwidthWizard.LoadConfigurationSetupPage.cloudEnginesSection.description");

		_manual_engine_section = EngineSelectionSection.availableLoadEngines();
		setOptionalDescription(_manual_engine_section, "BandwidthWizard.LoadConfigurationSetupPage.internalEnginesSection.description");
	}

    private Control createUsersControl(Composite parent) {
		final Composite row = new Composite(parent, SWT.NONE);
		final RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.center = true;
		row.setLayout(rowLayout);
		final Label users_label = new Label(row, SWT.NONE);
		users_label.setText(TextFactory.getText("Users"));
		_user_selection = new Spinner(row, SWT.BORDER);
		// The arguments are selection, minimum, maximum, decimal digits, increment and page
		// increment. The spinner starts at the current recommendation and is limited to between 1
		// and the wizard's maximum number of virtual users.
		_user_selection.setValues(_user_recommendation.getValue(), 1, getMaxVus(), 0, 1, 10);
		_user_selection.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Changing the number of users revalidates the page, because the engine count must
				// not exceed the user count.
				validatePage();
			}
		});
		final Label user_connection_sep = new Label(row, SWT.NONE);
		user_connection_sep.setText(TextFactory.getText("with"));
		_connection_selection = new Spinner(row, SWT.BORDER);
		// Connections per user range from 1 to 100, the same upper limit setTransaction applies to
		// its estimate.
		_connection_selection.setValues(_connection_recommendation, 1, 100, 0, 1, 2);
		final Label connection_suffix = new Label(row, SWT.NONE);
		connection_suffix.setText(TextFactory.getText("BandwidthWizard.LoadConfigurationSetupPage.connectionsperuser"));
		// The recommendation label sits at the end of the same row, so setValue re-lays out this
		// row when its text changes.
		_user_recommendation.createLabel(row);
		return row;
	}

	private int getMaxVus() {
		// The cast means the page works only inside a BandwidthTestWizard.
		return ((BandwidthTestWizard)getWizard()).getMaximumPotentialVus();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new GridLayout());

		GridDataFactory gridDataFactory = GridDataFactory.fillDefaults();
		// create() returns a new GridData object, so the users row keeps horizontal-only grab even
		// though the factory is later changed to grab vertically as well.
		gridDataFactory.grab(true, false);

		final Control users_control = createUsersControl(parent); 
		users_control.setLayoutData(gridDataFactory.create());
		
		_engine_selections = new EngineSelectionWithTotalViewer(parent, _engine_recommendation);
		_engine_selections.addAssignmentListener(new EngineSelectionListener() {
			public void engineSelectionChanged() {
				validatePage();
			}
		});
		
        // The combined viewer shows the internal and cloud engine sections inside the client area
        // of the viewer that also shows the total.
        final CompositeEngineSelectionViewer table = new CompositeEngineSelectionViewer(_engine_selections.getClientComposite(), _manual_engine_section, _cloud_account_section);
        _engine_selections.setClient(table);

        gridDataFactory.grab(true, true);
        gridDataFactory.applyTo(_engine_selections.getControl());

        setControl(parent);
	}

	/** Adjusts the engine sections to the given connectivity. **/
	void setConnectivity(ServerTestConnectivity connectivity) {
		// Returning early for the same value keeps engine counts the user adjusted, since
		// updateExpansion resets them. The field starts as null, so a first call with null changes
		// nothing.
		if( _connectivity == connectivity )
			return;
		
		// A null connectivity leaves the section preferences as they were.
		if( connectivity != null ) {
			_manual_engine_section.setPreference(connectivity.getInternalEnginePreference());
			_cloud_account_section.setPreference(connectivity.getCloudEnginePreference());
		}

		// An external test expands only the cloud section. Any other value, including null,
		// expands only the internal section.
		updateExpansion(_manual_engine_section, connectivity != ServerTestConnectivity.EXTERNAL_TEST);
		updateExpansion(_cloud_account_section, connectivity == ServerTestConnectivity.EXTERNAL_TEST);
		// The cloud section is hidden for restricted internal tests, or when no cloud accounts are
		// configured.
		_cloud_account_section.setVisible(connectivity != ServerTestConnectivity.INTERNAL_RESTRICTED && !_cloud_accounts.isEmpty());

		// The engine viewer exists only after createControl, so there is nothing to lay out before
		// that.
		if( _engine_selections != null )
			_engine_selections.getClientComposite().layout();

		_connectivity = connectivity;
	}

	private void updateExpansion(EngineSelectionSection section, boolean expand) {
		section.setExpanded(expand);

		EngineSelectionViewer viewer = section.getViewer();
		if( viewer != null ) {
			int engines = 0;
			// The expanded section is given the recommended engine count and the collapsed one is
			// given 0, so the selection follows the visible section.
			if( expand )
				engines = _engine_recommendation.getRecommendedLoadEngines();
			engines -= viewer.setSelectionCount(engines);
			validatePage();
		}
	}

	/**
	 * Holds a recommended number and shows it through a MessageFormat pattern, where {0} is
	 * replaced by the value. The label is optional until createLabel is called.
	 */
	static class RecommendationMessage {
		RecommendationMessage(String format, int base_value) {
			_format = new MessageFormat(format);
			_recommended_value = base_value;
		}

		public void setValue(int value) {
			_recommended_value = value;

			// Before the label exists, only the value is stored.
			if( _label != null ) {
				updateText();
				// The parent is re-laid out because the new text may be wider or narrower than the
				// old one.
				_label.getParent().layout();
			}
		}

		public int getValue() {
			return _recommended_value;
		}

		public Control createLabel(Composite parent) {
			_label = new Label(parent, SWT.NONE);
			updateText();
			return _label;
		}

		private void updateText() {
			_label.setText(_format.format(new Object[] { Integer.valueOf(_recommended_value) }));
		}

		private int _recommended_value;
		private final MessageFormat _format;
		private Label _label;
	}

	static private boolean checkAutoSet(Spinner value, RecommendationMessage message) {
		// True when the control still shows the previous recommendation, meaning the user has not
		// overridden it. A control that does not exist yet gives false.
		return value != null && value.getSelection() == message.getValue();
	}

	static private boolean checkAutoSet(EngineSelectionViewer value, EngineCountRecommendation message) {
		return value != null && value.countSelectedEngines() == message.getRecommendedLoadEngines();
	}

	void setTransaction(HttpTransaction txn, RecordedBandwidthEstimator rec_bandwidth, NetworkSpeedSetting test_bandwidth) {
		// This must be checked before the recommendation is replaced further down, or it would
		// compare against the new value.
		final boolean autoset_users = checkAutoSet(_user_selection, _user_recommendation);

	    // The duration uses the lower of the per-engine speed and the tested download speed,
	    // together with the bandwidth recorded from the server.
	    _estimated_txn_duration_ms = txn.estimateDuration(Math.min(
	    		BandwidthTestWizard.ESTIMATED_CLOUD_ENGINE_SPEED_bpS,
	    		test_bandwidth.getDownloadSpeedBitsPerSec()),
	    		rec_bandwidth.getBandwidthFromServerInBitsPerSecond());
		// The engine count is the tested download speed divided by the per-engine speed, rounded
		// up and capped at MAX_ENGINES_WITH_CLOUD.
		int engine_estimate = (int)Math.min(Math.ceil(test_bandwidth.getDownloadSpeedBitsPerSec() / BandwidthTestWizard.ESTIMATED_CLOUD_ENGINE_SPEED_bpS), MAX_ENGINES_WITH_CLOUD);
		// The 8000 turns bits into bytes and milliseconds into seconds. For example, 8,000,000
		// bit/s, 500 ms and a 100,000-byte response give 2 × 8e6 × 500 / (8000 × 1e5) = 10 users.
		// The result is never lower than the engine estimate.
		int user_estimate = Math.max((int)Math.ceil(2.0 * test_bandwidth.getDownloadSpeedBitsPerSec() * _estimated_txn_duration_ms / (8000.0 * txn.getMetrics().getResponseSize())), engine_estimate);

		int connection_estimate = 1;
		final int maxvus = getMaxVus();
		if( user_estimate > maxvus ) {
			// Users above the maximum are spread as extra connections. For example, 250 users with
			// a maximum of 100 give 2 plus 1 for the remainder, so 3 connections and 100 users. A
			// quotient of 100 or more is capped at 100 with no rounding up.
			connection_estimate = user_estimate / maxvus;
			if( connection_estimate >= 100 )
				connection_estimate = 100;
			else if( (user_estimate % maxvus) != 0 ) {
				connection_estimate++;
			}

			user_estimate = maxvus;

			// Limiting engines to the number of users keeps the rule in validatePage satisfiable.
			if( engine_estimate > user_estimate )
				engine_estimate = user_estimate;
		}

		if( autoset_users )
			_user_selection.setSelection(user_estimate);
	    _user_recommendation.setValue(user_estimate);

	    if( _connection_selection != null ) {
	    	int connections_configured = _connection_selection.getSelection();
	    	// Connections are overwritten when the user left the old recommendation in place, or
	    	// when the current value is below the new estimate.
	    	if( connections_configured == _connection_recommendation || connections_configured < connection_estimate )
	    		_connection_selection.setSelection(connection_estimate);
	    }
	    _connection_recommendation = connection_estimate;

	    // As with users, this is checked before the recommendation changes, so only untouched
	    // engine selections follow the new estimate.
	    final boolean autoset_engines = checkAutoSet(_engine_selections, _engine_recommendation);
	    _engine_recommendation.setRecommendedEngines(engine_estimate);
		if( autoset_engines )
			_engine_selections.setSelectionCount(engine_estimate);
	}

	/** Mark the page complete when at least one engine, and no more engines than users, are selected. **/
	void validatePage() {
		// The page stays incomplete until createControl has built both controls.
		boolean complete = _engine_selections != null && _user_selection != null;
		if( complete ) {
			int engines = countEnginesSelected();
			// For example, 3 engines with 2 users leaves the page incomplete.
			complete = 0 < engines && engines <= _user_selection.getSelection();
		}

		setPageComplete(complete);
	}

	@Deprecated
	private int countEnginesSelected() {
		return _engine_selections.countSelectedEngines();
	}

	public int getConnectionsPerUser() {
		// Before the controls exist, the recommendation is returned in place of the user's choice.
		if( _connection_selection == null )
			return _connection_recommendation;
		return _connection_selection.getSelection();
	}

	public int getUsers() {
		if( _user_selection == null )
			return _user_recommendation.getValue();
		return _user_selection.getSelection();
	}

	/** Return the duration estimate for the sample transaction.  This is available only
	    after a transaction has been set. **/
	public long getEstimatedTransactionDurationMs() {
		// This stays 0 until setTransaction has been called.
		return _estimated_txn_duration_ms;
	}

	EngineAssignmentConfiguration getEngineSelections() {
		EngineAssignmentConfigurationBuilder builder = new EngineAssignmentConfigurationBuilder();
		// This needs createControl to have run, since _engine_selections is assigned only there.
		_engine_selections.configure(builder);
		return builder.build();
	}

	private static void setOptionalDescription(EngineSelectionSection section, String text_key) {
		// When the text key is missing, the section gets no description.
		if( TextFactory.isTextExists(text_key) )
			section.setDescription(TextFactory.getText(text_key));
	}
	
	/** This selection of users is just a recommendation; it can be overridden. **/
    private final RecommendationMessage _user_recommendation = new RecommendationMessage(TextFactory.getText("BandwidthWizard.LoadConfigurationSetupPage.connectionRecommendation"), 50);
    final private EngineCountRecommendation _engine_recommendation = new EngineCountRecommendation();
    /**
     * This starts at 1, the spinner minimum. setTransaction also compares the spinner with this
     * value to tell whether the user has changed it.
     */
    private int _connection_recommendation = 1;
	private EngineSelectionWithTotalViewer _engine_selections;
	/**
	 * Set only by setConnectivity, and starts as null.
	 */
	private ServerTestConnectivity _connectivity;

    /** Selection of the number of virtual users. **/
	private Spinner _user_selection;
	private Spinner _connection_selection;
	private final EngineSelectionSection _manual_engine_section;
	private final EngineSelectionSection _cloud_account_section;

	final CloudAccountModel _cloud_accounts;
	private long _estimated_txn_duration_ms;

	static final String PROPERTY_NAME = "name";

	/**
	 * Upper limit for the engine estimate in setTransaction.
	 */
	private static final int MAX_ENGINES_WITH_CLOUD = 9999;
}
