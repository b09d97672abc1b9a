/*
 * Builds a new load profile for a single HTTP test case from three user choices: a profile name, a
 * maximum number of virtual users and a network speed. The constructor seeds the maximum from a
 * temporary profile's estimate and derives the per-step increment. Each edit of the name or user
 * field runs revalidate, which stores valid values, recomputes the increment and then either
 * clears the warning and enables OK or shows a warning and disables OK. After the dialog closes,
 * getLoadProfile assembles the profile from the stored fields with a one-minute increase duration
 * and period.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.VUProfileStep;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedCombo;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedSelectionListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.Duration;
import com.dalvinia.util.NameUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Provides a dialog that allows the user to create a specific kind of
 * LoadProfile.
 * <p>
 * Specifically, this provides a dialog box to select a given network speed, and
 * a maximum number of users
 */
public class CreateLoadConfigDialog extends TitleAreaDialog implements ModifyListener, NetworkSpeedSelectionListener {

	private Repository					_repository;
	private ValidatedText				_name;
	private ValidatedText				_users;

	private HTTPTestCase				_testcase;

	/**
	 * Name, maximum and increment are kept as strings. _maxUsers and _numIncrUsers must hold
	 * decimal ints, because recalculate and getLoadProfile parse them with Integer.parseInt, which
	 * throws NumberFormatException otherwise.
	 */
	private String						_configName;
	private String						_maxUsers;
	private String						_numIncrUsers;
	private NetworkSpeedSetting			_speedSetting;

	private int							_bandwidth_BpS	= 57344;		// 57344
																		// =
																		// 448Kbps
																		// or
																		// 56KBps

	private Label						_warningLabel;
	/**
	 * One configuration object is shared by the temporary profile built in the constructor and by
	 * every profile that getLoadProfile returns.
	 */
	private FixedDurationConfiguration	_durationConfig;

	private Composite					_body;
	/**
	 * Saved by createButton so that setWarning can enable or disable it.
	 */
	private Button						_okButton;

	/**
	 *
	 * @param parentShell
	 *            parent shell
	 */
	public CreateLoadConfigDialog(final Shell parentShell, final Repository repo, final HTTPTestCase tc) {
		super(parentShell);
		_repository = repo;
		_testcase = tc;
		// The temporary profile, with one entry for the test case, exists only so that
		// getEstimatedMaxUsers can supply the initial maximum number of users.
		final VUProfileStep vuProfile = new VUProfileStep();
		vuProfile.setIncreaseDuration(new Duration(1L, Duration.Unit.MINUTES));
		vuProfile.setIncreasePeriod(new Duration(1L, Duration.Unit.MINUTES));

		_durationConfig = new FixedDurationConfiguration();

		final LoadProfile lp = new LoadProfile("createtemplp");
		lp.setVUProfile(vuProfile);
		lp.setTestDurationConfiguration(_durationConfig);
		final LoadProfileEntry lpe = new LoadProfileEntry(tc);
		lp.add(lpe);
		_maxUsers = new Long(lp.getEstimatedMaxUsers()).toString();
		_durationConfig.setRunUnits(0);
		_durationConfig.setRunDuration(10);

		// Computes the initial increment so getLoadProfile has a value even when the user never
		// edits a field.
		recalculate();
	}

