/*
 * Runs a four-page JFace wizard that sets up web-form login credentials for an HTTP test case. A
 * search page finds the recorded login configuration, and a sharing page picks how credentials are
 * shared. An optional page then builds a dataset, and an identity page confirms the values. The
 * page-changing listener added in setContainer carries data forward: leaving the search page
 * stores the configurator in _configuration_state and seeds the dataset page, and entering the
 * identity page hands it a suggested dataset and identity. findNextPage routes by the sharing
 * option, isComplete demands a username and password, and flatten blocks finishing until a
 * configuration was found.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2.webform;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.authorization.WebFormConfigurator;
import com.dalvinia.net.http.auth.FixedIdentity;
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
import com.dalvinia.plugin.wpicore.wizards.authentication2.IdentityEntryPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.TestcaseCredentialOption;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;

public class WebFormWizard extends AbstractAuthenticationWizard {

	final Repository _repo;
	
	/**
	 * These fields must be set before addPages runs, because the pages and options built there
	 * read the repository, toolkit creator and requirement synchronizer.
	 */
	public WebFormWizard(FormToolkitCreator toolkitcreator, Repository repo, HTTPTestCase testcase, ProRequirementSynchronizer2 requires_pro) {
		super(testcase);
		_toolkit_creator=toolkitcreator;
		Assert.isNotNull(repo);
		_repo=repo;
		_requires_pro=requires_pro;
		setWindowTitle(TextFactory.getText("WebFormWizard.window_title"));
	}

	@Override
	public void addPages() {
		// Add the credential search page.
		_search_page=new CredentialSearchPage("search",_toolkit_creator);
		addPage(_search_page);

		// Add the credential sharing page.
		_reuse_dataset_option=new DatasetCredentialOption(_repo, _requires_pro, ProRequirementSynchronizer2.Key.IGNORE);
		// The three options are listed in the same order as OPTION_CREATE_DATASET (0),
		// OPTION_REUSE_DATASET (1) and OPTION_REUSE_TESTCASE (2).
		_sharing_page=new CredentialSharingPage("share",_toolkit_creator, new CredentialOption("AuthenticationWizard.share.create_dataset",_requires_pro, ProRequirementSynchronizer2.Key.IGNORE), _reuse_dataset_option ,new TestcaseCredentialOption(_repo, _testcase, _requires_pro, ProRequirementSynchronizer2.Key.IGNORE));
		_sharing_page.setPreferredSelections(OPTION_REUSE_TESTCASE,OPTION_CREATE_DATASET);
		_sharing_page.setToggleListener(new ButtonUpdateListener(this));
		// The same one-element argument array fills the wizard name into the sharing page text and
		// into the titles of the later pages.
		Object[] wiznameparam={WIZARD_NAME};
		_sharing_page.configureText("AuthenticationWizard.share",wiznameparam,wiznameparam,null,null);
		addPage(_sharing_page);
		
		// Add the dataset creation page
		_create_dataset=new CreateDatasetPage("createds", _repo, _testcase);
		_create_dataset.setTitle(TextFactory.getText("AuthenticationWizard.createds.title",wiznameparam));
		addPage(_create_dataset);
		
		// Add the identity verification page
		_id_validate_page=new IdentityEntryPage(_repo, _testcase, ESSENTIAL_FIELDS, ESSENTIAL_FIELDS);
		_id_validate_page.setTitle(TextFactory.getText("AuthenticationWizard.enterid.title",wiznameparam));
		addPage(_id_validate_page);
	}
	
	@Override
	public void setContainer(IWizardContainer container) {
		super.setContainer(container);
		// With a null container only the superclass is updated, and no listeners are attached.
		if (container==null)
			return;
		// Add the page changing listener to auto-set the identity when a new one is supplied to the dialog
		IPageChangingListener changinglistener=new IPageChangingListener() {
			
			@Override
			public void handlePageChanging(PageChangingEvent event) {
				IWizardPage currentpage=(IWizardPage) event.getCurrentPage();
				Object targetpage=event.getTargetPage();
				// A move counts as backward only when the target is the current page's previous
				// page; every other move is treated as forward.
				boolean isbackward=currentpage!=null && currentpage.getPreviousPage()==targetpage;
				if (isbackward) return; // there is nothing to do when moving backwards
				if (currentpage==_search_page) {
					_configuration_state=_search_page.findUsages(_testcase);
					// If the search finds no configuration, the move is cancelled and the user
					// stays on the search page.
					event.doit=_configuration_state!=null;
					if (_configuration_state!=null) {
						// The dataset page starts with a single row holding the recorded identity,
						// and the flag opens its editor once that page is shown.
						_create_dataset.fillDataset(Collections.singletonList(_configuration_state.getRecordedIdentity()));
						_auto_edit_new_dataset=true; // signal to pop up the editor dialog when the page is shown
					}
				}
				else if (targetpage==_id_validate_page) {
					Identity id=null;
					DataSet dataset=null;
					if (currentpage==_sharing_page)
						switch (_sharing_page.getSelectedOptionId()) {
						// Reusing a dataset also needs the suggested identity, so after taking the
						// selected dataset it continues into the test case branch.
						case OPTION_REUSE_DATASET: dataset=_reuse_dataset_option.getSelection(); // fall through...
						case OPTION_REUSE_TESTCASE:
							id=_sharing_page.suggestIdentity(getSniffedIdentity());
							break;
						case OPTION_CREATE_DATASET:
							// Oops... there is no sensible default to use here
							break;
						}
					else if (currentpage==_create_dataset) {
						dataset=_create_dataset.getDataset();
						id=_create_dataset.createIdentity();
					}
					else Debug.log.out("WebFormWizard: got to id verify page from "+currentpage);
					// Both values are set even when null, so a suggestion from an earlier visit is
					// replaced rather than kept.
					_id_validate_page.setSuggestedDataSet(dataset);
					_id_validate_page.setIdentity(id);
				}
			}
		};
		// Only these two dialog types accept a page-changing listener; any other container is
		// rejected.
		if (container instanceof WizardDialog)
			((WizardDialog)container).addPageChangingListener(changinglistener);
		else if (container instanceof WpiWizardDialog2)
			((WpiWizardDialog2)container).addPageChangingListener(changinglistener);
		else throw new IllegalArgumentException("Unsupported container type: "+container.getClass());
		( (IPageChangeProvider)container).addPageChangedListener(new IPageChangedListener() {

			/*
			 * Automatically pop up the GUI editor for the create dataset page when the user opens it.
			 */
			@Override
			public void pageChanged(PageChangedEvent event) {
				// Clearing the flag means the editor opens only on the first showing after each
				// successful search, not on every return to the page.
				if (event.getSelectedPage()==_create_dataset && _auto_edit_new_dataset) {
					_create_dataset.activateEditor();
					_auto_edit_new_dataset=false;
				}
			}
			
		});
	}

	@Override
	public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finishables) {
	}
	
	@Override
	public boolean isComplete() {
		// The check runs on the last page viewed; for example, an identity holding only USERNAME
		// fails the final containsAll against username and password.
		IWizardPage lastviewed=getLastViewedPage();
		if (lastviewed==null || !lastviewed.isPageComplete())
			return false;
		// Intermediate selection pages must never be complete
		if (lastviewed==_sharing_page) return false;
		if (lastviewed==_create_dataset && _create_dataset.needsUserToAssociateFields()) return false;
		Identity id=getIntendedIdentity(lastviewed);
		if (id==null)
			return false;
		Map<IdentityField, ?> fields=IdentityField.mapFields(id);
		return fields.keySet().containsAll(ESSENTIAL_FIELDS);
	}
	
	@Override
	protected Identity getIntendedIdentity(IWizardPage page) {
		// On the sharing page the identity is derived from the recorded one rather than from a
		// page's input.
		if (page==_sharing_page)
			return _sharing_page.suggestIdentity(getSniffedIdentity());
		return super.getIntendedIdentity(page);
	}
	
	/*
	 * Chooses the next page from the option selected on the sharing page.
	 */
	
	@Override
	protected IWizardPage findNextPage(IWizardPage currentpage) {
		// A null result means no next page, which ends navigation for an unknown option id.
		if (currentpage==_sharing_page)
			switch (_sharing_page.getSelectedOptionId()) {
			case OPTION_CREATE_DATASET: return _create_dataset;
			case OPTION_REUSE_DATASET: // fall through
			case OPTION_REUSE_TESTCASE: return _id_validate_page;
			default: return null;
			}
		else if (currentpage==_create_dataset && !_create_dataset.needsUserToAssociateFields())
			return null;
		return super.findNextPage(currentpage);
	}
		
	@Override
	public void flatten(ArrayList<PrioritizedFinishable> finishables) {
		// add a finishable that fails unless the credential search found a configuration
		finishables.add(new PrioritizedFinishable(Integer.MIN_VALUE) {

			@Override
			public boolean preflight() {
				if (_configuration_state==null)
					return false;
				return true;
			}
			
		});
		super.flatten(finishables);
	}
	
	@Override
	protected FixedIdentity getSniffedIdentity() {
		// Stays null until leaving the search page finds a configuration.
		if (_configuration_state==null) return null;
		return _configuration_state.getRecordedIdentity();
	}

	@Override
	protected void applyIdentity(Identity id) {
		// Assumes the search succeeded; the found configuration receives the values first, and the
		// test case identity is set only if it has none yet, otherwise only a usage count is
		// recorded.
		_configuration_state.assignValues(id);
		Identity oldtcid=_testcase.getIdentity(null);
		if (oldtcid==null)
			super.applyIdentity(id);
		else UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_USER_IDENTITY);
	}
	
	/**
	 * Set each time the user leaves the search page; null means no configuration was found.
	 */
	WebFormConfigurator _configuration_state=null;
	CredentialSearchPage _search_page;
	CredentialSharingPage _sharing_page;
	CreateDatasetPage _create_dataset;
	IdentityEntryPage _id_validate_page;
	private FormToolkitCreator _toolkit_creator;
	/**
	 * Set by a successful search and cleared once the dataset editor has been opened.
	 */
	boolean _auto_edit_new_dataset;
	DatasetCredentialOption _reuse_dataset_option;
	@Deprecated
	private final ProRequirementSynchronizer2 _requires_pro;
	public static final Set<IdentityField> ESSENTIAL_FIELDS=Collections.unmodifiableSet(EnumSet.of(IdentityField.USERNAME,IdentityField.PASSWORD));
	public static final String WIZARD_NAME=TextFactory.getText("AuthenticationWizard.type.webform");
	// sharing page option ids
	static final int OPTION_CREATE_DATASET=0;
	static final int OPTION_REUSE_DATASET=1;
	static final int OPTION_REUSE_TESTCASE=2;

}
