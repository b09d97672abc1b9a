/*
 * A wizard page that builds a new user-identity dataset with username, password and optional
 * domain columns, lets the user edit it in a DatasetEditorPane, and turns its columns into an
 * Identity. The constructor creates the empty dataset. fillDataset may replace its content with
 * known identities, createControl builds the editor, and finish adds the dataset to the
 * repository. An operation-history listener revalidates the page on the UI thread after each
 * editor operation. It also records when a ReloadDatasetOperation has replaced the content, so
 * callers can ask the user to map fields.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.plugin.wpicore.editors.OperationHelper;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditorPane;
import com.dalvinia.plugin.wpicore.editors.dataset.ReloadDatasetOperation;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class CreateDatasetPage extends WizardPage implements IdentityPage, FinishablePage {
	public CreateDatasetPage(String pageName, Repository repo, HTTPTestCase testcase) {
		super(pageName);

		Assert.isNotNull(repo);

		_repo = repo;
		_testcase = testcase;

		// The dataset exists before any control, so fillDataset, getDataset and createIdentity
		// work before createControl runs.
		createDataset();

		setDescription(TextFactory.getText("AuthenticationWizard.createds.description"));
	}

	private void createDataset() {
		// The name is derived from the localized "User_Identities" label, given the repository's
		// current dataset list.
		String name = NameManager.getInstance().getNewItemNameForInsertionInto(
				TextFactory.getText("User_Identities"), _repo.getDatasetList());

		String[] fieldnames = getDefaultFieldNames();

		// Each of the two fields starts with zero rows, because the inner row arrays have length
		// 0.
		_dataset = new DataSet(name, fieldnames, new byte[fieldnames.length][0][]);
		_dataset.setLifespan(0);
		_dataset.setReusable(true);
		_dataset.setSharable(false);
	}

	/**
	 * Populates the dataset from a set of fixed identities.
	 */
	public void fillDataset(List<FixedIdentity> identities) {
		String[][] values;

		// With no identities, the content is three empty columns and domains are on. The page then
		// shows username, password and domain fields with zero rows, and validateDataset marks it
		// incomplete.
		if (identities.isEmpty()) {
			_using_domains = true;
			values = new String[3][];
			Arrays.fill(values, StringUtils.EMPTY_STRING_ARRAY);
		} else {
			_using_domains = false;

			ArrayList<String> usernames = new ArrayList<String>(identities.size());
			ArrayList<String> passwords = new ArrayList<String>(identities.size());
			ArrayList<String> domains = new ArrayList<String>(identities.size());

			// Null values become empty strings, so all columns keep the same length. The domain
			// column is kept only if some identity has a non-null domain. For example, domains
			// null and "CORP" give three columns with domains "" and "CORP".
			for (FixedIdentity id : identities) {
				add(id.getUsername(), usernames);
				add(id.getPassword(), passwords);
				_using_domains |= add(id.getDomain(), domains);
			}

			values = new String[][] { usernames.toArray(StringUtils.EMPTY_STRING_ARRAY),
					passwords.toArray(StringUtils.EMPTY_STRING_ARRAY) };

			if (_using_domains) {
				values = ArrayUtils.addTo(values, domains.toArray(StringUtils.EMPTY_STRING_ARRAY));
			}
		}

		String[] fieldnames = getDefaultFieldNames();
		if (_using_domains) {
			// The field names must match the number of value columns: two, or three when domains
			// are used.
			fieldnames = ArrayUtils.addToStringArray(fieldnames, TextFactory.getText("Domain"));
		}

		_dataset.setContent(fieldnames, values);

		// The editor exists only after createControl. Resetting it and reapplying the
		// removable-field limit also clears _dataset_imported.
		if (_dataset_editor != null) {
			_dataset_editor.reset();
			initializeEditorContraints();
		}

		validateDataset();
	}

	private static String[] getDefaultFieldNames() {
		return new String[] { TextFactory.getText("Username"), TextFactory.getText("Password") };
	}

	/**
	 * Adds the value to values, or an empty string if the value is null.
	 * Returns true if the value was not null.
	 */
	private static boolean add(String value, ArrayList<String> values) {
		if (value == null) {
			values.add("");
			return false;
		}

		values.add(value);
		return true;
	}

	@Override
	public void createControl(Composite parent) {
		_dataset_operation_support = new OperationHelper(PlatformUI.getWorkbench()) {
			@Override
			public IShellProvider getShellProvider() {
				return (IShellProvider) CreateDatasetPage.this.getContainer();
			}
		};

		_dataset_editor = new DatasetEditorPane(_dataset_operation_support, parent, _repo, _dataset);
		_dataset_editor.setLifespanVisible(false);

		Control ctrl = _dataset_editor.getControl();
		// Operations run through this helper, such as edits and reloads, notify the listener,
		// which keeps page completeness current.
		_dataset_operation_support.addOperationListener(new DatasetImportListener(ctrl));

		initializeEditorContraints();
		setControl(ctrl);
	}

	private void initializeEditorContraints() {
		// Fixed columns cannot be removed: the first removable field is 3 with domains and 2
		// without.
		int lastfield = COLUMN_DOMAIN;
		if (!_using_domains)
			--lastfield;
		_dataset_editor.setFirstRemovableField(lastfield + 1);

		_dataset_imported = false;
	}

	@Override
	public void dispose() {
		// The check covers a page disposed before createControl ran; setting the field to null
		// keeps a second dispose from disposing the helper twice.
		if (_dataset_operation_support != null) {
			_dataset_operation_support.dispose();
			_dataset_operation_support = null;
		}

		super.dispose();
	}

	public void activateEditor() {
		// Opens a cell editor on the password of the first row whose password is empty. It does
		// nothing if there are no rows or every row has a password, and it needs createControl to
		// have run.
		for (int row = 0; row < _dataset.getNumberRows(); ++row) {
			if (_dataset.getByteValue(COLUMN_PASSWORD, row).length == 0) {
				DatasetEditorPane.DatasetEditingSupport editsupport = _dataset_editor.getEditingSupport();
				editsupport.setEditFieldsFirst(true);
				editsupport.activateEditor(COLUMN_PASSWORD, row);
				break;
			}
		}
	}

	@Override
	public Identity createIdentity() {
		// Each column becomes a DatasetParameterSource keyed by the dataset and field name in a
		// new data-source context. getFieldSource returns null for a column the dataset lacks, for
		// example after a reload with fewer fields, so the matching identity part is null.
		DataSourceInitializer dsinit = DataSourceInitializer
				.createNewContext(AutomatedDataSourceAuthor.AuthenticationWizard);

		DatasetParameterSource usernamesrc = getFieldSource(dsinit, COLUMN_USERNAME);
		DatasetParameterSource passwordsrc = getFieldSource(dsinit, COLUMN_PASSWORD);
		DatasetParameterSource domainsrc = null;
		if (_using_domains) {
			domainsrc = getFieldSource(dsinit, COLUMN_DOMAIN);
		}

		return new SimpleIdentity((DataSource) usernamesrc, (DataSource) passwordsrc, (DataSource) domainsrc, null);
	}

	private DatasetParameterSource getFieldSource(DataSourceInitializer dsinit, int field) {
		if (field >= _dataset.getNumberFields()) {
			return null;
		}

		return new DatasetParameterSource(dsinit, new ParamID(_dataset.getName(), _dataset.getField(field)));
	}

	public DataSet getDataset() {
		return _dataset;
	}

	@Override
	public void finish() {
		// A repeated finish does not add the dataset again; it only logs an IllegalStateException
		// and does not throw.
		if (!_repo.getDatasetList().contains(_dataset)) {
			_repo.addDataset(_dataset);
		} else {
			Debug.log.out("CreateDatasetPage.finish - ", new IllegalStateException("Added the same dataset twice."));
		}
	}

	public boolean needsUserToAssociateFields() {
		return _dataset_imported;
	}

	void validateDataset() {
		// The page is complete only with at least one field and at least one row.
		setPageComplete(_dataset.getNumberFields() > 0 && _dataset.getNumberRows() > 0);
	}

	class DatasetImportListener implements IOperationHistoryListener {
		private final Control _control;

		public DatasetImportListener(Control ctrl) {
			Assert.isNotNull(ctrl);
			_control = ctrl;
		}

		@Override
		public void historyNotification(OperationHistoryEvent event) {
			// Only DONE, UNDONE and REDONE events are handled. The updates are posted to the
			// control's UI thread and skipped if the control is disposed. A reload lifts the
			// removable-field limit to 0 and flags that the fields need to be associated.
			switch (event.getEventType()) {
			case OperationHistoryEvent.DONE:
			case OperationHistoryEvent.UNDONE:
			case OperationHistoryEvent.REDONE:
				if (event.getOperation() instanceof ReloadDatasetOperation) {
					AsyncUpdater.asyncIfNotDisposed(_control, new Runnable() {
						@Override
						public void run() {
							_dataset_imported = true;
							_dataset_editor.setFirstRemovableField(0);
							validateDataset();
						}

					});
				} else {
					AsyncUpdater.asyncIfNotDisposed(_control, new Runnable() {
						@Override
						public void run() {
							validateDataset();
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * This starts true and is set to false by initializeEditorContraints, so
	 * needsUserToAssociateFields reports true until createControl runs.
	 */
	boolean _dataset_imported = true;

	private DataSet _dataset;
	private HTTPTestCase _testcase;
	private boolean _using_domains;
	private final Repository _repo;

	DatasetEditorPane _dataset_editor;
	OperationHelper _dataset_operation_support;

	/**
	 * These indexes follow the order set by getDefaultFieldNames and fillDataset: username,
	 * password, then domain.
	 */
	private static final int COLUMN_USERNAME = 0;
	private static final int COLUMN_PASSWORD = 1;
	private static final int COLUMN_DOMAIN = 2;
}