	@Override
	protected Control createContents(final Composite parent) {
		final Control contents = super.createContents(parent);
		setTitle(TextFactory.getText("CreateLoadConfigDialog.title"));
		setMessage(TextFactory.getText("CreateLoadConfigDialog.message", new Object[] { _testcase.getName(),
				_repository.getShortName() }),
				IMessageProvider.INFORMATION);
		return contents;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite composite = (Composite) super.createDialogArea(parent);

		final Composite body_wrapper = new Composite(composite, SWT.NONE);
		body_wrapper.setLayout(new BorderLayout());
		_body = new Composite(body_wrapper, SWT.NONE);

		// the real setup
		final GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		_body.setLayout(layout);

		Label label;
		final Composite top = new Composite(_body, SWT.NONE);
		top.setLayout(new GridLayout(1, false));
		top.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false));
		label = new Label(top, SWT.NONE);
		label.setText(TextFactory.getText("CreateLoadConfigDialog.line1", new Object[] { _testcase.getName() }));
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false));

		// Composite for setting a name
		final Composite comp1 = new Composite(_body, SWT.NONE);
		comp1.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false));
		comp1.setLayout(new GridLayout(3, false));

		Label nameLabel;
		nameLabel = new Label(comp1, SWT.NONE);
		nameLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		nameLabel.setText(TextFactory.getText("Name:"));

		_name = new ValidatedText(comp1, SWT.BORDER);
		_name.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false, 2, 1));
		// The default name is set before the modify listener is added, so filling the field does
		// not trigger revalidate. At that point the OK button has not been created yet, because
		// JFace builds the button bar after the dialog area.
		getLoadProfileName();
		_name.setText(_configName);
		_name.addModifyListener(this);

		// Name info label
		label = new Label(comp1, SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false, 3, 1));
		label.setText("  " + TextFactory.getText("CreateLoadConfigDialog.configNameInfo"));

		// Spacer
		final Spacer sp1 = new Spacer(_body, 1, 5);
		sp1.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false,
				false, 3, 1));

		// Composite for setting maximum users
		final Composite comp2 = new Composite(_body, SWT.NONE);
		comp2.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false));
		comp2.setLayout(new GridLayout(3, false));

		Label userLabel;
		userLabel = new Label(comp2, SWT.NONE);
		userLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		userLabel.setText(TextFactory.getText("Maximum_Users"));

		_users = new ValidatedText(comp2, SWT.BORDER);
		_users.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false, 2, 1));
		// As with the name, the value is set before the listener is attached.
		_users.setText(_maxUsers);
		_users.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_users.addModifyListener(this);

		// Max users label
		label = new Label(comp2, SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false, 3, 1));
		label.setText("  " + TextFactory.getText("CreateLoadConfigDialog.maxInfo"));

		// Spacer
		final Spacer sp3 = new Spacer(_body, 1, 5);
		sp3.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false,
				false, 3, 1));

		// Composite for setting Network Speed
		final Composite comp4 = new Composite(_body, SWT.NONE);
		comp4.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false));
		comp4.setLayout(new GridLayout(3, false));

		Label speedLabel;
		speedLabel = new Label(comp4, SWT.NONE);
		speedLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		speedLabel.setText(TextFactory.getText("Network_Speed"));

		final NetworkSpeedCombo speed = new NetworkSpeedCombo(comp4);
		// The initial speed is the manager's setting for _bandwidth_BpS; later changes arrive
		// through speedSettingChanged.
		_speedSetting = NetworkSpeedSettingManager.getInstance().getSettingForValue(_bandwidth_BpS);
		speed.setSelection(_speedSetting);
		speed.addSelectionListener(this);

		label = new Label(comp4, SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false, 3, 1));
		label.setText("  " + TextFactory.getText("CreateLoadConfigDialog.networkInfo"));

		// Spacer
		final Spacer sp4 = new Spacer(_body, 1, 5);
		sp4.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false,
				false, 3, 1));

		// Add a label for warnings later on
		_warningLabel = new Label(_body, SWT.NONE);
		// setWarning later fills this label and lays out _body again.
		_warningLabel.setText("");
		_warningLabel.setForeground(_warningLabel.getDisplay().getSystemColor(SWT.COLOR_RED));

		_body.layout();

		return composite;
	}

	@Override
	protected Button createButton(final Composite parent, final int id, final String label, final boolean defaultButton) {
		// The OK button is relabeled and kept for setWarning; all other buttons are created
		// unchanged.
		if (id == IDialogConstants.OK_ID) {
			_okButton = super.createButton(parent, id, TextFactory.getText("View_Report"), defaultButton);
			return _okButton;
		}

		return super.createButton(parent, id, label, defaultButton);
	}

	public String getTitle() {
		return "";
	}

	/**
	 * Recalculates the number of users added per increment (a tenth of the
	 * maximum, rounded up)
	 */
	private void recalculate() {
		// Worked values: a maximum of 25 gives ceil(2.5) = 3, 10 gives 1, 1 gives 1 and 0 gives 0.
		synchronized (_maxUsers) {
			final int tmp = Integer.parseInt(_maxUsers);
			final int inc = new Double(Math.ceil(tmp / 10.0F)).intValue();
			_numIncrUsers = Integer.toString(inc);
		}
	}

	/**
	 * Sets up a default load profile name that is not yet used in the
	 * repository, like "LoadProfile" or "LoadProfile2"
	 */
	private void getLoadProfileName() {
		final List<String> setnames = new ArrayList<String>();
		final Iterator<LoadProfile> it = _repository.getProfileList().iterator();
		while (it.hasNext()) {
			final LoadProfile prof = it.next();
			setnames.add(prof.getName());
		}
		_configName = NameUtils.getNewItemName(LoadProfile.getDefaultName(), setnames);
	}

	@Override
	protected void okPressed() {
		// Runs the checks once more. Failing input closes the dialog with CANCEL instead of
		// keeping it open, so a return code of OK means the name and the maximum passed these
		// checks.
		if (!revalidate()) {
			setReturnCode(CANCEL);
			close();
			return;
		}

		setReturnCode(OK);
		close();
	}

	@Override
	public void modifyText(final ModifyEvent e) {
		// Only edits in the name field or the maximum-users field trigger validation.
		if ((e.getSource() == _name.getTextWidget()) || (e.getSource() == _users.getTextWidget())) {
			revalidate();
		}
	}

	/**
	 * Checks run in order and the first failure wins: an empty name, then a name already used by a
	 * profile in the repository, then an empty maximum. The name is stored before the duplicate
	 * check, while the maximum and the increment change only when every check passes. For example,
	 * if a profile named "Load" already exists, typing "Load" shows warning2 and keeps the
	 * previous maximum.
	 */
	private boolean revalidate() {

		String txt = _name.getText().trim();
		if ((txt == null) || txt.equals("")) {
			setWarning("warning1");
			return false;
		}

		_configName = txt;

		for (final LoadProfile profile : _repository.getProfileList()) {
			if (profile.getName().equals(txt)) {
				setWarning("warning2");
				return false;
			}
		}

		txt = _users.getText().trim();
		if ((txt == null) || txt.equals("")) {
			setWarning("warning3");
			return false;
		}

		_maxUsers = txt;
		recalculate();

		setWarning(null);
		return true;
	}

	/**
	 * The warning key is appended to the CreateLoadConfigDialog. prefix to look up its text, and
	 * null clears the label and enables OK. Each branch lays out _body again so the label fits its
	 * new text.
	 */
	private void setWarning(final String warning) {
		if (warning == null) {
			_warningLabel.setText("");
			_okButton.setEnabled(true);
			_body.layout();
		} else {
			_warningLabel.setText(TextFactory.getText("CreateLoadConfigDialog." + warning));
			_okButton.setEnabled(false);
			_body.layout();
		}
	}

	@Override
	public void speedSettingChanged(final NetworkSpeedCombo combo, final NetworkSpeedSetting setting) {
		_speedSetting = setting;
	}

	/**
	 * Builds a fresh profile on each call from the stored fields. The VU step starts with the
	 * increment, adds the same number on each step and is capped at the maximum. For a maximum of
	 * 25, the profile starts with 3 users, adds 3 more on each step and stops at 25.
	 */
	public LoadProfile getLoadProfile() {
		final LoadProfile profile = new LoadProfile(_configName);
		final LoadProfileEntry entry = new LoadProfileEntry(_testcase);
		entry.setSpeed(_speedSetting);
		profile.add(entry);

		final VUProfileStep vu = new VUProfileStep();
		vu.setIncreaseActive(true);
		final int num = Integer.parseInt(_numIncrUsers);
		vu.setStartUsers(num);
		vu.setIncreaseUsers(num);
		vu.setLimitActive(true);
		vu.setIncreaseDuration(new Duration(1L, Duration.Unit.MINUTES));
		vu.setIncreasePeriod(new Duration(1L, Duration.Unit.MINUTES));
		final int max_users = Integer.parseInt(_maxUsers);
		vu.setLimitUsers(max_users);
		profile.setVUProfile(vu);

		profile.setTestDurationConfiguration(_durationConfig);

		return profile;
	}
}
