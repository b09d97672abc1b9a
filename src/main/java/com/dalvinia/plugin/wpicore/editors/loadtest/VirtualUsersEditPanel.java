/*
 * Shows and edits the step-style virtual-user settings of a load profile as an SWT group: a
 * starting user count, an optional increase by an amount over a duration every period, an optional
 * user limit, and a read-only estimated maximum. setProfile binds the LoadProfile and its
 * VUProfileStep, then fillFields copies the profile into the widgets and, on its first run only,
 * registers this panel as the modify and selection listener. From then on, each edit is written
 * straight back into the same VUProfileStep, and the EditPanelUser is notified through
 * handleEvent. Each check box enables its dependent fields only when it is ticked and the user
 * reports the panel modifiable.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.VUProfile;
import com.webperfcenter.trainer.model.VUProfileStep;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Duration;

import java.text.NumberFormat;
import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * LoadTest Editor - Virtual Users panel for editing virtual users.
 * 
 */
public class VirtualUsersEditPanel extends Group 
									  implements ModifyListener, SelectionListener {
  /**
   * The maximum number of virtual users that can be entered in the numeric widgets.
   */
  private static final int MAX_USERS = 999999999;
  

	/******************************************************************
	 *                    Constants
	 ******************************************************************/
	// Configuration data values
	public static final int NUM_USERS = 0;
	public static final int INCREMENT = 1;
	public static final int INCREMENT_USERS = 2;
	public static final int INCREMENT_TIME = 3;
	public static final int LIMIT = 4;
	public static final int LIMIT_USERS = 5;
	
	// The EditPanelUser wrapping this control
	private EditPanelUser _user;
	
  public static final String ID = "VirtualUsersEditPanel";
  
	/******************************************************************
	 *                                     Display Items
	 ******************************************************************/
	// Some swt items must be saved as class attributes
	private Button  _increase_button;
	private Button  _limit_button;
	private Label   _est_users_label;
	/**
	 * Set only by setProfile, so it stays null until then; calculateFinalNumUsers returns 0 while
	 * it is null.
	 */
	private LoadProfile _loadProfile;
	private Spinner _increase_amount;
	private Spinner _limit_users;
	private Spinner _num_users;
	private DurationWidget _increase_period;
	private DurationWidget _increase_duration;
	private Text    _est_users;
	
	/**
	 * Either taken from _loadProfile or newly created and installed into it, so edits land in the
	 * load profile. The listeners cast it to VUProfileStep, and they can only fire once fillFields
	 * has run.
	 */
	private VUProfile _vuProfile;
	
	@SuppressWarnings("boxing")
	public VirtualUsersEditPanel(final Composite parent, final EditPanelUser user) {
		super(parent, SWT.NONE);
		_user = user;
		
		this.setText(TextFactory.getText("VirtualUsersEditPanel.title"));
		
		// Zero spacing and margins on the outer grid leave all spacing to each row's own
		// GridLayout.
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		this.setLayout(layout);
		
		Composite row1 = new Composite(this, SWT.NONE);
		row1.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		row1.setLayout(new GridLayout(3, false));
		Label label = new Label(row1, SWT.NONE);
		label.setText(TextFactory.getText("VirtualUsersEditPanel.start_with") + " ");
		label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_num_users = createUserCountSpinner(row1, SWT.BORDER);
		_num_users.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_num_users.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.num_users_tooltip"));
		label = new Label(row1, SWT.NONE);
		label.setText(" " + TextFactory.getText("users"));
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		
		Composite row2 = new Composite(this, SWT.NONE);
		row2.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		row2.setLayout(new GridLayout(5, false));
		_increase_button = new Button(row2, SWT.CHECK);
		_increase_button.setText(TextFactory.getText("VirtualUsersEditPanel.increase_by") + " ");
		_increase_button.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_increase_button.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.increase_tooltip"));
		_increase_amount = createUserCountSpinner(row2, SWT.BORDER);
		_increase_amount.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_increase_amount.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.increase_amount_tooltip"));
		label = new Label(row2, SWT.NONE);
		label.setText(" " + TextFactory.getText("users_over") + " ");
		label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		// EnumSet.range is inclusive and follows enum declaration order, so this widget offers the
		// units from SECONDS through MINUTES.
		_increase_duration = new DurationWidget(row2, SWT.NONE, EnumSet.range(Duration.Unit.SECONDS, Duration.Unit.MINUTES));
		_increase_duration.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_increase_duration.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.increase_duration_tooltip"));
		
		Composite row3 = new Composite(this, SWT.NONE);
		row3.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		row3.setLayout(new GridLayout(2, false));
		label = new Label(row3, SWT.NONE);
		label.setText(" " + TextFactory.getText("every") + " ");
		label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_increase_period = new DurationWidget(row3, SWT.NONE, EnumSet.range(Duration.Unit.SECONDS, Duration.Unit.MINUTES));
		// Only the period gets a minimum scalar of 1; the increase duration widget has no minimum
		// set here.
		_increase_period.setMinimumScalarValue(1);
		_increase_period.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_increase_period.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.increase_period_tooltip"));
		
		Composite row4 = new Composite(this, SWT.NONE);
		row4.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		row4.setLayout(new GridLayout(3, false));
		_limit_button = new Button(row4, SWT.CHECK);
		_limit_button.setText(TextFactory.getText("VirtualUsersEditPanel.limit_to") + " ");
		_limit_button.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_limit_button.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.limit_tooltip"));
		_limit_users = createUserCountSpinner(row4, SWT.BORDER);
		_limit_users.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_limit_users.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.limit_users_tooltip"));
		label = new Label(row4, SWT.NONE);
		label.setText(" " + TextFactory.getText("VirtualUsersEditPanel.users_max"));
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		
		Composite row5 = new Composite(this, SWT.NONE);
		row5.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		row5.setLayout(new GridLayout(2, false));
		_est_users = new Text(row5, SWT.BORDER | SWT.RIGHT | SWT.READ_ONLY);
		// Sizes the field for the widest count in the current locale's integer format, plus one
		// character. With comma grouping, "999,999,999" is 11 characters, giving 12.
		final int est_user_chars = _est_user_format.format(MAX_USERS).length() + 1;
		_est_users.setTextLimit(est_user_chars);
		_est_users.setEditable(false);
		GridData est_user_layout_data = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		// A GC holds a native resource, so it is disposed in finally even if reading the metrics
		// fails. For example, an average width of 7 pixels times 12 characters gives a width hint
		// of 84 pixels.
		final GC est_user_gc = new GC(_est_users);
		try {
		  est_user_layout_data.widthHint = est_user_gc.getFontMetrics().getAverageCharWidth() * est_user_chars;
		} finally {
		  est_user_gc.dispose();
		}
		_est_users.setLayoutData(est_user_layout_data);
		_est_users.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.est_users_tooltip"));
		_est_users_label = new Label(row5, SWT.NONE);
		_est_users_label.setText(" " + TextFactory.getText("VirtualUsersEditPanel.est_users"));
		_est_users_label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
	}
	
	/**
	 * Dynamically create a common kind of spinner, a numeric entry that limits a user to
	 * a range of valid values.
	 * @param parent parent widget
	 * @param style style flags
	 * @return a new spinner control
	 */
	private static Spinner createUserCountSpinner(final Composite parent, final int style) {
	  Spinner spinner = new Spinner(parent, style);
	  // The arguments are selection, minimum, maximum, digits, increment and page increment. With
	  // a minimum of 1 and no decimal places, each count spinner starts at 1 and steps by whole
	  // users.
	  spinner.setValues(1, //select: 
	                    1, //minimum: 
	                    MAX_USERS, 
	                    0, //number decimal places 
	                    1, //increment:
	                    100); //page increment:
	  return spinner;
	}
	
	@Override
	protected void checkSubclass() {/* subclassing of Group is allowed */}
  
	private void updateFieldStates() {
		updateIncreaseFieldsState();
		updateLimitFieldsState();
	}
  
	/**
	 * The spinner and both duration widgets depend on the check box and on _user.isModifiable();
	 * the check box's own enabled state is set in updateModifyItems.
	 */
	private void updateIncreaseFieldsState() {
		boolean enabled = _increase_button.getSelection() && _user.isModifiable();
		_increase_amount.setEnabled(enabled);
		_increase_period.setEnabled(enabled);
		_increase_duration.setEnabled(enabled);
	}
  
	private void updateLimitFieldsState() {
		boolean enabled = _limit_button.getSelection() && _user.isModifiable();
		_limit_users.setEnabled(enabled);
	}	
	
	/**
	 * Set the profile to use for filling the form. The profile should contain
	 * a {@link VUProfileStep} object. If none is found, a default object is added to the 
	 * profile.
	 * @param lp the load profile to edit
	 * @param repo the repository
	 */
  public void setProfile(final LoadProfile lp, 
                   final Repository repo) {
    // If the profile holds a VU profile of another type, the method logs and returns. The
    // previously bound profile and all widget values stay as they were.
    final VUProfile vuProfile = lp.getVUProfile();
    if (vuProfile != null && !(vuProfile instanceof VUProfileStep)) {
      Debug.log.out("VirtualUsersEditPanel.setConfig() - invalid VU configuration");
      return;
    }
    _loadProfile = lp;
    _vuProfile = vuProfile;
    // A load profile without a VU profile gets a default step profile attached, so later edits
    // have somewhere to be stored.
    if (_vuProfile == null) {
      _vuProfile = new VUProfileStep();
      _loadProfile.setVUProfile(_vuProfile);
    }
    fillFields();
  }
  
	private void fillFields() {
		// Reached only if fillFields runs before setProfile. The new profile is then not attached
		// to any load profile.
		if (_vuProfile == null) _vuProfile = new VUProfileStep();
		final VUProfileStep profile = (VUProfileStep)_vuProfile;
		
		_num_users.setSelection(profile.getStartUsers());
		_increase_button.setSelection(profile.getIncreaseActive());
		_increase_amount.setSelection(profile.getSavedIncreaseUsers());
		_increase_period.setSelection(profile.getIncreasePeriod());
		_increase_duration.setSelection(profile.getIncreaseDuration());
		_limit_users.setSelection(profile.getSavedLimitUsers());
		_limit_button.setSelection(profile.getLimitActive());
		
		updateFieldStates();
		// initRun must be captured before the flag is set. The flag must be true before
		// calculateFinalNumUsers, which returns 0 without displaying anything while it is false,
		// so the first fill would otherwise show no estimate.
		final boolean initRun = !initialized;
		initialized = true;
		calculateFinalNumUsers();
		if (initRun) {
			// Registered once only, so repeated setProfile calls do not stack duplicate listeners
			// and send several handleEvent calls per edit.
			_increase_amount.addModifyListener(this);
			_limit_users.addModifyListener(this);
			_increase_button.addSelectionListener(this);
			_num_users.addModifyListener(this);
			_increase_period.addSelectionListener(this);
			_increase_duration.addSelectionListener(this);
			_limit_button.addSelectionListener(this);
		}
	}
  
	/**
	 * An inactive increase or limit is not checked, so out-of-range values in disabled fields do
	 * not fail validation.
	 */
	public boolean validateData() {
		if (_num_users.getSelection() < 0) return false;
		if (_increase_button.getSelection() && _increase_amount.getSelection() < 1) return false;
		if (_limit_button.getSelection() && _limit_users.getSelection() < 1) return false;
		return true;
	}
  
	/**
	 * Returns 0 and leaves the display unchanged when the data is invalid, no profile is bound,
	 * the panel is not initialized, or the period is -1. The estimate comes from the load profile,
	 * not from the widgets, so the edited values must already be written into the profile.
	 */
	private long calculateFinalNumUsers() {
		if (!validateData()) return 0;
		if (_loadProfile == null) return 0;
		final long num = getIncrementPeriod();
		if (!initialized || num == -1) {
			return 0;
		}
		long numUsers = _loadProfile.getEstimatedMaxUsers();
		_est_users.setText(_est_user_format.format(numUsers));
		
		final long licensedUsers = PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers();
		// An estimate equal to the licensed maximum gets the "limited" label. For example, with a
		// licence of 500 users and an estimate of 500, the limited text is shown. Otherwise the
		// label depends on whether the test has a fixed duration.
		if (numUsers == licensedUsers) {
		  _est_users_label.setText(TextFactory.getText("VirtualUsersEditPanel.est_users_limited"));
		} else {
			if (_loadProfile.getTestDurationConfiguration() instanceof FixedDurationConfiguration) {
				_est_users_label.setText(TextFactory.getText("VirtualUsersEditPanel.max_users"));
			} else {
				_est_users_label.setText(TextFactory.getText("VirtualUsersEditPanel.est_users"));
			}
		}
		
		// The label text can change length, so the group is laid out again.
		this.layout();
		return numUsers;
	}
	
	public int getNumUsers() {
		return _num_users.getSelection();
	}
	
	public String getNumUsersText() {
		return _num_users.getText();
	}
  
	public long getNumIncrementUsers() {
		// Returns 0 when the increase is unchecked or its text is empty, "0" or below 1. Otherwise
		// it parses the spinner text, so "25" gives 25; non-numeric text would make the Long
		// constructor throw NumberFormatException.
		if (!_increase_button.getSelection()) return 0; 
		String incAmt = _increase_amount.getText();
		if (incAmt.equals("") || incAmt.equals("0")) return 0; 
		@SuppressWarnings("boxing") Long iNumUsers = new Long(_increase_amount.getText());
		if (iNumUsers < 1) return 0;
		return iNumUsers;
	}
	
	public String getNumIncUsersText() {
		return _increase_amount.getText();
	}
	
	@SuppressWarnings("boxing")
  public long getTotalDuration() {
	  throw new UnsupportedOperationException();
	}
	
	public long getIncrementPeriod() {
		// Converted to milliseconds; calculateFinalNumUsers treats -1 here as having no usable
		// period.
		return _increase_period.getSelection().toMilliSeconds();
	}
	
	public long getIncrementDuration() {
		return _increase_duration.getSelection().toMilliSeconds();
	}
	
	public int getUserLimit() {
		// -1 means no limit is active, which stays distinct from any spinner value, since the
		// spinners' minimum is 1.
		if (!_limit_button.getSelection()) return -1;
		return _limit_users.getSelection();
	}
	
	public String getUserLimitText() {
		return _limit_users.getText();
	}
  
	public boolean getIncreaseActive() {
		return _increase_button.getSelection();
	}
	
	public boolean getLimitActive() {
		return _limit_button.getSelection();
	}
  
	/** 
	 * Recalculate and display the estimated maximum number of users
	 * for the current profile.
	 */
	public void recalculate() {
		// layout runs here even when calculateFinalNumUsers returned early without laying out.
		calculateFinalNumUsers();
		this.layout();
	}
  
	@Override
	public void modifyText(final ModifyEvent e) {
		// Copy the changed value into the profile and notify the user
		if (e.widget == _num_users) {
			((VUProfileStep)_vuProfile).setStartUsers(_num_users.getSelection());
			_user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
		} else if (e.widget == _increase_amount) {
			((VUProfileStep)_vuProfile).setIncreaseUsers(_increase_amount.getSelection());
			_user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
		} else if (((Control)e.widget).getParent() == _increase_period) {
			((VUProfileStep)_vuProfile).setIncreasePeriod(_increase_period.getSelection());
			_user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
		} else if (((Control)e.widget).getParent() == _increase_duration) {
			((VUProfileStep)_vuProfile).setIncreaseDuration(_increase_duration.getSelection());
			_user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
		} else if (e.widget == _limit_users) {
			((VUProfileStep)_vuProfile).setLimitUsers(_limit_users.getSelection());
			_user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
		}
	
	}
  
	/**
	 * The argument enables only the two check boxes and the start spinner. The dependent fields go
	 * through the update methods, which consult _user.isModifiable() instead of this argument.
	 */
	public void updateModifyItems(final boolean modifiable) {
		_increase_button.setEnabled(modifiable);
		_limit_button.setEnabled(modifiable);
		_num_users.setEnabled(modifiable);
		updateIncreaseFieldsState();
		updateLimitFieldsState();
	}
  
	@Override
	public void widgetDefaultSelected(final SelectionEvent e) {/* ignored */}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		if (e.getSource() == _increase_button) {
			((VUProfileStep)_vuProfile).setIncreaseActive(_increase_button.getSelection());
			_user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
			updateIncreaseFieldsState();
			calculateFinalNumUsers();
		} else if (e.getSource() == _limit_button) {
			((VUProfileStep)_vuProfile).setLimitActive(_limit_button.getSelection());
			_user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
			updateLimitFieldsState();
			calculateFinalNumUsers();
		} else if (e.getSource() == _increase_period || ((Control)e.widget).getParent() == _increase_period) {
			((VUProfileStep)_vuProfile).setIncreasePeriod(_increase_period.getSelection());
			_user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
		} else if (e.getSource() == _increase_duration || ((Control)e.widget).getParent() == _increase_duration) {
			((VUProfileStep)_vuProfile).setIncreaseDuration(_increase_duration.getSelection());
			_user.handleEvent(EditPanelUser.EventSource.LEGACY_VU_PROFILE);
		}
		
	}

	/**
	 * Stays false until the first fillFields call. It guards both the one-time listener
	 * registration and the estimate calculation.
	 */
	private boolean initialized = false;
	
  /**
   * Although declared last, it is used in the constructor. That works because instance field
   * initializers run right after super(...) returns, before the rest of the constructor body.
   */
  private final NumberFormat _est_user_format = NumberFormat.getIntegerInstance(); 

  
}
