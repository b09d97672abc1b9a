/*
 * Shared base for the authentication sub-wizards. It remembers which of its own pages the user saw
 * last, from the container's page-change events and by reading the current page. On finish it
 * contributes a task that walks backwards from that page through the previous-page links. Each
 * FinishablePage on that path is finished, and the first identity a page yields, the one nearest
 * the last page, becomes the test case's default identity.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizard;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * Base of the authentication sub-wizards. On finish, the pages on the path to the last page shown
 * are finished (back to front), and the identity of the latest identity page is given to the test
 * case.
 */
public abstract class AbstractAuthenticationWizard extends SubWizard {
	protected AbstractAuthenticationWizard(HTTPTestCase testcase) {
		Assert.isNotNull(testcase);
		_testcase = testcase;
	}

	/** The identity recorded in the test case's traffic, or null. */
	protected abstract FixedIdentity getSniffedIdentity();

	/** The last page of this wizard the user was shown, or null before any. */
	protected IWizardPage getLastViewedPage() {
		// JFace updates the buttons (asking isComplete) before it announces the page change
		IWizardPage current = getContainer() == null ? null : getContainer().getCurrentPage();
		// Reading the current page here handles the case described above: when isComplete is asked
		// before pageChanged fires, _last_viewed would otherwise still hold the previous page.
		if (current != null && current.getWizard() == this) {
			_last_viewed = current;
		}
		return _last_viewed;
	}

	/** The identity the page stands for: an identity page's own, otherwise none. */
	protected Identity getIntendedIdentity(IWizardPage page) {
		if (page instanceof IdentityPage) {
			return ((IdentityPage)page).createIdentity();
		}
		return null;
	}

	/** Sets the identity as the test case's default (realm null) identity. */
	protected void applyIdentity(Identity id) {
		// The null realm holds the default identity; ProxyIdentityPage stores its identity under
		// its own realm.
		_testcase.setIdentity(null, id);
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_USER_IDENTITY);
	}

	@Override
	public void setContainer(IWizardContainer container) {
		super.setContainer(container);
		// Other containers send no events, so _last_viewed then changes only through
		// getLastViewedPage.
		if (container instanceof IPageChangeProvider) {
			((IPageChangeProvider)container).addPageChangedListener(new IPageChangedListener() {
				@Override
				public void pageChanged(PageChangedEvent event) {
					Object page = event.getSelectedPage();
					// Pages of the parent or of other sub-wizards leave the last viewed page as is.
					if (page instanceof IWizardPage && ((IWizardPage)page).getWizard() == AbstractAuthenticationWizard.this) {
						_last_viewed = (IWizardPage)page;
					}
				}
			});
		}
	}

	@Override
	public void flatten(ArrayList<PrioritizedFinishable> finishables) {
		finishables.add(new PrioritizedFinishable() {
			@Override
			public boolean preflight() {
				Identity id = null;
				// steps caps the walk at the page count, so a cycle in the previous-page links
				// cannot loop forever; with 3 pages, at most 3 are visited.
				int steps = getPageCount();
				// Walks back along the path the user took, staying within this wizard's pages.
				for (IWizardPage page = getLastViewedPage(); page != null && page.getWizard() == AbstractAuthenticationWizard.this
						&& steps-- > 0; page = page.getPreviousPage()) {
					if (page instanceof FinishablePage) {
						((FinishablePage)page).finish();
					}
					// The walk runs back to front, so the first non-null identity comes from the
					// latest identity page; earlier pages are still finished but cannot replace
					// it.
					if (id == null) {
						id = getIntendedIdentity(page);
					}
				}
				if (id != null) {
					applyIdentity(id);
				}
				// This task never blocks the finish; when no page yields an identity, the test
				// case's default identity is left as it was.
				return true;
			}
		});
	}

	/** The test case whose identity this wizard configures. */
	public HTTPTestCase getTestcase() {
		return _testcase;
	}

	protected final HTTPTestCase _testcase;
	private IWizardPage _last_viewed;
}
