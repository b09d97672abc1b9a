/*
 * Configures HTTP server and proxy credentials for a test case. The constructor runs an
 * AuthenticationScanner over the test case before any page exists, so its server and proxy
 * analyses can drive the page setup, suggestions and finish steps. The first page offers five ways
 * to supply credentials, and findNextPage routes to a matching entry page, then to an optional
 * proxy page. Page-changing and page-changed listeners, which setContainer registers, carry the
 * identity and dataset chosen on the page being left into the entry page being entered. flatten
 * queues a reorganize-and-apply step, then the superclass steps, then a step that sets speculative
 * authentication.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2.http;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.TestCaseEnumerator;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.AuthenticationApplicator;
import com.dalvinia.net.http.auth.AuthenticationOrganizer;
import com.dalvinia.net.http.auth.AuthenticationScanner;
import com.dalvinia.net.http.auth.AuthenticationUsageAnalysis;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;
import com.dalvinia.plugin.wpicore.wizards.authentication2.AbstractAuthenticationWizard;
import com.dalvinia.plugin.wpicore.wizards.authentication2.CreateDatasetPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.CredentialOption;
import com.dalvinia.plugin.wpicore.wizards.authentication2.CredentialSharingPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.DatasetCredentialOption;
import com.dalvinia.plugin.wpicore.wizards.authentication2.FixedIdentityEntryPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.IdentityEntryPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.IdentityPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.TestcaseCredentialOption;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.repository.Repository;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * This wizard is used to configure authentication and proxy credentials.
 * <p>
 * The actual work happens in {@link AbstractAuthenticationWizard}
 */
public class ConnectionNegotiationWizard extends AbstractAuthenticationWizard {

    /** Wizard name */
    public static final String WIZARD_NAME = TextFactory
        .getText("AuthenticationWizard.type.http"); //$NON-NLS-1$

    /** The model */
    final AuthenticationScanner _auth_scanner;
    final Repository _repo;
    @Deprecated
    private final ProRequirementSynchronizer2 _requires_pro;

    /**
     * These ids follow the order in which addPages passes the five options to
     * CredentialSharingPage: create dataset, reuse dataset, reuse from another testcase, same
     * identity, no identity. findNextPage and isComplete compare getSelectedOptionId against them.
     */
    private static final int OPTION_CREATE_DATASET = 0;
    private static final int OPTION_REUSE_DATASET = 1;
    private static final int OPTION_REUSE_TESTCASE = 2;
    private static final int OPTION_MANUAL_IDENTITY = 3;
    private static final int OPTION_NO_IDENTITY = 4;
    
    /**
     * First page shown; its selected option decides which entry page findNextPage returns.
     */
    CredentialSharingPage _use_diff_option;
    /**
     * The "Create a dataset for this authentication" page.
     */
    CreateDatasetPage _create_dataset;
    /**
     * Where the user enters a dataset identity (username and password).
     */
    IdentityEntryPage _dataset_id_entry;
    /** Where the user enters a constant identity (username, password, domain, etc) */
    FixedIdentityEntryPage _constant_id_entry;
    /** Where the user enters a testcase id (user, password). */
    IdentityEntryPage _reuse_testcase_id_entry;
    /**
     * Where the user enters proxy credentials (null if no proxy authentication is used)
     * <p>
     * Created in {@link #addPages()}
     */
    ProxyIdentityPage _proxy_page;

    /**
     * Kept as fields because the page-changing listener compares the selected option against
     * _reuse_dataset_option by identity to pick up a dataset suggestion.
     */
    DatasetCredentialOption _reuse_dataset_option;
    CredentialOption _constant_id_option;

    /**
     * Passed to the sharing page and to the proxy page so they can render their forms.
     */
    private FormToolkitCreator _toolkit_factory;

    /**
     * Create the wizard
     * @param toolkitFactory The intermediary between <b>this wizard</b> and the UI. This wizard uses the factory
     *            methods to obtain a {@link FormToolkit} for rendering user pages.
     * @param repo repository used to obtain/save datasets
     * @param testcase testcase being modified
     * @param requires_pro
     */
    public ConnectionNegotiationWizard(
        FormToolkitCreator toolkitFactory, Repository repo, HTTPTestCase testcase,
        ProRequirementSynchronizer2 requires_pro)
    {
        super(testcase);

        // Only the repository is checked here; toolkitFactory and requires_pro are stored as
        // given.
        Assert.isNotNull(repo);
        _repo = repo;
        _toolkit_factory = toolkitFactory;
        
        setWindowTitle(TextFactory.getText("ConnectionNegotiationWizard.windowtitle")); //$NON-NLS-1$
                
        // The scan runs once here, not in addPages, so that isConfigurationAdvised and
        // getSniffedIdentity give results even before the pages are created.
        _auth_scanner = new AuthenticationScanner(testcase);
        _auth_scanner.run();
        
        _requires_pro = requires_pro;
    }

