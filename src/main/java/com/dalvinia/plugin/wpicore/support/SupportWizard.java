package com.dalvinia.plugin.wpicore.support;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.jface.WpiWizard;
import com.dalvinia.jface.WpiWizardDialog;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.SupportForm;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Wizard for filing a support request. Holds the request state shared by its
 * pages and restores previously entered values from the dialog settings.
 */


public class SupportWizard extends WpiWizard
{
  private FormToolkit _form_toolkit = null;

  public SupportRequestForm _form;
  public SupportFinishedPage _finishedPage;
  public SupportSendingPage _sendingPage;
  public NewRequestPage _newPage;
  public AttachPage _attachPage;
  private boolean _finished = false;
  
  // Context data
  public String _email;
  public String _title;
  public String _desc;
  public String _miscInfo = "";
  private String _requestNumber = null;
  public String _comment = null;
  public boolean _success = true;
  public boolean _msinfo = false;

  
  public static final String SETTINGS_GROUP = "wizard.SupportWizard";
  private static final String HELP_CONTEXT = "com.dalvinia.analyzer.help.support_request_help";

  public static final String EMAIL_NAME = "support_email";
  public static final String REQNUM_NAME = "support_reqnum";
  public static final String COMMENT_NAME = "support_comment";
  public static final String TITLE_NAME = "support_title";
  public static final String DESCRIP_NAME = "support_desc";

  public ITestcase _testcase; // Trainer
    public BrowserTestcase _rb_testcase; // Real Browser
    public LoadtestResult _results;
    public Repository _repository;
  public File _file;
  public boolean _includeLogs = true;
  
  private SupportForm _support_form;

  /**
   * Restores the values entered last time, so a wizard that was cancelled reopens with the same
   * text. After this constructor, email, description, title, request number and comment are never
   * null.
   */
  private SupportWizard()
  {
    super();
    setDefaultPageImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo32.png"));
    
    // Reload the previously entered values from the settings.
    IDialogSettings settings = getSettings();
    
    // First, get the email address of the person filing the case. The easiest way to do
    // this is to grab it from the system properties credentials, since those should definitely
    // be current. But if they're missing, we can take the cached value.
    if (SystemProperties.getInstance().getPortalCredentials() != null)
      _email = SystemProperties.getInstance().getPortalCredentials().getUsername();
    // A username from the portal credentials takes priority. An empty username falls back to the
    // cached setting, the same as a missing one.
    if (_email == null || _email.length() == 0)
      _email = settings.get(EMAIL_NAME);
    // A key that was never stored reads back as null. Each field is set to "" so the pages never
    // receive null.
    if (_email == null)
      _email = "";
    
    _desc = settings.get(DESCRIP_NAME);
    if (_desc == null)
      _desc = "";
    
    _title = settings.get(TITLE_NAME);
    if (_title == null)
      _title = "";
    
    _requestNumber = settings.get(REQNUM_NAME);
    if (_requestNumber == null)
      _requestNumber = "";

    _comment = settings.get(COMMENT_NAME);
    if (_comment == null)
      _comment = "";
      
    
  }

  /**
   * Creates a wizard pre-filled with the given summary, description and test case.
   * 
   * @param summary
   * @param description
   * @param testcase
   */
  private SupportWizard(String summary, String description, ITestcase testcase)
  {
    // this() runs first, so these arguments replace the restored title and description. A null
    // argument stays null here and is not turned into "".
    this();
    _title = summary;
    _desc = description;
    _testcase = testcase;
  }
  
  /**
   * Add the pages to the wizard, starting with the request form.
   */
  public void addPages()
  {
    _form = new SupportRequestForm();
    addPage(_form);
    
    _newPage = new NewRequestPage();
    addPage(_newPage);
    
    _attachPage = new AttachPage();
    addPage(_attachPage);
    
    _sendingPage = new SupportSendingPage();
    addPage(_sendingPage);
    
    _finishedPage = new SupportFinishedPage();
    addPage(_finishedPage);
    setWindowTitle(TextFactory.getText("SupportWizard.window.title"));
  }

  /**
   * Finishing is possible only once the user has arrived at the finished page.
   */
  public boolean canFinish()
  {
    // Finish is enabled only while the finished page is showing, so performFinish cannot run from
    // an earlier page.
    if (_finishedPage.isCurrentPage())
      return true;
    else
      return false;
  }
  
