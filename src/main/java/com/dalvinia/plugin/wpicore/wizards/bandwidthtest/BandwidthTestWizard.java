/*
 * Runs an Eclipse wizard that turns one HTTP request into a bandwidth load test, and stores the
 * new testcase and load profile in a writable repository. The user picks a repository and a way to
 * get the request: typed in, recorded, or chosen from existing recordings. That choice reorders
 * the pages through getNextPage. A PageInitializer listener prepares each page as it is entered on
 * a forward move, and reverts pages on a backward move. On finish, createProfile builds the
 * testcase from copies of the chosen transaction, opens the load test editor, and schedules a job
 * that prepares the load engines, after which a balloon tip points at the editor's run button.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.VUProfileStep;
import com.webperfcenter.trainer.model.replay.NoTTG;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.jface.progress.ProgressTasks;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.filter.RemoveHeaderFilter;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInput;
import com.dalvinia.plugin.wpicore.playback.PrepareLoadEnginesJob;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.RepositorySelectionPage;
import com.dalvinia.plugin.wpicore.wizards.ToggleWizardPage;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.events.SourceDisposer;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;
import com.dalvinia.util.NameUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * A wizard to facilitate creating a bandwidth test from a single request, which
 * is entered manually, newly recorded or chosen from existing recordings.
 * It configures a testcase that repeats that request over several connections
 * and a load test using the chosen number of Virtual Users and load engines.
 */