    @Override
    public void addPages() {
        // The server analysis decides the preferred options below and pre-fills the create-dataset
        // page.
        AuthenticationUsageAnalysis serveranalysis = _auth_scanner
            .getUsageAnalysis(HttpAuthenticationType.SERVER);

        _reuse_dataset_option = new DatasetCredentialOption(
            _repo, _requires_pro, ProRequirementSynchronizer2.Key.CAN_REUSE_DATASET);
        _constant_id_option = new CredentialOption(
            "ConnectionNegotiationWizard.share.sameid", _requires_pro, ProRequirementSynchronizer2.Key.IGNORE); //$NON-NLS-1$
        
        _use_diff_option = new CredentialSharingPage("share", _toolkit_factory, //$NON-NLS-1$
            new CredentialOption("AuthenticationWizard.share.create_dataset", _requires_pro, //$NON-NLS-1$
                ProRequirementSynchronizer2.Key.CAN_CREATE_DATASET),
            _reuse_dataset_option,
            new TestcaseCredentialOption(
                _repo, _testcase, _requires_pro, ProRequirementSynchronizer2.Key.CAN_REUSE_FROM_ANOTHER_TESTCASE),
            _constant_id_option,
            new CredentialOption(
                "ConnectionNegotiationWizard.share.noid", _requires_pro, ProRequirementSynchronizer2.Key.IGNORE)); //$NON-NLS-1$
        
        Object[] wiznameparam = { WIZARD_NAME };
        // The wizard name is supplied as the argument array for both the first and second text
        // parameters; the last two are left null.
        _use_diff_option.configureText("AuthenticationWizard.share", wiznameparam, wiznameparam, null, null); //$NON-NLS-1$
        
        int[] preferred_selections;
        // When the scan found server authentication, creating a dataset from the sniffed
        // identities ranks second, giving ids {2, 0, 3}. Otherwise reusing an existing dataset
        // ranks second, giving {2, 1, 3}.
        if (serveranalysis.wasAuthenticationFound()) {
            preferred_selections = new int[] {
                OPTION_REUSE_TESTCASE,
                OPTION_CREATE_DATASET,
                OPTION_MANUAL_IDENTITY };
        }
        else {
            preferred_selections = new int[] {
                OPTION_REUSE_TESTCASE,
                OPTION_REUSE_DATASET,
                OPTION_MANUAL_IDENTITY };
        }
        _use_diff_option.setPreferredSelections(preferred_selections);
        // The listener receives this wizard so that toggling an option can update the dialog
        // buttons.
        _use_diff_option.setToggleListener(new ButtonUpdateListener(this));
        addPage(_use_diff_option);
        
        _create_dataset = new CreateDatasetPage(
            "createds", _repo, _testcase); //$NON-NLS-1$
        _create_dataset.setTitle(TextFactory
            .getText("AuthenticationWizard.createds.title", wiznameparam)); //$NON-NLS-1$
        // Seeds the new dataset with every identity the server analysis recorded.
        _create_dataset.fillDataset(serveranalysis.getIdentities());
        addPage(_create_dataset);
        
        // The dataset-reuse and testcase-reuse paths each get their own IdentityEntryPage
        // instance, so findNextPage can return distinct pages even though both are built with
        // identical field sets.
        _dataset_id_entry = new IdentityEntryPage(_repo, _testcase,
            EnumSet.allOf(IdentityField.class),
            EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD));
        _dataset_id_entry.setTitle(
            TextFactory.getText("AuthenticationWizard.enterid.title", wiznameparam));  //$NON-NLS-1$ 
        addPage(_dataset_id_entry);
        
        _constant_id_entry = new FixedIdentityEntryPage();
        _constant_id_entry.setTitle(
            TextFactory.getText("AuthenticationWizard.enterid.title", wiznameparam));  //$NON-NLS-1$ 
        addPage(_constant_id_entry);
        
