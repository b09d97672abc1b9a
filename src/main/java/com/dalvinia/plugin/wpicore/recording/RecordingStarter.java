package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.BrowserLaunchIntercept;
import com.webperfcenter.browser.Chrome;
import com.webperfcenter.net.ssl.ServerCertificateManager;
import com.webperfcenter.net.ssl.SystemCertificateStore;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.RealBrowserRecordCommand;
import com.webperfcenter.trainer.recorder.RecordCommand;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.resources.BrowserTestcaseResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.util.NameManager;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Launches recording. 
 *
 */
public class RecordingStarter {		
	/**
	 * Entry point. 
	 * @param show_options_dialog true to show the dialog, false to provide defaults. 
	 * @param repo may be null. 
	 */
	public void startRecording(boolean show_options_dialog, Repository repo) {
		// Ensure we have a repository.
		if (repo != null && repo.isClosed()) repo = null;
		// A closed repository counts as none. The fallback order is the given repository, then the
		// first open one, then the default repository opened by name.
		if (repo == null) {
			List<Repository> repositories = RepositoryManager.getInstance().getRepositoryList();
			if (repositories.size() > 0) repo = repositories.get(0);
		}
		if (repo == null) {
			repo = RepositoryManager.getInstance().openRepository(RepositoryManager
					.getInstance().getDefaultRepositoryName());
		}
		
		//
		// Configure the StartRecordingDialogResult object,
		// starting with the default network speed setting.
		//
		StartRecordingDialogResult result = new StartRecordingDialogResult();
		// These defaults are only used when the dialog is skipped, because line 88 replaces the
		// whole result object.
		result.network_speed_setting = NetworkSpeedSettingManager.getInstance().getRecordDefaultSetting();
		result.repository = repo;
		// If no repository could be found, the dialog is shown even when show_options_dialog is
		// false.
		if (show_options_dialog == false && repo != null) {
			// Generate a name and use the default browser.
			List<HTTPTestCase> testcases = repo.getTestcaseList();
			List<String> related = new ArrayList<String>();
			for(HTTPTestCase testcase : testcases) related.add(testcase.getName()); 
			// All existing test case names are passed so that the synthesized name can be kept
			// distinct from them.
			result.testcase_name = NameManager.synthesizeName(TextFactory.getText("New_Recording"), related);
			result.browser = BrowserConfigurationManager.getInstance().getDefaultBrowser();
		} else {
			// Display the dialog and get the results. 
			IStartRecordingDialog start_rec_dialog = new StartRecordingDialog(_window.getShell(), repo);
			// open() is called through Window, so every IStartRecordingDialog used here must also
			// be a Window.
			int dialog_result = ((Window) start_rec_dialog).open();
			// Cancelling ends here, before any browser setup or recording starts.
			if (dialog_result == Window.CANCEL) return;
			result = start_rec_dialog.getResult();
		}
		
		// On the no-dialog path real_browsers keeps its default of false, so that path always
		// records with virtual users.
		if (result.real_browsers)
			launchRealBrowserRecording(result);
		else
			launchVirtualUserRecording(result);
	}
	
	/**
	 * Records a web session using real browsers.
	 * @param result start recording dialog result 
	 */
	private void launchRealBrowserRecording(StartRecordingDialogResult result) {
		// Set up the browser extension if it has not been set up yet,
		// or if it should be set up every time.
		try {
			// The extension is set up once per session unless the system property asks for it
			// every time.
			if(!Chrome.SETUP_COMPLETE || SystemProperties.getInstance().isSetupChromeRecordingExtensionEverytime()){
				Chrome.setupBrowserExtensions(FileLocator.getBundleFile(WpiCore.getDefault().getBundle()).toString());
			}
		}
		catch(Exception ex){
			// Clearing the flag makes the next attempt retry setup; this attempt stops without
			// recording.
			Chrome.SETUP_COMPLETE = false;
			com.webperfcenter.util.Debug.log.out("RealBrowserRecordingStart.startRecording()",ex);
			return;
		}
		
        RealBrowserRecorder recorder = RealBrowserRecorder.getInstance();
		// Display a progress bar
        RecordingProgressDialog progress_dialog = new RecordingProgressDialog(recorder, result.browser);
		// The progress dialog is opened before the command runs so it is already tracking the
		// recorder.
		progress_dialog.open();
		
		// Execute the real browser recording commands
		RealBrowserRecordCommand command = new RealBrowserRecordCommand(result.testcase_name, result.repository,
				result.browser, getRealBrowserLaunchURL());
		try {
			command.execute();
		} catch (Exception e) {
			com.webperfcenter.util.Debug.log.out("RecordingStarter.launchRealBrowserRecording()",e);
			// If the command fails, recording is stopped and no editor is opened.
			StopAction.stopRecording();
			return;
		}
        
        // Open the recorded testcase in the editor  
        try {
            // Failing to open the editor is only logged; the recording itself is unaffected.
            new BrowserTestcaseResource(result.repository, recorder.getTestcase())
            .open(NavigatorResource.OpenWith.BROWSER_TESTCASE_EDITOR);            
        } catch (Exception e) {
            Debug.log.out("StartReplayBaseAction.run() - unable to open editor", e);
        }		
	}
	
	
	
