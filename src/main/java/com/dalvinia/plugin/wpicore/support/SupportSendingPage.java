package com.dalvinia.plugin.wpicore.support;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.win32.WindowsServices;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.MimeTypeMap;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.support.SupportQuestion;
import com.dalvinia.swt.CenterLayout;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * This wizard page manages the process of transmitting the support form data to
 * the support request handler. The page is constructed with three panels: a
 * wait panel, a success panel and a failure panel. The wait panel is up while
 * the submission is being processed. If the submission is successful then the
 * success panel is raised and the user is done. If the submission fails then
 * the failure panel is raised. The page is not complete while the submission
 * is in progress and only becomes complete after it finishes.
 */
public class SupportSendingPage extends WizardPage {
	
	
	

	private static final String UPLOAD_PATH_PREFIX = "/WPIServlets/SupportRequestUpload";
	
	/** Max file size supported. */ 
	private static final int MAX_FILE_SIZE = 20000000;
	
	/** Character string prepended to file name on files that exceed our MAX_FILE_SIZE. */
	private static final String ATT_PREFIX = "p_";
	
	/** Character kept in attachment file names and used to replace part of a leading ATT_PREFIX. */
	private static final char ATT_REPLACEMENT = '-';
	
	/** Stack layout manager for selecting the panel to display. */
    private StackLayout _stackLayout;

    /** Main window panel that is changed as the page progresses. */
    private Composite _body;

    /** Wait panel. */
    private Composite _waitPanel;

    /** Success panel. Displayed when submission succeeds. */
    private Composite _successPanel;

    /** Failure panel. Displayed when submission fails. */
    private Composite _failurePanel;

    /** First line of the success panel; receives focus when shown. */
    private Label success_l1;

    /** First line of the failure panel; receives focus when shown. */
    private Label failure_l1;

    /** Error message a large attachment was encountered. */
    private Label too_big_message;

    /** Shown during processing. Indicates what step. */
    private Label _progress_label;

    public static final String NAME = "sending";

    /**
     * Read once when the class loads, so changing the debug property later has no effect on this
     * page.
     */
    public static boolean _debug_message = DebugProperties.getDebugState("SupportSendingPage.show_message");

    /**
     * Default constructor.
     */
    public SupportSendingPage() {
        super(NAME);
        setTitle(TextFactory.getText("SupportSendingPage.title"));
        setDescription(TextFactory.getText("SupportSendingPage.description"));
        setMessage(TextFactory.getText("SupportSendingPage.message"));
        // Keeps Next/Finish disabled until finished() reports a result.
        setPageComplete(false);
    }