        _reuse_testcase_id_entry = new IdentityEntryPage(_repo, _testcase, 
            EnumSet.allOf(IdentityField.class),
            EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD));
        _reuse_testcase_id_entry.setTitle(
            TextFactory.getText("AuthenticationWizard.enterid.title", wiznameparam));  //$NON-NLS-1$ 
        addPage(_reuse_testcase_id_entry);

        AuthenticationUsageAnalysis proxyanalysis = _auth_scanner
            .getUsageAnalysis(HttpAuthenticationType.PROXY);
        // The proxy page exists only when proxy authentication was detected. Otherwise _proxy_page
        // stays null, so every branch of findNextPage that returns it yields no next page.
        if (proxyanalysis.wasAuthenticationFound()) {
            _proxy_page = new ProxyIdentityPage("proxy", _toolkit_factory, proxyanalysis); //$NON-NLS-1$
            addPage(_proxy_page);
        }
    }

    @Override
    protected IWizardPage findNextPage(IWizardPage page) {
        if (page==_use_diff_option) {
            // For example, choosing the same-identity option (id 3) leads to _constant_id_entry.
            // Choosing no identity (id 4) goes straight to the proxy page, or to no page when no
            // proxy page exists.
            switch (_use_diff_option.getSelectedOptionId()) {
            case OPTION_CREATE_DATASET:
                return _create_dataset;
            case OPTION_REUSE_DATASET:
                return _dataset_id_entry;
            case OPTION_REUSE_TESTCASE:
                return _reuse_testcase_id_entry;
            case OPTION_MANUAL_IDENTITY:
                return _constant_id_entry;
            case OPTION_NO_IDENTITY:
                return _proxy_page;
            default:
                // An unknown id is only logged; control falls through to super.findNextPage.
                Debug.log.out("ConnectionNegotationWizard.findNextPage " + //$NON-NLS-1$
                    "- unrecognized identity option: " + //$NON-NLS-1$
                    _use_diff_option.getSelectedOption());
            }
        }
        else if (page==_create_dataset && !_create_dataset.needsUserToAssociateFields()) {
            return _proxy_page;
        }
        else if (page instanceof IdentityEntryPage || page == _constant_id_entry) {
            return _proxy_page;
        }
        
        return super.findNextPage(page);
    }
    
    @Override
    public boolean isComplete() {
        // Finishing is judged only by the last page the user viewed, which must itself be
        // complete.
        IWizardPage lastpage = getLastViewedPage();
        if (lastpage==null || !lastpage.isPageComplete())
            return false;

        // With a proxy page present, the wizard can finish only from that page, whichever
        // credential path was taken.
        if (_proxy_page!=null) {
            return lastpage==_proxy_page;
        }
        
        // Without a proxy page, the choice page ends the wizard only when "no identity" was
        // selected, since every other option leads on to an entry page.
        if (lastpage==_use_diff_option) {
            int sel = _use_diff_option.getSelectedOptionId();
            return sel==OPTION_NO_IDENTITY;
        }
        if (lastpage==_create_dataset) {
            return !_create_dataset.needsUserToAssociateFields();
        }
        
        // Any other complete IdentityPage, such as an identity entry page, is a valid last page.
        return lastpage instanceof IdentityPage;
    }
    
    @Override
    public void setContainer(IWizardContainer container) {
        super.setContainer(container);
        // A null container means the wizard is being detached, so no listeners are added.
        if (container==null)
            return;

        IPageChangingListener listener = new IPageChangingListener() {
            /**
             * Verify that this page was created by this wizard instance. {@link IWizardPage}s may
             * be used by many different wizards.
             * @param page wizard page to test
             * @return true if the page was created by this wizard
             */
            @SuppressWarnings("synthetic-access")
            private boolean checkPageBelongsToWizard(Object page) {
                if (!(page instanceof IWizardPage))
                    return false;
                // Events for pages owned by another wizard in the same dialog are ignored.
                return ((IWizardPage)page).getWizard()==ConnectionNegotiationWizard.this;
            }
            
            public void handlePageChanging(PageChangingEvent event) {
                Object currentpage = event.getCurrentPage();
                if (!checkPageBelongsToWizard(currentpage))
                    return;
                
                // Stays null unless the page being left is the create-dataset page or the
                // reuse-dataset option was chosen. The null is still passed to setSuggestedDataSet
                // below, which replaces any earlier suggestion.
                DataSet dataset_suggestion = null; // intentional
                Identity selectedid;

                if (currentpage instanceof IdentityPage) {
                    // Source pages that are IdentityPages supply the identity they currently hold;
                    // the create-dataset page additionally supplies its dataset.
                    selectedid = ((IdentityPage)currentpage).createIdentity();
                    if (currentpage==_create_dataset) {
                        dataset_suggestion = _create_dataset.getDataset();
                    }
                } else if (currentpage==_use_diff_option) {
                    CredentialOption option = _use_diff_option.getSelectedOption();
                    // On the choice page, the selected option builds its suggestion from the top
                    // sniffed server identity.
                    selectedid = option.suggestIdentity(getSniffedIdentity());
                    if (option==_reuse_dataset_option) {
                        dataset_suggestion = _reuse_dataset_option.getSelection();
                    }
                }
                else 
                    return;
                
                Object targetpage = event.getTargetPage();
                if (!checkPageBelongsToWizard(targetpage))
                    return;

                // The suggestion is pushed when the target page is about to appear, so it reflects
                // the latest choice each time the user moves forward.
                if (targetpage instanceof IdentityEntryPage) {
                    IdentityEntryPage idpage = (IdentityEntryPage)targetpage;
                    idpage.setSuggestedDataSet(dataset_suggestion);
                    idpage.setIdentity(selectedid);
                } else if (targetpage instanceof FixedIdentityEntryPage) {
                    // The fixed-identity page accepts only a FixedIdentity; any other kind of
                    // identity leaves that page unchanged.
                    if (selectedid instanceof FixedIdentity) {
                        ((FixedIdentityEntryPage)targetpage)
                            .setIdentity((FixedIdentity)selectedid);
                    }
                }
            }
        };
        // Only these two dialog types are supported; any other container is rejected with its
        // class name.
        if (container instanceof WizardDialog) {
            ((WizardDialog)container).addPageChangingListener(listener);
        }
        else if (container instanceof WpiWizardDialog2) {
            ((WpiWizardDialog2)container).addPageChangingListener(listener);
        }
        else {
            throw new IllegalArgumentException(container.getClass().getName());
        }
        
        IPageChangeProvider changeprovider = (IPageChangeProvider)container;
        changeprovider.addPageChangedListener(new IPageChangedListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void pageChanged(PageChangedEvent event) {
                // When the create-dataset page is first shown, its editor is activated. The
                // listener then removes itself, so later visits do not activate the editor again.
                if (event.getSelectedPage()!=_create_dataset) {
                    return;
                }
                
                _create_dataset.activateEditor();
                // We only need to hit this listener once
                event.getPageChangeProvider().removePageChangedListener(this);
            }
            
        });
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void flatten(ArrayList<PrioritizedFinishable> finishables) {
        
        /*
         * This wizard handles its flattening in a way such that all steps of
         * this wizard are somewhat isolated. User decisions in this wizard
         * should not, if possible, leave the testcase in an invalid state in the
         * middle of the wizard.
         */

        flattenWithDefaultSettings(finishables);
        
        // The reorganize step is added before the superclass steps, and the
        // speculative-authentication step is added after them.
        super.flatten(finishables);
        
        /*
         * Include a command to enable/disable speculative authentication. This
         * is easier set once at the end of the wizard (but, possibly, not clean?)
         */

        finishables.add(new PrioritizedFinishable() {
            @Override
            public boolean preflight() {
                // The setting is applied in preflight, not in run, and preflight always reports
                // success.
                _testcase.setSpeculativeAuthentication(_auth_scanner
                    .getUsageAnalysis(HttpAuthenticationType.SERVER)
                    .recommendSpeculativeAuthentication());
                return true;
            }
        });
    }

    @Override
    protected FixedIdentity getSniffedIdentity() {
        // The most prominent identity from the server analysis. The choice page passes it to the
        // selected option as the basis for its identity suggestion.
        return _auth_scanner.getUsageAnalysis(HttpAuthenticationType.SERVER).getTopIdentity();
    }
    
    @Override
    public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finishables) {
        /*
         * Reorganize the testcase's authentication and apply the identity
         * assignments.
         */

        final HTTPTestCase testcase = _testcase;
        
        // Runs at priority -3. It first reorganizes the test case's authentication, then
        // enumerates the test case with an AuthenticationApplicator to apply the identity
        // assignments. The monitor has an unknown total because no step count is available.
        finishables.add(new PrioritizedFinishable(-3) {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException,
                    InterruptedException {
                monitor.beginTask(TextFactory
                    .getText("ConnectionNegotiationWizard.organizing"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
                AuthenticationOrganizer.reorganize(testcase);
                new TestCaseEnumerator(testcase, new AuthenticationApplicator())
                    .enumerate();
                monitor.done();
            }
        });
    }

    /**
     * Asks the authentication scanner whether configuring authentication for
     * the testcase is advised.
     * 
     * @return true if the scanner advises configuring testcase authentication
     */
    public boolean isConfigurationAdvised() {
        // Delegates to the scan performed in the constructor.
        return _auth_scanner.isConfigurationAdvised();
    }

}
