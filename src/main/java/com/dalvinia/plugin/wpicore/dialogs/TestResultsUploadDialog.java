/*
 * Uploads a load test result to an organization on the portal. createDialogArea shows read-only
 * facts from the result and an editable cost field. It also starts a background thread that loads
 * the organizations and fills the combo through AsyncUpdater. okPressed checks the cost and the
 * selected organization, then gets S3 upload credentials from the portal and schedules an
 * S3UploadJob. When that job finishes with an OK status, a listener records the test result on the
 * portal with the job's URLs. _organizations is written by the loader thread and read by
 * okPressed, and it stays null until loading succeeds.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.amazonaws.auth.BasicAWSCredentials;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.OrganizationInfo;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.controller.S3Path;
import com.peltanor.portal.common.webservice.ClientException;
import com.peltanor.portal.common.webservice.UploadCredentials;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;

import java.net.MalformedURLException;
import java.text.DateFormat;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TestResultsUploadDialog extends TitleAreaDialog implements SelectionListener
{
	private LoadtestResult _result;
	/**
	 * Index-aligned with the combo entries, so a combo selection index picks the matching
	 * organization.
	 */
	private OrganizationInfo[] _organizations;
	private Combo _org_chooser;
	private Text _test_name;
	private Text _max_vus;
	private Text _start_time;
	/**
	 * The only editable field; okPressed requires it to parse as a whole number.
	 */
	private Text _cost;
	/**
	 * Passed to the upload job together with the result.
	 */
	private Repository _repository;

	public TestResultsUploadDialog(Shell parentShell, LoadtestResult result, Repository repository)
	{
		super(parentShell);
		_result = result;
		_repository = repository;
	}
	
	protected Control createContents(Composite parent)
	{
		Control contents = super.createContents(parent);
		setTitle(TextFactory.getText("Upload_Test_Results"));
		setMessage(TextFactory.getText("TestResultUploadDialog.message", new Object[] {_result.getName()}), IMessageProvider.INFORMATION);
		return contents;
	}
	
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite)super.createDialogArea(parent);
		Composite _body = new Composite(composite, SWT.NONE);
		_body.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		// Two columns, so each addLabel call must come right before its field to keep label and
		// field on one row.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		_body.setLayout(layout);

		addLabel(_body, TextFactory.getText("TestResultUploadDialog.org_label"));
		_org_chooser = new Combo(_body, SWT.DROP_DOWN | SWT.READ_ONLY);
		_org_chooser.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		addLabel(_body, TextFactory.getText("TestResultUploadDialog.test_label"));
		_test_name = new Text(_body, SWT.BORDER);
		_test_name.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		_test_name.setText(_result.getName());
		_test_name.setEditable(false);

		addLabel(_body, TextFactory.getText("TestResultUploadDialog.vus_label"));
		_max_vus = new Text(_body, SWT.BORDER);
		_max_vus.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		_max_vus.setText(Integer.toString(_result.getMaxUsers()));
		_max_vus.setEditable(false);

		addLabel(_body, TextFactory.getText("Start_Time"));
		_start_time = new Text(_body, SWT.BORDER);
		_start_time.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		// getStartTime is treated as epoch milliseconds, which DateFormat formats in the default
		// locale.
		_start_time.setText(DateFormat.getDateTimeInstance().format(Long.valueOf(_result.getStartTime())));
		_start_time.setEditable(false);
		
		addLabel(_body, TextFactory.getText("Cost"));
		_cost = new Text(_body, SWT.BORDER);
		_cost.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		_body.layout();

		// load the organization names from the portal in the background
		new Thread() {
			// The portal is queried off the UI thread, and the combo is changed only through
			// AsyncUpdater, which also selects entry 0.
			public void run()
			{
				try {
					FixedIdentity id = SystemProperties.getInstance().getPortalCredentials();
					final PortalServiceDatabase portal = new NewPortalClientAccessor(id).getClient();
					_organizations = portal.getOrganizationInfos();
					// On an empty answer the combo stays empty, and okPressed then reports that no
					// organization is selected.
					if ((_organizations == null) || (_organizations.length == 0)) {
						System.out.println("FAIL!");
						return;
					}
					String orgs[] = new String[_organizations.length];
					for (int i = 0; i < orgs.length; i++) {
						orgs[i] = _organizations[i]._name;
					}
					AsyncUpdater.getInstance().updateCombo(_org_chooser, orgs, 0);
				}
				catch (MalformedURLException e) {
					Debug.log.out("TestResultsUploadDialog.run()", e);
				}
			}
		}.start();
		return composite;
	}
	
	/**
	 * Labels do not grab extra width, so the field column takes the spare horizontal space.
	 */
	private void addLabel(Composite top, String text)
	{
		Label label = new Label(top, SWT.NONE);
		label.setText(text);
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
	}
	
	public boolean close()
	{
		return super.close();
	}

	
	public String getTitle()
	{
		return "";
	}

	protected void okPressed()
	{
		try
		{
			long cost;
			try {
				// For example, "250" gives 250 and clears any earlier red background, while "12.5"
				// or an empty field turns it red and keeps the dialog open for correction.
				cost = Long.parseLong(_cost.getText());
				_cost.setBackground(ColorCache.WHITE);
			}
			catch (NumberFormatException e) {
				_cost.setBackground(ColorCache.RED);
				return;
			}
			int org_index = _org_chooser.getSelectionIndex();
			// Covers organizations not loaded yet and a combo with nothing selected, where the
			// index is -1.
			if ((_organizations == null) || (org_index < 0) || (org_index >= _organizations.length)) {
				MessageDialog.openError(getShell(), "Unable to start upload", "No organization is selected.");
				return;
			}
			final OrganizationInfo target_org = _organizations[org_index];
			FixedIdentity id = SystemProperties.getInstance().getPortalCredentials();
			final PortalServiceDatabase portal = new NewPortalClientAccessor(id).getClient();
			UploadCredentials upload_credentials;
			try
			{
				upload_credentials = portal.getS3UploadPermission(target_org.getId());
			}
			catch (Exception e)
			{
				MessageDialog.openError(getShell(), "Unable to start upload", "The portal said: " + e.getMessage());
				// When credentials cannot be obtained, the dialog closes after the error message
				// and no job is started.
				super.okPressed();
				return;
			}
			final BasicAWSCredentials aws_credentials = new BasicAWSCredentials(upload_credentials._access_key, upload_credentials._secret_key);
			// The upload goes under the selected organization's results path.
			final S3Path path = S3Path.org(target_org).results();
			final S3UploadJob job = new S3UploadJob(_repository, _result, aws_credentials, path);
			job.setUser(true);
			job.schedule();
			// Read now because the listener runs after the dialog has closed and its widgets are
			// disposed.
			final String test_name = _test_name.getText();
			job.addJobChangeListener(new JobChangeAdapter() {

				@Override
				public void done(IJobChangeEvent event)
				{
					// A null or non-OK job result creates no portal record.
					if ((event.getResult() == null) || !event.getResult().isOK()) {
						return;
					}
					// Records the test on the portal, using the result's times and maximum user
					// count, the URLs the job produced, and the parsed cost.
					portal.createTestResult(
						target_org._id,
						0,
						_result.getStartTime(), 
						_result.getStopTime(), 
						job.getResultsUrl(), 
						job.getReportUrl(), 
						_result.getMaxUsers(), 
						cost, 
						test_name
					);
				}
			});
		}
		catch (Exception e) {
			// For a ClientException, its message is logged together with the exception's cause.
			if (e instanceof ClientException) {
				Debug.log.out("TestResultsUploadDialog.okPressed() - " + e.getMessage(), e.getCause());
			}
			else {
				Debug.log.out("TestResultsUploadDialog.okPressed()", e);
			}
		}
		// Reached after the job is scheduled and also after any caught exception, so in both cases
		// the dialog closes.
		super.okPressed();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
	}
}