@SuppressWarnings("restriction")
public class BandwidthTestWizard extends Wizard
{
  /**
   * The page is asserted non-null because performFinish uses it to show views and open editors.
   * Each construction adds one to the bandwidth wizard feature count in the usage session log.
   */
  public BandwidthTestWizard(IWorkbenchPage page, IRepositoryElementSelection repo_selection)
  {
    Assert.isNotNull(page);
    _page = page;
    _repo_selection = repo_selection;
    _form_toolkit_factory = new FormToolkitCreator(this);
    // The privilege limit is cast to int and later drives the engine speed estimate given to the
    // server selection page.
    _max_vus = (int)PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers();
    setNeedsProgressMonitor(true);
    UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_BANDWIZ);
  }
  
  /**
   * Helper utility to identify the best repository to use in this wizard.
   * Favors the selected repository if it is write-enabled, otherwise the first
   * write-enabled repository.
   * @return Repository to use by default, or null if none is write-enabled
   */
  private Repository getBestRepository()
  {
    // A selected repository only wins if it is write-enabled; otherwise the list from
    // RepositoryManager is scanned in its own order.
    if(_repo_selection!=null)
    {
      Repository repo = _repo_selection.getRepository();
      if(repo.isWriteEnabled()) return repo;
    }
    for(Repository repo:RepositoryManager.getInstance().getRepositoryList())
    {
      if(repo.isWriteEnabled()) return repo;
    }
    return null;
  }
  
  public static final String TITLE = TextFactory.getText("BandwidthTestWizard.title");
  
  /**
   * Uses the page-specific title when the text key "BandwidthTestWizard.<page name>.title" exists
   * and falls back to TITLE otherwise, while the description key is always looked up by page name.
   */
  private static void configureDefaultText(IWizardPage page)
  {
    String title_name = "BandwidthTestWizard."+page.getName()+".title";
    String title;
    if(TextFactory.isTextExists(title_name))
      title = TextFactory.getText(title_name);
    else
      title = TITLE;
    page.setTitle(title);
    page.setDescription(TextFactory.getText("BandwidthTestWizard."+page.getName()+".description"));
  }
  
  @Override
	public void addPages()
	{
    // Pages are added in the order repoSelect, urlSelectionType, selectServer, nocloud, selectUrl,
    // selectEngines; super.getNextPage in getNextPage relies on this order, so inserting a page
    // here changes navigation.
    _repo_selection_page = new RepositorySelectionPage("repoSelect",_form_toolkit_factory);
    _repo_selection_page.configureText("BandwidthTestWizard.repo_select");
    _repo_selection_page.setNeedWritableRepository(true);
    _repo_selection_page.setPageCompleteWhenFileSelected(true);
    // May be null when no repository is write-enabled, in which case the page starts with nothing
    // selected.
    Repository repo = getBestRepository();
    if(repo!=null)
    {
      _repo_selection_page.setSelectedRepository(repo);
    }
    addPage(_repo_selection_page);
    
    // The three option suffixes map by position to URL_SELECTION_MODE_MANUAL (0),
    // URL_SELECTION_MODE_RECORD (1) and URL_SELECTION_MODE_REVIEW (2).
    _url_selection_page_picker = new ToggleWizardPage("urlSelectionType",null,".manual",".record",".choose");
    _url_selection_page_picker.configureText("BandwidthTestWizard.url_selection_type");
    // Starting with -1 means no option is chosen, so getNextPage returns null for this page until
    // the user picks one.
    _url_selection_page_picker.setSelectedToggleOption(-1);
    _url_selection_page_picker.addSelectionListener(new ButtonUpdateListener(this));
    addPage(_url_selection_page_picker);
    
    // The page receives the engine speed estimate once, when the pages are created.
    _select_server = new SelectServerPage("selectServer",estimateMaximumEngineSpeed());
    configureDefaultText(_select_server);
    addPage(_select_server);
    
    // The same CloudAccountModel instance is shared with the load configuration page and with
    // getNextPage, which skips this page when the model holds accounts.
    _no_cloud_accounts = new NoCloudOptionPage("nocloud",_cloud_accounts,_form_toolkit_factory);
    addPage(_no_cloud_accounts);
    
    _existing_recorded_url_selection_page = new RecordedUrlSelectionPage("selectUrl");
    configureDefaultText(_existing_recorded_url_selection_page);
    addPage(_existing_recorded_url_selection_page);
    
    _load_config_page = new LoadConfigurationSetupPage("selectEngines",_cloud_accounts);
    configureDefaultText(_load_config_page);
    addPage(_load_config_page);
	}

  @Override
  public boolean canFinish()
  {
    // The container is null until the wizard is attached to a dialog, so Finish stays disabled
    // before that.
    IWizardContainer container = getContainer();
    if(container==null) return false;
    return container.getCurrentPage()==_load_config_page && _load_config_page.isPageComplete();
  }
  
  @Override
	public boolean performFinish()
	{
    // A pending or failed background validation blocks finishing and keeps the wizard open.
    if(!checkBackgroundValidationStatus()) return false;
    try
    {
      _page.showView("com.dalvinia.plugin.wpicore.view.engines.EnginesView");
      // This runs before createProfile, which adds the testcase and profile to _repo.
      _repo_selection_page.checkRepositoryRegistered();
      
      // The testcase and profile are added to the repository here, before the editor that opens
      // them by file path and profile name.
      LoadProfile profile = createProfile();
      IEditorPart loadconfig_editor = _page.openEditor(new LoadtestConfigEditorInput(_repo.getFilePath(),profile.getName()),"com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor");
      Display display = _page.getWorkbenchWindow().getWorkbench().getDisplay();
      final LoadtestConfigEditor editor =
                (loadconfig_editor instanceof LoadtestConfigEditor ? ((LoadtestConfigEditor)loadconfig_editor) : null);
      // The listener below receives the job result; the tip is only shown when preparation
      // succeeded and the opened editor really is a LoadtestConfigEditor.
      final Job job = new PrepareLoadEnginesJob(profile);
      job.setUser(true);
      job.addJobChangeListener(new JobChangeAdapter() {
        @Override
        public void done(IJobChangeEvent event)
        {
          // Job listeners can be called off the UI thread, so the SWT tooltip work is posted to
          // the display thread.
          if(event.getResult().isOK() && editor!=null) display.asyncExec(new Runnable(){public void run(){
            showRunWhenReadyNotification(editor);}});
        }
      });
      job.schedule();
      return true;
    }
    catch(PartInitException pie)
    {
      // Returning false keeps the wizard open after reporting the editor failure.
      ErrorDialog.openError(getShell(), null, null, new Status(Status.ERROR,"com.dalvinia.wpicore",pie.getLocalizedMessage(),pie));
      return false;
    }
	}
  
  /**
   * Used to notify the user that the load configuration is ready and they should now
   * start the test run, by showing a balloon tooltip at the editor's run button.
   * @param editor the load test configuration editor holding the run button
   */
  static void showRunWhenReadyNotification(LoadtestConfigEditor editor)
  {
    // Without a run button there is nothing to point at, so no tip is shown.
    ToolItem button = editor.getRunButton();
    if(button==null) return;
    ToolTip tip = new ToolTip(editor.getSite().getShell(),SWT.BALLOON|SWT.ICON_INFORMATION);
    tip.setText(TextFactory.getText("BandwidthWizard.pressStart",new Object[]{button.getText()}));
    Rectangle btnbounds = button.getBounds();
    //button bounds are within parent's coordinates - convert to full screen
    tip.setLocation(tip.getDisplay().map(button.getParent(),null,(btnbounds.x+btnbounds.width)/2,(btnbounds.y+btnbounds.height)/2));
    // With auto-hide off, the balloon stays up until closed; a Selection event on it is passed to
    // SourceDisposer.INSTANCE.
    tip.setAutoHide(false);
    tip.setVisible(true);
    tip.addListener(SWT.Selection,SourceDisposer.INSTANCE);
  }
  
  /**
   * Creates and stores a loadtesting profile for running a sustained 
   * download test.
   * @return the created load profile
   */
  private LoadProfile createProfile()
  {
    // The host is taken from the URL, or from the Host header when the URL has none, and only
    // names the new testcase and profile.
    String host = getHost(_txn.getRequest());
    // The localized base name is passed together with the repository's existing testcase names to
    // NameUtils.getItemName, which yields the testcase name.
    HTTPTestCase testcase = new HTTPTestCase(NameUtils.getItemName(TextFactory.getText("BandwidthTestWizard.testcaseName",new Object[]{host}),NameUtils.getNames(_repo.getTestcaseList())));
    int connections = _load_config_page.getConnectionsPerUser();
    testcase.setNumberConnectionsPerHost(connections);
    // Each page entry is a separate HttpTransaction from createTransaction, so every copy gets its
    // own filter list.
    WebPage page = new WebPage(createTransaction());
    //besides the primary request, the first page gets twice as many
    //additional requests as the remaining connections per user
    for(connections--,connections<<=1;connections-->0;)
    {
      // Trace: with 3 connections per user, connections becomes 2 and then 4, so the loop adds 4
      // copies and the first page holds 5 requests; with 1 connection it adds none.
      page.add(new CompositeWrapper(createTransaction()));
    }
    testcase.add(page);
    //a second page with a single copy of the request
    testcase.add(new WebPage(createTransaction()));
    //in case there is an error, go back to the first request as restart/run-to points
    testcase.setRestartPageIndex(0); testcase.setOverrideRestartPage(true);
    // Both restart and run-to point at the first page, and the override flags make these indexes
    // take effect.
    testcase.setRuntoPageIndex(0); testcase.setOverrideRuntoPage(true);
    testcase.setConfigured(true);
    testcase.setKeepUserStateAfterLoop(true);
    _repo.addTestcase(testcase);
    // The profile name is made from the host the same way the testcase name is, checked against
    // existing profile names.
    LoadProfile profile = new LoadProfile(NameUtils.getItemName(TextFactory.getText("BandwidthTestWizard.loadtestName",new Object[]{host}),NameUtils.getNames(_repo.getProfileList())));
    LoadProfileEntry entry = new LoadProfileEntry(testcase);
    // No think time, no start delay and unlimited speed keep every virtual user requesting back to
    // back.
    entry.setThinkTimeGenerator(new NoTTG());
    entry.setDelayMs(0);

    entry.setSpeed(NetworkSpeedSettingManager.UNLIMITED);
    entry.setStartMode(LoadProfileEntry.StartMode.RANDOM);
    profile.add(entry);
    // The duration is the larger of the five-minute target and the estimated transaction time
    // rounded up to whole minutes, so a long download is never cut short by the target.
    Duration test_duration = (Duration)Utils.max(TARGET_TEST_DURATION,new Duration((long)Math.ceil(Duration.Unit.MINUTES.convert(_load_config_page.getEstimatedTransactionDurationMs(),Duration.Unit.MILLISECONDS)),Duration.Unit.MINUTES));
    int users = _load_config_page.getUsers();
    profile.setVUProfile(new VUProfileStep(users,1,test_duration,test_duration,users,true,true));
    profile.setTestDurationConfiguration(new FixedDurationConfiguration(test_duration));
    profile.setSamplePeriod(TARGET_TEST_SAMPLE_PERIOD);
    profile.setMetricCollectionConfig(MetricCollectionConfiguration.createBandwidthTestCollectionConfiguration());
    // Only one error page is kept, and the recorded error count is raised to at least 100 but
    // never lowered if the profile already allows more.
    profile.setMax_recorded_error_pages(ERROR_PAGE_LIMIT);
    if(profile.getMaxRecordedErrors()<ERROR_DESCRIPTION_LIMIT)
      profile.setMax_recorded_errors(ERROR_DESCRIPTION_LIMIT);
    // Engine assignment comes from the user's choices on the last page.
    profile.setEngineAssignmentConfiguration(_load_config_page.getEngineSelections());
    _repo.addProfile(profile);
    return profile;
  }
  
  private static final Duration TARGET_TEST_DURATION = new Duration(5,Duration.Unit.MINUTES);
  private static final Duration TARGET_TEST_SAMPLE_PERIOD = new Duration(10,Duration.Unit.SECONDS);
  private static final int ERROR_DESCRIPTION_LIMIT = 100;
  private static final int ERROR_PAGE_LIMIT = 1;
  
  /**
   * Set from the repository page when moving forward off it; createProfile, getRecordings and the
   * URL picker setup all read it.
   */
  Repository _repo;
  private final IRepositoryElementSelection _repo_selection;
  RepositorySelectionPage _repo_selection_page;
  ToggleWizardPage _url_selection_page_picker;
  SelectServerPage _select_server;
  NoCloudOptionPage _no_cloud_accounts;
  RecordedUrlSelectionPage _existing_recorded_url_selection_page;
  LoadConfigurationSetupPage _load_config_page;
  /**
   * The request that every generated transaction copies; createProfile reads it through getHost
   * and createTransaction, so it must be set through setTransaction before finishing.
   */
  HttpTransaction _txn;
  /**
   * Passed as the host filter to the recorded URL page when that page is entered.
   */
  String _host_selection;
  private ServerTestConnectivity _connectivity;
  private final FormToolkitCreator _form_toolkit_factory;

  /**
   * The copy shares the request, response and metrics objects of _txn rather than cloning them.
   */
  private HttpTransaction createTransaction()
  {
    HttpTransaction txn = new HttpTransaction();
    txn.setRequest(_txn.getRequest());
    txn.setResponse(_txn.getResponse());
    txn.setMetrics(_txn.getMetrics());
    txn.setSecure(_txn.isSecure());
    // The Accept-Encoding removal filter is attached only when the user asked for it and the
    // request actually carries that header (a found index is 0 or more).
    if(_existing_recorded_url_selection_page.willRemoveAcceptEncoding()&&_txn.getRequest().getHeaders().findHeaderByID(HeaderID.ACCEPT_ENCODING)>=0)
    {
      txn.getFilters().addFilter(new RemoveHeaderFilter(HeaderID.ACCEPT_ENCODING,50));
    }
    return txn;
  }
  
  @Override
  public void setContainer(IWizardContainer wizardContainer)
  {
    // The page-changing validator is attached only for the two known dialog types; other
    // containers get a debug log line and no validation on page moves.
    super.setContainer(wizardContainer);
    if(wizardContainer instanceof WizardDialog)
    {
      ((WizardDialog)wizardContainer).addPageChangingListener(new LazySelectionValidator());
    }
    else if(wizardContainer instanceof WpiWizardDialog2)
    {
      ((WpiWizardDialog2)wizardContainer).addPageChangingListener(new LazySelectionValidator());
    }
    else if(wizardContainer!=null) 
      Debug.log.out("BandwidthTestWizard.setContainer - unable to initialize selection validator for container type: "+wizardContainer.getClass());
    
    // The PageInitializer starts from the container's current page at this moment; if that is
    // null, the first change only records its destination.
    if(!(wizardContainer instanceof IPageChangeProvider)) return;
    IPageChangeProvider pagechangeprovider = (IPageChangeProvider)wizardContainer;
    pagechangeprovider.addPageChangedListener(new PageInitializer(wizardContainer.getCurrentPage()));
	}
  
  /**
   * Remembers the page being left, because the PageChangedEvent only carries the newly selected
   * page.
   */
  class PageInitializer implements IPageChangedListener
  {
    private IWizardPage _current_page;
    
    public PageInitializer(IWizardPage curpage)
    {
      _current_page = curpage;
    }
    
    @Override
    public void pageChanged(PageChangedEvent event)
    {
      // Moving in either direction off the recorded URL page stops any recording in progress.
      IWizardPage destination = (IWizardPage)event.getSelectedPage();
      if(_current_page!=null)
      {
        if(_current_page==_existing_recorded_url_selection_page)
          _existing_recorded_url_selection_page.stopRecording();
        // A move counts as forward only when the old page's next page is the destination; anything
        // else is treated as going back, which calls revert on a completable destination.
        boolean forward = _current_page.getNextPage()==destination;
        if(forward)
        {
          if(_current_page instanceof CompletablePage) ((CompletablePage)_current_page).complete();
          // Leaving the repository page forward is where _repo is captured, so later pages see the
          // user's final repository choice.
          if(_current_page==_repo_selection_page) _repo = _repo_selection_page.getRepository();
          if(destination==_url_selection_page_picker)
          {
            // The review option is disabled when the chosen repository has no testcases to choose
            // from.
            _url_selection_page_picker.setToggleOptionEnabled(URL_SELECTION_MODE_REVIEW, !_repo.getTestcaseList().isEmpty());
          }
          if(destination==_select_server)
          {
            _select_server.analyzeTestcases(getRecordings(),_txn);
          }
          else if(destination==_no_cloud_accounts)
          {
            _no_cloud_accounts.setElectedConnectivity(getConnectivity());
          }
          else if(destination==_existing_recorded_url_selection_page)
          {
            _existing_recorded_url_selection_page.setHostFilter(_host_selection);
            switch(_url_selection_page_picker.getSelectedToggleOption())
            {
              case URL_SELECTION_MODE_MANUAL: _existing_recorded_url_selection_page.switchToManualUrlEntryMode(); break;
              case URL_SELECTION_MODE_RECORD: 
              // Recording is started with asyncExec so the page change finishes before the
              // recorder runs.
              getShell().getDisplay().asyncExec(new Runnable(){public void run(){_existing_recorded_url_selection_page.recordNewTestcase();}});
              break;
              case URL_SELECTION_MODE_REVIEW: _existing_recorded_url_selection_page.setRecordings(getRecordings(),true); break;
            }
          }
          else if(destination==_load_config_page)
          {
            _load_config_page.setConnectivity(getConnectivity());
            _load_config_page.setTransaction(_txn,_select_server.getEstimatedRecordingBandwidthToServer(),_select_server.getTargetBandwidth());
          }
        }
        else if(destination instanceof CompletablePage) ((CompletablePage)destination).revert();
      }
      _current_page = destination;
    }
  }
  
  /**
   * Checks only forward moves; going back never waits for validation.
   */
  class LazySelectionValidator implements IPageChangingListener
  {
    @Override
    public void handlePageChanging(PageChangingEvent event)
    {
      IWizardPage curpage = (IWizardPage)event.getCurrentPage();
      if(curpage==null) return;
      // Any move whose target is not the current page's next page is let through unchecked.
      if(curpage.getNextPage()!=event.getTargetPage()) return;
      if(!checkBackgroundValidationStatus()) 
      {
        event.doit = false; 
      }
    }
  }
  
  /**
   * Manual and record go picker, selectUrl, selectServer, (nocloud), selectEngines; review goes
   * picker, selectServer, (nocloud), selectUrl, selectEngines.
   */
  @Override
  public IWizardPage getNextPage(IWizardPage page)
  {
    if(page==_url_selection_page_picker)
    {
      switch(_url_selection_page_picker.getSelectedToggleOption())
      {
        case URL_SELECTION_MODE_MANUAL:
        case URL_SELECTION_MODE_RECORD: return _existing_recorded_url_selection_page;
        case URL_SELECTION_MODE_REVIEW: return _select_server; 
        // With no option chosen (-1) there is no next page.
        default:                        return null;
      }
    }
    // When the URL page was reached straight from the picker, it is followed by the server page
    // instead of its place in the added order.
    if((page==_existing_recorded_url_selection_page)&&(_existing_recorded_url_selection_page.getPreviousPage()==_url_selection_page_picker))
      return _select_server; //can't go here unless it was a record/manual
    IWizardPage next = super.getNextPage(page);
    // The no-cloud page is skipped whenever the shared account model already holds accounts.
    if(next==_no_cloud_accounts&&!_cloud_accounts.isEmpty())
    {
      next = super.getNextPage(next);
    }
    // In manual and record modes the URL page was already shown before the server page, so it is
    // skipped in the default order.
    if(next==_existing_recorded_url_selection_page&&_url_selection_page_picker.getSelectedToggleOption()!=URL_SELECTION_MODE_REVIEW)
    {
      next = super.getNextPage(next);
    }
    return next;
  }

  
  void setTransaction(HttpTransaction txn)
  {
    _txn = txn;
  }
  
  void setConnectivity(ServerTestConnectivity stc)
  {
    _connectivity = stc;
  }
  
  void setSelectedHost(String server)
  {
    _host_selection = server;
  }
  
  ServerTestConnectivity getConnectivity()
  {
    return _connectivity;
  }
  
  IWorkbenchPage getWorkbenchPage()
  {
    return _page;
  }
  
  /**
   * The result is chosen in this order: a list set through setRecordings, an empty set when no
   * repository is chosen, testcases from the initial selection when it belongs to the chosen
   * repository, and otherwise every testcase in the repository.
   */
  Collection<HTTPTestCase> getRecordings()
  {
    if(_recordings!=null)
      return _recordings;
    if(_repo==null) return Collections.emptySet();
    // A selection in some other repository is ignored and the full testcase list of _repo is used.
    if(_repo_selection!=null&&_repo_selection.getRepository()==_repo)
    {
      if(_repo_selection instanceof ISingleTestcaseElementSelection)
      {
        HTTPTestCase testcase = ((ISingleTestcaseElementSelection)_repo_selection).getRootTestcase();
        if(testcase!=null) 
          return Collections.singleton(testcase);
      }
      else if(_repo_selection instanceof iLoadtestSelection)
      {
        LoadProfile profile = ((iLoadtestSelection)_repo_selection).getLoadProfile();
        if(profile!=null)
        {
          Set<HTTPTestCase> testcases = new HashSet<HTTPTestCase>(profile.getNumberEntries()+3);
          for(LoadProfileEntry entry:profile.getEntries())
          {
            // Entries holding browser testcases are left out; every other entry's testcase is cast
            // to HTTPTestCase.
            if (!(entry.getITestcase() instanceof BrowserTestcase))
              testcases.add((HTTPTestCase)entry.getITestcase());
          }
          // A load test with only browser testcases falls through to the whole repository list.
          if(!testcases.isEmpty()) return testcases;
        }
      }
    }
    return _repo.getTestcaseList();
  }

  void setRecordings(Collection<HTTPTestCase> recordings)
  {
    _recordings = recordings;
  }
  
  Repository getRepository()
  {
    return _repo;
  }
  
  /**
   * With no validation task there is nothing to wait for and the check passes.
   */
  boolean checkBackgroundValidationStatus()
  {
    if(_selection_validation_task==null) return true;
    DetailedError error;
    try
    {
      // Blocks with a progress bar in the wizard container until the validation Future completes.
      error = ProgressTasks.waitWithProgressBar(getContainer(),_selection_validation_task,TextFactory.getText("BandwidthTestWizard.validatingTask"),true);
    }
    catch (InterruptedException ie) 
    { 
      // An interrupted wait is treated as a failure, which blocks the page move or finish.
      return false; 
    }
    catch (Exception ex)
    {
      Debug.log.out("BandwidthTestWizard - unexpected exception retrieving last validation status");
      // Any other exception is logged and treated as a pass.
      return true;
    }
    // A non-null DetailedError is shown in a non-blocking dialog and the check fails.
    if(error==null) return true;
    DetailedErrorDialog dialog = new DetailedErrorDialog(getShell(),error);
    dialog.setTextHeightHint(-1);
    dialog.setBlockOnOpen(false);
    dialog.open();
    return false;
  }

  public int getMaximumPotentialVus()
  {
    return _max_vus;
  }

  /**
   * Estimates the combined engine bandwidth as 70% of fast-ethernet download speed per potential
   * VU, capped at 25 times gigabit-ethernet speed.
   */
  private NetworkSpeedSetting estimateMaximumEngineSpeed()
  {
    String name = TextFactory.getText("BandwidthWizard.maxenginebandwidth");
    // Example: with a limit of 10 VUs the estimate is 7 times the fast-ethernet download speed,
    // unless that exceeds the cap.
    double enginespeed = (ESTIMATED_CLOUD_ENGINE_SPEED_bpS*getMaximumPotentialVus());
    return new NetworkSpeedSetting(name,Math.min(enginespeed,MORE_SPEED_THAN_PRACTICAL_bpS));
  }

  private final CloudAccountModel _cloud_accounts = new CloudAccountModel();
  private Collection<HTTPTestCase> _recordings;
  private Future<DetailedError> _selection_validation_task;
  private final int _max_vus;
  private final IWorkbenchPage _page;
  /**
   * These values must match the option order passed to the ToggleWizardPage in addPages.
   */
  private static final int URL_SELECTION_MODE_MANUAL = 0;
  private static final int URL_SELECTION_MODE_RECORD = URL_SELECTION_MODE_MANUAL+1;
  private static final int URL_SELECTION_MODE_REVIEW = URL_SELECTION_MODE_RECORD+1;
  
  /**
   * Per-VU estimate used by estimateMaximumEngineSpeed.
   */
  static final double ESTIMATED_CLOUD_ENGINE_SPEED_bpS = (NetworkSpeedSettingManager.FAST_ETHERNET_SPEED.getDownloadSpeedBitsPerSec()*0.7);
  static final double MORE_SPEED_THAN_PRACTICAL_bpS = (NetworkSpeedSettingManager.GIGABIT_ETHERNET_SPEED.getDownloadSpeedBitsPerSec()*25);


  /**
   * Returns the host for the load/cloud engine to connect to. Will pull it from
   * the host header, if no host was set in the URL itself.
   */ 
  static String getHost(HttpRequest request)
  {
    // A host set in the URL takes precedence over the Host header.
    HttpUrl url = request.getRequestLine().getUrl();
    String host = url.getHost();
    if(host == null) host = HostHeaderParser.getHost(request.getHeaders().getHeaderValueByID(HeaderID.HOST));
    return host;
  }
}