    /**
     * @see IDialogPage#createControl(Composite)
     */
    public void createControl(final Composite parent) {
        // The page is always hosted by a SupportWizard; this cast and those in the other methods
        // rely on that.
        final SupportWizard wiz = (SupportWizard) getWizard();

        // prepare the stack layout so wait, success, and failure panels can be selected later
        _body = new Composite(parent, SWT.NONE);
        _stackLayout = new StackLayout();
        _body.setLayout(_stackLayout);

        // build the wait panel
        _waitPanel = new Composite(_body, SWT.NONE);
        CenterLayout waitLayout = new CenterLayout();
        _waitPanel.setLayout(waitLayout);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(_waitPanel, wiz.getHelpContext());

        // add the message lines to the wait panel
        final Composite message_lines = new Composite(_waitPanel, SWT.NONE);
        message_lines.setLayout(new FillLayout(SWT.VERTICAL));
        Label wait_l1 = new Label(message_lines, SWT.CENTER);
        wait_l1.setText(TextFactory.getText("SupportSendingPage.wait_message1"));
        Label wait_l2 = new Label(message_lines, SWT.CENTER);
        wait_l2.setText(TextFactory.getText("SupportSendingPage.wait_message2"));
        Label wait_l3 = new Label(message_lines, SWT.CENTER);
        wait_l3.setText(TextFactory.getText("SupportSendingPage.wait_message3"));
        _progress_label = new Label(message_lines, SWT.CENTER | SWT.BORDER);

        // build the success panel
        _successPanel = new Composite(_body, SWT.NONE);
        CenterLayout success_layout = new CenterLayout();
        _successPanel.setLayout(success_layout);
        _successPanel.setEnabled(true);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(_successPanel, wiz.getHelpContext());

        // add the message lines to the success panel
        final Composite success_message = new Composite(_successPanel, SWT.NONE);
        success_message.setLayout(new FillLayout(SWT.VERTICAL));
        success_l1 = new Label(success_message, SWT.CENTER);
        success_l1.setText(TextFactory.getText("SupportSendingPage.success_message1"));
        success_l1.forceFocus();
        Label success_l2 = new Label(success_message, SWT.CENTER);
        success_l2.setText(TextFactory.getText("SupportSendingPage.success_message2"));

        // build the failure panel
        _failurePanel = new Composite(_body, SWT.NONE);
        CenterLayout failure_layout = new CenterLayout();
        _failurePanel.setLayout(failure_layout);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(_failurePanel, wiz.getHelpContext());

        // add the message lines to the failure panel
        final Composite failure_message = new Composite(_failurePanel, SWT.NONE);
        failure_message.setLayout(new FillLayout(SWT.VERTICAL));
        failure_l1 = new Label(failure_message, SWT.CENTER);
        failure_l1.setText(TextFactory.getText("SupportSendingPage.failure_message1"));
        failure_l1.forceFocus();
        too_big_message = new Label(failure_message, SWT.CENTER);
        too_big_message.setText(TextFactory.getText("SupportSendingPage.too_big"));
        Label failure_l2 = new Label(failure_message, SWT.CENTER);
        failure_l2.setText(TextFactory.getText("SupportSendingPage.failure_message2"));

        // select the wait panel and set focus for accessibility
        _stackLayout.topControl = _waitPanel;
        wait_l1.forceFocus();
        setControl(_body);
    }

    /**
     * @see IWizardPage#getNextPage()
     */
    public IWizardPage getNextPage() {
        SupportWizard wiz = (SupportWizard) getWizard();
        // Navigation is fixed: Next always leads to the finished page and Back to the attachment
        // page, regardless of the outcome.
        return wiz._finishedPage;
    }

    /**
     * @see IWizardPage#getPreviousPage()
     */
    public IWizardPage getPreviousPage() {
        SupportWizard wiz = (SupportWizard) getWizard();
        return wiz._attachPage;
    }