	/**
	 * Records a web session using the Recorder mechanism.
	 * @param result start recording dialog result 
	 */
	private void launchVirtualUserRecording( StartRecordingDialogResult result) {
		// Display certificate installation dialog.  
		initializeBrowserCertificates(result.browser);

		// Launch the recording.
		RecordCommand command = new RecordCommand(
				result.testcase_name, result.repository, result.network_speed_setting);
		// The command runs first; the editor below shows recorder.getCurrentTestcase(), which is
		// read after it.
		command.execute();
				
		Recorder recorder = Recorder.getInstance();
		
		// Open the recorded testcase in the editor.  
		try {
			EditorManager.getInstance().openTestcaseEditor(
					_window, result.repository, recorder.getCurrentTestcase());
		} catch (PartInitException e) {
			Debug.log.out("StartReplayBaseAction.run() - unable to open editor", e);
		}
		
		recorder.setBrowser(result.browser);
		
		// One UUID is shared by the plain and secure diagnostic URLs, so both intercepts belong to
		// the same launch.
		String uuid = UUID.randomUUID().toString();
		String test_url = SystemProperties.getInstance().getDiagnosticPageURL() + "?c=" + uuid;
		HttpResponse response = HttpResponseFactory.createRedirect(
				BrowserLaunchIntercept.BROWSER_SPLASH_INTERCEPT.getUrl(), 
				BrowserLaunchIntercept.getVersionForInterceptResponses());
		UrlIntercept initial_intercept = new UrlIntercept(test_url, response, Integer.MAX_VALUE);

		//creating a url intercept for secure urls
		String test_url_secure = SystemProperties.getInstance().getDiagnosticPageSecureURL() + "?c=" + uuid;
		HttpResponse response_secure = HttpResponseFactory.createRedirect(
				BrowserLaunchIntercept.BROWSER_SECURE_SPLASH_INTERCEPT.getUrl(), 
				BrowserLaunchIntercept.getVersionForInterceptResponses());
		UrlIntercept initial_intercept_secure = new UrlIntercept(test_url_secure, response_secure, Integer.MAX_VALUE);
		
		// Both intercepts are registered before the browser is launched at line 188. Only the
		// plain test_url is opened directly.
		recorder.registerIntercept(initial_intercept_secure);
		recorder.registerIntercept(initial_intercept);

		// The usage count is reset before the progress dialog watches it, so counts from an
		// earlier recording do not carry over.
		BrowserLaunchIntercept.BROWSER_RENDER_TEST_INTERCEPT.resetUsageCount();
		new RecordingProgressDialog(recorder, result.browser, initial_intercept, 
				BrowserLaunchIntercept.BROWSER_RENDER_TEST_INTERCEPT).open();

		BrowserLaunchSynchronizer.configureAndLaunchBrowser(result.browser, test_url, recorder);
	}
	
	/**
	 * @return the start up page for the real browser recording.	 
	 */	
	public static String getRealBrowserLaunchURL(){
		String file_url_prefix = "file://";
		File file = SystemProperties.getInstance().getRealBrowserStartPage();
		return file_url_prefix + file;
	}
	
	/**
	 * Check if the recording certificate has been loaded into
	 * the browser's root store. If it is not found, the dialog to
	 * ask for permission to install it is displayed. 
	 * @param browser
	 */
	private void initializeBrowserCertificates(Browser browser) {
		try {
			SystemCertificateStore root_certificate_store =	browser.getRootCertificateStore();
			// A browser without a root store gets no certificate check.
			if (root_certificate_store == null) return;

			X509Certificate root_certificate = ServerCertificateManager.getInstance().getCACertificate();
			if (root_certificate_store.containsCertificate(root_certificate)) return;

			InstallCertificateDialog dialog = new InstallCertificateDialog(
					_window.getShell(), root_certificate_store, root_certificate);
			// Blocks until the user answers, so the recording command only starts after the
			// certificate decision.
			dialog.setBlockOnOpen(true);
			dialog.open();
		} catch (Exception ex) {
			// Any failure is only logged, and recording goes ahead without the certificate.
			Debug.log.out("StartRecordingAction - unable to access browser certificate store:", ex);
		}
	}
	
	/**
	 * @param selection object from Eclipse. 
	 * @return The target repository for the new recording. This may be determined 
	 * from the selection or it may be inferred because there is only one repository open. 
	 */
	public static Repository getTargetRepository(ISelection selection) {
		Repository repo = null;
		// Precedence: the repository of an element selection, overridden by the first selected
		// repository of a navigator selection. Otherwise the only open repository is used. The
		// result is null when none or several are open.
		selection = PeltaNorSelections.resolveSingular(selection);
		if (selection instanceof IRepositoryElementSelection) {
			repo = ((IRepositoryElementSelection) selection).getRepository();
		}
		if (selection instanceof NavigatorSelection) {
			if (((NavigatorSelection) selection).getSelectedRepositories().size() > 0) 
				repo = (Repository) ((NavigatorSelection) selection).getSelectedRepositories().iterator().next();
		}
		if (repo == null) {
			List<Repository> repos = RepositoryManager.getInstance().getRepositoryList();
			if (repos.size() == 1) repo = repos.get(0);
		}
		return repo;
	}

	/**
	 * Captured at construction. getActiveWorkbenchWindow() returns null off the UI thread, so
	 * construct this on the UI thread.
	 */
	protected IWorkbenchWindow _window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
}