  /**
   * Remember that !canFinish prevents the finish button from working, so we just return true here to show that we performed an action.
   */
  public boolean performFinish()
  {
      _finished = true;
      return true;
  }

  public FormToolkit getFormToolkit()
  {
    // The toolkit is created lazily from the wizard's shell. It must not be requested until the
    // wizard is inside a dialog.
    if (_form_toolkit == null) {
        _form_toolkit = new FormToolkit(getShell().getDisplay());
        _form_toolkit.setBackground(getShell().getBackground());
    }
    return _form_toolkit;
  }
  
  public void dispose()
  {
    super.dispose();
    // The toolkit may never have been created, so dispose it only if it exists.
    if (_form_toolkit != null)
      _form_toolkit.dispose();
  }
  
  /**
   * @return whether the wizard was finished
   */
  public boolean isFinished()
  {
    return _finished;
  }
  
  /**
   * @return The dialog settings of this wizard
   */
  public IDialogSettings getSettings()
  {
    return WpiCore.getDefault().getSettings(SETTINGS_GROUP);
  }
  
  /**
   * Get the help context.
   */
  public String getHelpContext()
  {
    return HELP_CONTEXT;
  }
  
  /** Get the current request ticket id */
  public String getRequestNumber()
  {
    return _requestNumber;
  }

  /**
   * @return support plan
   */
  public SupportForm getSupportForm() {
    return _support_form;
  }

  /**
   * @param form the support form to send along with the request
   */
  public void setSupportForm(SupportForm form) {
    _support_form = form;
  }

  /**
   * Determines the support form of the logged on user.
   *
   * @return the support form of the active support status
   */
  public static SupportForm getDefaultForm() {
    return PrivilegeManager.getInstance().getActiveSupportStatus().getSupportType();
  }
  
  public static boolean acceptingSupportRequests() {
    String result = Transactor.get(SystemProperties.getInstance().getPermlink("support"));
    // No response counts as not accepting. Only the exact text "true", with surrounding whitespace
    // trimmed, opens the wizard.
    if(result == null) return false;
    return result.trim().equals("true");
  }
  
  /**
   * Opens the wizard, falling back to the support site in a browser if that fails.
   * 
   * @param s
   */
  private void launch(Shell s) {
    boolean accepting = true;
    try {
      // Any Throwable, including Errors, triggers the fallback to the browser page.
      launch(s, accepting); // Accept support requests
    } catch(Throwable e1) {
      Debug.log.out("Error while trying to make a support request.", e1);
      try {
        // If the fallback also fails, the error is only logged, so callers of launchWizard never
        // see an exception.
        launch(s, !accepting); // Don't accept support requests.
      } catch (Throwable e2) {
        Debug.log.out("Error while attempting alternate strategy to make a support request.", e2);
      }
    }
  }

  /**
   * 
   * @param s
   * @param accepting_support_requests
   * @throws PartInitException
   * @throws MalformedURLException
   */
  private void launch(Shell s, boolean accepting_support_requests) throws PartInitException, MalformedURLException {
    if (accepting_support_requests) {
      new WpiWizardDialog(s, this).open();
    } else {
      // Throws MalformedURLException if the permlink is not a well-formed URL.
      URL url = new URL(SystemProperties.getInstance().getPermlink("start-support-request"));
      PlatformUI.getWorkbench().getBrowserSupport().createBrowser(null).openURL(url);
    }
  }

  /**
   * Launches a new trainer support wizard.
   * 
   * @param s
   */
  public static void launchWizard(Shell s)
  {
    new SupportWizard().launch(s);
  }
  
  /**
   * Launches a support wizard from the trainer.
   *
   * @param s
   * @param summary
   * @param description
   * @param testcase
   */
  public static void launchWizard(Shell s, String summary, String description, ITestcase testcase)
  {
      new SupportWizard(summary, description, testcase).launch(s);
  }
  
    /**
   * These are all the valid request types that can be made to the portal.
   */
  public static final Set<String> VALID_SUPPORT_FORMS; 

  static {
    Set<String> forms = new HashSet<String>(10);
    for( SupportForm form : SupportForm.values())
      forms.add(form.name());
    // "WPA" and "WPL" are accepted in addition to the enum names. The set dedups them if the enum
    // already contains them, and it cannot be modified afterwards.
    forms.add("WPA"); forms.add("WPL");
    VALID_SUPPORT_FORMS = Collections.unmodifiableSet(forms);
  }
  
}
