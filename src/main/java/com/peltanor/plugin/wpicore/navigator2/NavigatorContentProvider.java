/*
 * Supplies a JFace tree viewer with the navigator hierarchy: the root lists every repository, each
 * repository lists category folders, and each folder lists its model objects wrapped as navigator
 * resources. Children and parents are rebuilt on every call from a resource's type and repository,
 * with no cached state. Category folders are DudResource placeholders that carry only a repository
 * and a type. Load test results sit under their load profile unless orphaned; orphaned ones go
 * into a trash folder, which a repository shows only when it holds at least one result.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.peltanor.plugin.wpicore.navigator2.resources.BrowserTestcaseResource;
import com.peltanor.plugin.wpicore.navigator2.resources.DataSetResource;
import com.peltanor.plugin.wpicore.navigator2.resources.DudResource;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadProfileResource;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadtestResultResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.ReportConvenienceResource;
import com.peltanor.plugin.wpicore.navigator2.resources.RepositoryResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

class NavigatorContentProvider implements ITreeContentProvider {
	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * Top-level elements are the input's own children, so a ROOT input makes repositories the
	 * first visible level rather than showing a root node.
	 */
	public Object[] getElements(Object inputElement) {  // inputElement is the root-level navigator resource
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof NavigatorResource<?>) {
			NavigatorResource<?> elem = (NavigatorResource<?>) parentElement;
			// The argument's static type is NavigatorResource<?>, so this call goes to the private
			// typed overload rather than back into this method.
			return getChildren(elem);
		} else {
			// Any element that is not a navigator resource, including null, is rejected.
			throw new IllegalArgumentException("Didn't understand " + parentElement);
		}
	}

	public Object getParent(Object element) {
		if (element instanceof NavigatorResource<?>) {
			NavigatorResource<?> elem = (NavigatorResource<?>) element;
			return getParent(elem);
		} else {
			throw new IllegalArgumentException("Didn't understand " + element);
		}
	}

	public boolean hasChildren(Object element) {
		// Builds the whole child array just to test for emptiness; for a REPOSITORY this also
		// fetches the orphan results for the trash check.
		return getChildren(element).length > 0;
	}

	static NavigatorResource<?> root() {
		// The repository is null because ROOT children come from the RepositoryManager, not from a
		// repository.
		return new DudResource(null, NavigatorTreeElementType.ROOT);
	}

	/**
	 * Mirrors getChildren in reverse, returning a newly built node for the parent; any type
	 * without a case here falls through to null.
	 */
	private NavigatorResource<?> getParent(NavigatorResource<?> resource) {
		switch (resource.getType()) {
			case ROOT:
				return null;
			case REPOSITORY:
				// Return a DudResource of type ROOT (with no repository).
				return root();
			case TESTCASES:
			case DATASETS:
			case LOAD_CONFIGURATIONS:
			case REPORTS:
				// The parent of a category folder is its repository
				return new RepositoryResource(resource.getRepository());
			case TESTCASE:
				return new DudResource(resource.getRepository(), NavigatorTreeElementType.TESTCASES);
			case DATASET:
				return new DudResource(resource.getRepository(), NavigatorTreeElementType.DATASETS);
			case LOAD_PROFILE:
				return new DudResource(resource.getRepository(), NavigatorTreeElementType.LOAD_CONFIGURATIONS);
			case LOAD_TEST_RESULT:
				// Orphaned results are the same ones getOrphanLoadtestResults lists as TRASH
				// children, so parent and child lookups agree.
				if(((LoadtestResultResource)resource).isOrphaned()) {
					return new DudResource(resource.getRepository(), NavigatorTreeElementType.TRASH);
				} else {
					return ((LoadtestResultResource)resource).getAssociatedLoadProfile();
				}
			case BASELINE_REPORTS:
			case LOAD_TEST_REPORTS:
			case TESTCASE_REPORTS:
				return new DudResource(resource.getRepository(), NavigatorTreeElementType.REPORTS);
			case BROWSER_TESTCASE:
				return new DudResource(resource.getRepository(), NavigatorTreeElementType.BROWSER_TESTCASES);
			case BROWSER_TESTCASES:
				return new RepositoryResource(resource.getRepository());
		}
		return null;
	}

	private NavigatorResource[] getChildren(NavigatorResource<?> resource) {
		switch (resource.getType()) {
			case ROOT:
				// Passes a null repository; wrap turns each Repository into a RepositoryResource,
				// which takes its repository from the object itself.
				return wrap(null, RepositoryManager.getInstance().getRepositoryList().toArray());
			case REPOSITORY:
				// Folders appear in a fixed order: testcases, browser testcases when the privilege
				// allows, datasets, load configurations, reports, then trash.
				List<NavigatorResource<?>> result = new ArrayList<NavigatorResource<?>>();
				result.add(new DudResource(resource.getRepository(), NavigatorTreeElementType.TESTCASES));
				if (PrivilegeManager.showRealBrowserFeatures()) {
					result.add(new DudResource(resource.getRepository(), NavigatorTreeElementType.BROWSER_TESTCASES));
				}
				result.add(new DudResource(resource.getRepository(), NavigatorTreeElementType.DATASETS));
				result.add(new DudResource(resource.getRepository(), NavigatorTreeElementType.LOAD_CONFIGURATIONS));
				result.add(new DudResource(resource.getRepository(), NavigatorTreeElementType.REPORTS));
				NavigatorResource<?> trash = new DudResource(resource.getRepository(), NavigatorTreeElementType.TRASH);
				// Trash is added only when it has children, so each repository expansion also runs
				// the orphan search.
				if (getChildren(trash).length > 0) { // If there's at least one orphan loadtest result, we'll show a "trash" can.
					result.add(trash);
				}
				return result.toArray(new NavigatorResource[0]);
			case TESTCASES:
				return wrap(resource.getRepository(), resource.getRepository().getTestcaseList().toArray());
			case DATASETS:
				return wrap(resource.getRepository(), resource.getRepository().getDatasetList().toArray());
			case LOAD_CONFIGURATIONS:
				return wrap(resource.getRepository(), resource.getRepository().getProfileList().toArray());
			case REPORTS:
				// Always exactly three report nodes, numbered 0 to 2, whatever the repository
				// holds.
				return new NavigatorResource[] {
						new ReportConvenienceResource(resource.getRepository(), 0),
						new ReportConvenienceResource(resource.getRepository(), 1),
						new ReportConvenienceResource(resource.getRepository(), 2)
				};
			case LOAD_PROFILE:
				// Its children are the results tied to this profile, and getParent on a
				// non-orphaned result leads back here.
				return ((LoadProfileResource)resource).getAssociatedLoadtestResults().toArray(new NavigatorResource[0]);
			case BROWSER_TESTCASES:
				if (PrivilegeManager.showRealBrowserFeatures()) {
					return wrap(resource.getRepository(), resource.getRepository().getBrowserTestcaseList().toArray());
				} else {
					// Without the privilege, break leaves the switch and the empty array below is
					// returned.
					break;
				}
			case TRASH:
				return LoadtestResultResource.getOrphanLoadtestResults(resource.getRepository()).toArray(new NavigatorResource[0]);
		}
		
		// Leaf types such as TESTCASE or DATASET reach here, so hasChildren reports false for
		// them.
		return new NavigatorResource[0];
	}

	/** Given an arbitrary object (Repository/DataSet/HTTPTestCase/etc), return the best navigator resource for it */
	private static NavigatorResource<?> wrap(Repository repo, Object o) {
		// The first matching instanceof wins, so the order matters if one listed model class
		// extends another.
		if (o instanceof HTTPTestCase) {
			return new TestcaseResource(repo, (HTTPTestCase) o);
		} else if (o instanceof SteppedTestcase) {
			return new BrowserTestcaseResource(repo, (SteppedTestcase) o);
		} else if (o instanceof LoadProfile) {
			return new LoadProfileResource(repo, (LoadProfile) o);
		} else if(o instanceof LoadtestResult) {
			return new LoadtestResultResource(repo, (LoadtestResult)o);
		} else if (o instanceof DataSet) {
			return new DataSetResource(repo, (DataSet) o);
		} else if (o instanceof Repository) {
			return new RepositoryResource((Repository)o);
		} else {
			// Every repository list passed to wrap must hold only the types above, or building the
			// children fails.
			throw new IllegalArgumentException("Don't know how to handle: " + Utils.lookupClass(o));
		}
	}

	/** Given an array of arbitrary model objects (Repository/DataSet/HTTPTestCase/etc), return an array of the best navigator resources for it */
	private static NavigatorResource[] wrap(Repository repo, Object[] array) {
		// Keeps the input's length and order; for example three datasets become three
		// DataSetResources at indexes 0 to 2.
		NavigatorResource[] result = new NavigatorResource[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = wrap(repo, array[i]);
		}
		return result;
	}
}