    /**
     * @see WizardPage#setVisible(boolean)
     */
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
        // Every time the page becomes visible it resets to the wait panel, clears the success flag
        // and sends again. Returning via Back and then Next therefore submits a second request.
        if (visible) {
            // change display panel to waiting message
            if (_stackLayout.topControl != _waitPanel) {
                _stackLayout.topControl = _waitPanel;
                _body.layout();
            }
            // page stays turned off until we determine final results
            setPageComplete(false);
            ((SupportWizard) getWizard())._success = false;
            // start sending the email
            sendEmail();
        }
    }

    /**
     * Prepares and submits a request to the support request servlet for
     * handling. The work is posted to the display thread.
     */
    private void sendEmail() {
        // The whole submission runs on the display thread, so the UI is blocked until it returns.
        // Each setText is followed by update() so the new step text is painted at once rather than
        // after the runnable ends.
        getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {
            public void run() {
                // Hides the oversize message left over from an earlier attempt before retrying.
                too_big_message.setVisible(false);

                // collect system information
                final SupportWizard wiz = getSupportWizard();
                WindowsServices.SystemInfoGenerator info_generator = null;
                if (wiz._msinfo)
                {
                	_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.starting_sysconfig_summary"));
                	_progress_label.update();
                	// The system report is started before the other steps so it can run while logs
                	// and attachments are prepared; finish() below waits for it.
                	info_generator = WindowsServices.startFullInfoGenerator();
                }

                // gather the log files to send as a support request attachment
                _progress_label.setText(TextFactory.getText("SupportSendingPage.steps.gathering_diagnostic_logs"));
                _progress_label.update();
                wiz._miscInfo = WpiCore.getDefault().getDiagnosticsLogs();

                // initialize support request values.
                SystemProperties.getInstance();
                SupportQuestion question = new SupportQuestion(getSupportWizard().getSupportForm(), wiz._email);
                question.setTitle(wiz._title);
                question.setDescription(wiz._desc);

                // Create temporary files to stage the support request content data.
                _progress_label.setText(TextFactory.getText("SupportSendingPage.steps.setting_up_temporary_file"));
                _progress_label.update();
                IPath path = WpiCore.getDefault().getStateLocation();
                // Both temporary files are cleared before use, so leftover content from a previous
                // submission is never attached.
                File tmpLogFile = configureFile(path.toString() + File.separatorChar + "tmpLogFile");
                File tmpRepoFile = configureFile(path.toString() + File.separatorChar + "tmpRepo.wpt");
                WptRepository repo = new WptRepository(tmpRepoFile);

                // process the attachments of the support request
                _progress_label.setText(TextFactory.getText("SupportSendingPage.steps.building_attachments"));
                _progress_label.update();
                long requestSize = 0;
                try {
                    // insert the log files to the support request
                    if (wiz._includeLogs) {
                        tmpLogFile.createNewFile();
                        FileOutputStream stream = new FileOutputStream(tmpLogFile);
                        // Encodes with the platform default charset.
                        stream.write(wiz._miscInfo.getBytes());
                        stream.close();
                        requestSize += tmpLogFile.length();
                        // The logs are written to a temporary file because attachments are added
                        // as files.
                        question.attachFile("logfile", "logs.txt", tmpLogFile, "text/plain");
                    }

                    // add an optional user loaded file attachment
                    if (wiz._file != null) {
                        String type = MimeTypeMap.getMimeType(wiz._file.getName());
                        if (type == null) {
                            type = "application/octet-stream";
                        }
                        question.attachFile("file", wiz._file.getName(), wiz._file, type);
                        requestSize += wiz._file.length();
                    }

                    // add a testcase attachment if the testcase is in use
                    else if (wiz._testcase != null) {
                        tmpRepoFile.createNewFile();
                        // The temporary repository receives the testcase and its datasets and is
                        // saved before its length is read for requestSize.
                        buildTestcaseRepository(wiz._testcase, repo);
                        question.attachFile("testcase", createFilename(wiz._testcase.getName()), tmpRepoFile,
                            "application/octet-stream");
                        requestSize += tmpRepoFile.length();
                    }

                    // add a real browser testcase attachment
                    else if (wiz._rb_testcase != null) {
                        tmpRepoFile.createNewFile();
                        buildTestcaseRepository(wiz._rb_testcase, repo);
                        question.attachFile("testcase", createFilename(wiz._rb_testcase.getName()), tmpRepoFile,
                            "application/octet-stream");
                        requestSize += tmpRepoFile.length();
                    }

                    // add a profile attachment if the profile is in use
                    else if (wiz._results != null) {
                        tmpRepoFile.createNewFile();
                        buildProfileRepository(wiz._results, repo);
                        question.attachFile("profile", createFilename(wiz._results.getName()), tmpRepoFile,
                            "application/octet-stream");
                        requestSize += tmpRepoFile.length();
                    }

                    // attach the active repository
                    else if (wiz._repository != null) {
                        // The active repository is saved first so the attached file includes
                        // unsaved changes. It is the live file, not a temporary copy, so the
                        // finally block does not delete it.
                        WptRepository wpRepo = (WptRepository) wiz._repository;
                        wpRepo.save();
                        File repoFile = new File(wpRepo.getFilePath());
                        question.attachFile("repository", wpRepo.getShortName(), repoFile, "application/octet-stream");
                        requestSize += repoFile.length();
                    }

                    // include any system information report created
                    if (info_generator != null) {
                        _progress_label.setText(TextFactory.getText("SupportSendingPage.steps.finishing_sysconfig_summary"));
                        _progress_label.update();
                        // Waits for the report process to exit before its file is read. The
                        // report's size is not added to requestSize.
                        info_generator.finish(); // wait for exit!
                        File f = info_generator.getFile();
                        // The report may produce no file, in which case nothing is attached.
                        if(f != null)
                        	question.attachFile("systeminfo", "SystemInfo.nfo", f, "application/octet-stream");
                    }

                    // get the file submission POST URL path the support request servlet
                    _progress_label.setText(TextFactory.getText("SupportSendingPage.steps.getting_support_url"));
                    _progress_label.update();
                    getServletSubmissionPath();

                    // setup proxy support for the upload
                    _progress_label.setText(TextFactory.getText("SupportSendingPage.steps.determining_proxy_settings"));
                    _progress_label.update();
                    ProxyAddressFactoryFactory.createDefault();

                    // prepare and send the support request to the support manager
                    _progress_label.setText(TextFactory.getText("SupportSendingPage.steps.preparing_request"));
                    _progress_label.update();
                    Future<HttpResponse> future_response = question.send();
                    // Captured before waiting so that it can be logged if the response is missing
                    // or not 200; it may be null.
                    HttpRequest request = question.getRequestForDebugging();
                    // Shows the size in whole kilobytes using integer division; 1,536,000 bytes
                    // displays as 1,500.
                    _progress_label.setText(TextFactory.getText("SupportSendingPage.steps.executing_request", new Object[] { NumberFormat
                            .getIntegerInstance().format(requestSize / 1024) }));
                    _progress_label.update();
                    
                    HttpResponse response = null;
                    // Blocks the display thread for up to five minutes. A timeout throws
                    // TimeoutException, which the generic catch below reports as a failure.
                    response = future_response.get(300, TimeUnit.SECONDS);

                    _progress_label.setText(TextFactory.getText("SupportSendingPage.steps.cleaning_up"));
                    _progress_label.update();
                    
                    // Only status 200 counts as success; any other status, including other 2xx
                    // codes, takes the failure branch.
                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        wiz._success = true;

                        // dump debug info about the assistance request if appropriate
                        if (_debug_message) {
                            Debug.log.out("SupportSendingPage.run() - " + "support request:");
                            Debug.log.out(request.toString());
                            Debug.log.out(response.toString());
                        }
                    }

                    // store debug information about failed submissions
                    else {
                        Debug.log.out("SupportSendingPage.run() - " + "unable to send support request.");
                        // Either value may be null on this path, depending on where the send went
                        // wrong.
                        if (request != null)
                            Debug.log.out(request.toString());
                        if (response != null)
                            Debug.log.out(response.toString());
                    }
                } catch (IllegalArgumentException ex) {
                    Debug.log.out("SupportSendingPage.run() - file size limit exceeded", ex);
                    too_big_message.setVisible(true);
                    wiz._success = false;
                } catch (Exception ex) {

                    // catch all methods for any support request submission error encountered
                    Debug.log.out("SupportSendingPage.run() - Error building support request", ex);
                    wiz._success = false;
                } finally {
                    tmpLogFile.delete();
                    tmpRepoFile.delete();
                    if(info_generator != null)
                    	info_generator.deleteFile();
                    finished();
                }
            }
        });
    }
    
    /**
     * Returns the file upload path for the wizard's support form.
     * @return
     */
    String getServletSubmissionPath() {
    	// The support form value is appended directly to the prefix with no separator added.
    	return 
    		UPLOAD_PATH_PREFIX
    	+ 	getSupportWizard().getSupportForm();
    }
    /**
     * Fetch the downcast wizard reference for internal use.
     * 
     * @return SupportWizard wizard instance.
     */
    private SupportWizard getSupportWizard() {
        return (SupportWizard) getWizard();
    }

    /**
     * Builds a valid file name by replacing all characters other than letters, digits and '-' with underscores.
     * 
     * @param base_name Name to embody as a file name.
     * @return Completed file name.
     */
    private String createFilename(String base_name) {
        // The four extra characters leave room for the ".wpt" suffix.
        StringBuilder buffer = new StringBuilder(base_name.length() + 4);
        for (int i = 0; i < base_name.length(); i++) {
            char c = base_name.charAt(i);
            // '-' is kept as is, so the replacement above survives; every other character,
            // including spaces and dots, becomes '_'. An empty name yields just ".wpt".
            if (Character.isDigit(c) || Character.isLetter(c) || c == ATT_REPLACEMENT) {
                buffer.append(c);
            } else {
                buffer.append("_");
            }
        }
        buffer.append(".wpt");

        // A name that would begin with "p_" gets its underscore turned into '-' so it cannot be
        // mistaken for the prefix given to oversize files; "p q" becomes "p_q.wpt" and then
        // "p-q.wpt".
        if (buffer.toString().startsWith(ATT_PREFIX)) {
            // Only the last character of the prefix is replaced (index 1 for "p_"), which leaves
            // the name's length unchanged.
            buffer.setCharAt(ATT_PREFIX.length() - 1, ATT_REPLACEMENT);
        }

        return buffer.toString();
    }

    /**
     * Adds the specified file to the hash map. The file is converted into a byte array, and the hash map is updated with
     * a hash map with keys 'filename', 'content' and 'type'.
     * 
     * @param map Map used to submit the request.
     * @param filename Name to associate with the file.
     * @param contentFile File containing contents to add to the request.
     * @param type Content type, e.g., 'text/html'
     * @param mapKey Key name that holds the file name value.
     * @throws IOException Return to indicate an error reading the file.
     */
    void addHashMapFile(HashMap<String, ? super HashMap<String, Object>> map, String filename, String contentFile, String type,
        String mapKey) throws IOException {
        addHashMapFile(map, filename, new File(contentFile), type, mapKey);
    }

    /**
     * Adds the specified file to the hash map. The file is converted into a byte array, and the hash map is updated with
     * a hash map with keys 'filename', 'content' and 'type'.
     * 
     * @param map Map used to submit the request.
     * @param filename Name, without path, to associate with the file.
     * @param contentFile File containing contents to add to the request.
     * @param type Content type, e.g., 'text/html'
     * @param mapKey Key name that holds the file name value.
     * @throws IOException Return to indicate an error reading the file.
     */
    void addHashMapFile(HashMap<String, ? super HashMap<String, Object>> map, String filename, File contentFile, String type,
        String mapKey) throws IOException {
        HashMap<String, Object> subMap = new HashMap<String, Object>();

        boolean make_private = false;
        // Files longer than 20,000,000 bytes are still loaded and sent whole; only their name
        // changes, gaining the "p_" prefix.
        if (contentFile.length() > MAX_FILE_SIZE) {
            make_private = true;
        }

        if (make_private) {
            subMap.put("filename", ATT_PREFIX + filename);
        } else {
            subMap.put("filename", filename);
        }

        subMap.put("content", FileUtilities.loadFile(contentFile));
        subMap.put("type", type);
        map.put(mapKey, subMap);
    }

    /**
     * Ensures that the specified file will be able to be written to without experiencing some common flavors of errors,
     * including a bad path and an existing file.
     * 
     * @param fileName Name of file.
     */
    private File configureFile(String fileName) {
        // prepare the temporary file
        File tmpFile = new File(fileName);

        // make sure the entire path is present to contain the file
        if (!tmpFile.exists()) {
            // get file parent node
            File parent = tmpFile.getParentFile();
            // Creates missing parent directories only when the file does not already exist.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
        }

        // purge the file if it exists
        tmpFile.delete();

        return tmpFile;
    }

    /**
     * Update the page waiting for the submission to complete.
     */
    private void finished() {
        // Posted again so the panel switch happens after the sending runnable has fully returned.
        getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {
            public void run() {
                setPageComplete(true);
                // The page is marked complete before this check, so the wizard can move on even
                // after the panels have been disposed.
                if (_body.isDisposed()) {
                    return;
                }

                if (((SupportWizard) getWizard())._success) {
                    _stackLayout.topControl = _successPanel;
                    _body.layout();
                    success_l1.forceFocus();
                } else {
                    _stackLayout.topControl = _failurePanel;
                    _body.layout();
                    failure_l1.forceFocus();
                }
            }
        });
    }

    
    
    /**
     * Adds the specified testcase to the repository and also adds any datasets referenced.
     * 
     * @param tc Testcase to include in the repository.
     * @param repo Repository to add testcase and datasets to.
     * @throws IOException Return if error adding content to the repository.
     */
    private void buildTestcaseRepository(ITestcase tc, WptRepository repo) throws IOException {
        SupportWizard wiz = (SupportWizard) getWizard();

        // add the test case to the repository
        repo.addTestcase(tc);

        // add any datasets referenced
        if (tc instanceof HTTPTestCase) {
            // Datasets are looked up in the wizard's active repository, not in the temporary one
            // being built.
            for (DataSet ds : (Set<DataSet>) (Set) DataSetUsageLocator.findReferencedDatasets(wiz._repository, (HTTPTestCase) tc)) {
                repo.addDataset(ds);
            }
        }

        // add any datasets directly referenced by in the real browser testcases
        else if (tc instanceof BrowserTestcase) {
            Set<DataSource<RealBrowser>> sources = new HashSet<DataSource<RealBrowser>>();
            ((BrowserTestcase) tc).getDatasources(sources);
            for (DataSource source : sources) {
                // Only dataset-backed sources contribute datasets; other data source types in the
                // browser testcase are skipped.
                if (source instanceof DatasetParameterSource) {
                    // The dataset is fetched by the ID its parameter refers to, again from the
                    // active repository.
                    repo.addDataset(wiz._repository.getDataset(((DatasetParameterSource) source).getParamID().getDataset()));
                }
            }
        }

        // save the repository changes
        repo.save();
    }

    /**
     * Adds the specified load test result, its profile, the profile's testcases and any referenced datasets to the repository.
     * 
     * @param result Loadtest result containing the profile to include in the repository.
     * @param repo Repository to add profile and testcases and datasets to.
     * @throws IOException Return if error adding content to the repository.
     */
    private void buildProfileRepository(LoadtestResult result, WptRepository repo) throws IOException {
        SupportWizard wiz = (SupportWizard) getWizard();

        // add the test results to the repository
        repo.addLoadtestResult(result);

        // add the profile to the repository
        LoadProfile profile = result.getParentProfile();
        repo.addProfile(profile);

        // add the contained test cases to the repository
        List<LoadProfileEntry> entries = profile.getEntries();
        Set<HTTPTestCase> testcases = new HashSet<HTTPTestCase>();
        Set<BrowserTestcase> browser_testcases = new HashSet<BrowserTestcase>();
        for (LoadProfileEntry entry : entries) {

            // add the test case if not already in repository
            ITestcase testcase = entry.getITestcase();
            if (testcase instanceof BrowserTestcase) {
                // The sets ensure that a testcase used by several profile entries is added to the
                // repository only once.
                if (browser_testcases.add((BrowserTestcase) testcase)) {
                    // Browser testcases are added through the SteppedTestcase overload.
                    repo.addBrowserTestcase((SteppedTestcase) testcase);
                }
            } else {

                // add the testcase to the repo file if it has not already been added
                if (testcases.add((HTTPTestCase) testcase)) {
                    repo.addTestcase((HTTPTestCase) testcase);
                }
            }
        }

        // add any datasets referenced
        for (DataSet ds : DataSetUsageLocator.findReferencedDatasets(wiz._repository, profile)) {
            // Datasets referenced anywhere in the profile are taken from the active repository.
            repo.addDataset(ds);
        }

        // save the repository changes
        repo.save();
    }
}
