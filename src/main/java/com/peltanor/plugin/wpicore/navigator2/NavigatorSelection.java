/*
 * Wraps a set of navigator tree resources as a JFace structured selection and derives other
 * selections from it. Each constructor builds its own HashSet from its input, so duplicates
 * collapse and order is lost. No method changes that set after construction, so filtering,
 * expanding or stripping always returns a new NavigatorSelection. Typed getters pull domain
 * objects out through getSelectedOfClass, which tests each resource, its wrapped object and its
 * repository. resolveAsNavigatorSelection converts selections made by other parts into this form,
 * and the IStructuredSelection methods read from a fresh copy of the set on every call.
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
import com.peltanor.plugin.wpicore.navigator2.resources.RepositoryResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.selections.DatasetSelection;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class NavigatorSelection
    implements IStructuredSelection
{
    /**
     * The selected resources. Only the constructors assign it, and getResources hands out copies,
     * so callers never hold the live set.
     */
    private Set <NavigatorResource>
        _tree_selection;

    /**
     * Make a selection with a single object.
     */
    public NavigatorSelection(NavigatorResource r)
    {
        _tree_selection = new HashSet <NavigatorResource> ();
        _tree_selection.add(r);
    }


    /**
     * Make conversion from IStructuredSelection (e.g. TreeSelection) which
     * is only known to carry NavigatorResources into a strict NavigatorSelection.
     */
    NavigatorSelection(IStructuredSelection tree_selection)
    {
        // Relies on the caller passing a selection that holds only NavigatorResources: the raw
        // list is copied with no type check, and a foreign element would fail only when it is
        // later read as a NavigatorResource.
        _tree_selection = new HashSet <NavigatorResource> (tree_selection.toList());
    }


	/**
	 * Accepts any subtype collection, such as the Set<RepositoryResource> built by
	 * getWritableRepositorySelection. Resources that are equal collapse into one entry.
	 */
	public NavigatorSelection(Collection<? extends NavigatorResource> resources) 
	{
        _tree_selection = new HashSet <NavigatorResource> (resources);
        
	}


	/**
     * Parts can determine the content of their selection but should be unaware
     * of the NavigatorSelections is a Navigator resources. Instead they should
     * deal in Testcases, Datasets, etc. This method converts those instances
     * into an equivalent (in a sense) NavigatorSelections. If the source does
     * not contain any type it knows, it returns itself
     * 
     * @return interpreted input as a NavigatorSelection
     */
    public static ISelection resolveAsNavigatorSelection(ISelection selection)
	{
	    // Collects one resource for each recognised selection kind, or one per element for a
	    // multi-element selection.
	    Set <NavigatorResource>
	        resources = new HashSet <NavigatorResource> ();

	    // The branches are exclusive and tested in this order, so a selection implementing several
	    // of these types is handled by the first match. Only the root testcase is kept, so an
	    // element selected inside a testcase maps to the whole testcase.
	    if (selection instanceof ISingleTestcaseElementSelection)
	    {
	        ISingleTestcaseElementSelection
	            tc_selection =
	                (ISingleTestcaseElementSelection)selection;

	        resources.add(
	            new TestcaseResource(
	                    tc_selection.getRepository(),
	                    tc_selection.getRootTestcase()));
	                
	    }
	    else if (selection instanceof DatasetSelection)
	    {
	        DatasetSelection
	            ds_selection =
	                (DatasetSelection)selection;

	        resources.add(
	            new DataSetResource(
	                    ds_selection.getRepository(),
	                    ds_selection.getDataset()));
	                
	    }
	    else if (selection instanceof LoadProfileSelection)
	    {
	        LoadProfileSelection
	            lp_selection =
	                (LoadProfileSelection)selection;

	        resources.add(
	            new LoadProfileResource(
	                    lp_selection.getRepository(),
	                    lp_selection.getLoadProfile()));
	                
	    }
	    else if (selection instanceof ResultsSelection)
	    {
	        ResultsSelection
	            result_selection =
	                (ResultsSelection)selection;

	        resources.add(
	            new LoadtestResultResource(
	                    result_selection.getRepository(),
	                    result_selection.getResult()));
	                
	    }
	    else if (selection instanceof IMultipleTestcasesMultipleElementsSelection)
	    {
	        IMultipleTestcasesMultipleElementsSelection
	            elements_selection =
	                (IMultipleTestcasesMultipleElementsSelection)selection;

	        // Each element is mapped to its root testcase, so several elements under one testcase
	        // can yield equal resources, which the set keeps once.
	        for (ISingleTestcaseElementSelection tc_selection : elements_selection.getSelectedElements())
            {
	            resources.add(
	                new TestcaseResource(
	                        tc_selection.getRepository(),
	                        tc_selection.getRootTestcase()));
	        }
	    }

	    // An unrecognised selection, or a multi-element selection with no elements, leaves the set
	    // empty. In that case the input is returned unchanged, and this includes input that is
	    // already a NavigatorSelection.
	    if (resources.size() > 0)
	    {
	        selection = new NavigatorSelection(resources);
	    }
	    
	    return selection;
	}


	/**
	 * @inheritDoc from IStructuredSelection
	 * @see     org.eclipse.jface.viewers.IStructuredSelection#isEmpty()
	 */
	public boolean isEmpty()
	{
		return _tree_selection.isEmpty();
	}


    /**
     * Returns true, if all the contained repositories and files are write-enabled.
     * 
     * @return true if the current selection is safe for a destructive operation
     *         (e.g. delete command).
     */
    public boolean selectionIsWriteEnabled()
    {
        // Checks every WptRepository that a resource is, wraps or belongs to, so selecting two
        // testcases from one repository checks that repository once. An empty selection, or one
        // with no repositories, yields true.
        for (Repository r : getSelectedRepositories())
        {
            if (!r.isWriteEnabled())
                return false;
        }

        return true;
    }


    public NavigatorSelection getSubsetByType(
            NavigatorTreeElementType type)
    {
        Set <NavigatorResource>
            result = new HashSet <NavigatorResource> ();
        
        for (NavigatorResource resource : getResources())
        {
            // Types are compared by identity. When no resource matches, the result is an empty
            // selection.
            if (resource.getType() == type)
                result.add(resource);
        }

        return new NavigatorSelection(result);
    }


    /**
     * Returns selection of only the repositories that allow for write
     * operations.
     * 
     * @return new NavigatorSelection of only repositories
     */
    public NavigatorSelection getWritableRepositorySelection()
    {
        Set <RepositoryResource>
            result = new HashSet <RepositoryResource> ();

        // Includes the repository of any selected element, not only repository nodes: a testcase
        // selected in a writable repository adds that repository here.
        for (Repository repo : getSelectedRepositories())
        {
            if (repo.isWriteEnabled())
                result.add(new RepositoryResource(repo));
        }
        
        return new NavigatorSelection(result);
    }
    

    public Set <RepositoryResource>
        getSelectedRepositoryResources()
    {
        return (
            getSelectedOfClass(
                    RepositoryResource.class,
                    _tree_selection));
    }        


    /**
     * Selecting one testcase also yields its owning repository, because getSelectedOfClass tests
     * each resource's repository as well as the resource and its object.
     */
    public Set <WptRepository>
        getSelectedRepositories()
    {
        return (
            getSelectedOfClass(
                    WptRepository.class,
                    _tree_selection));
    }


    public Set <ITestcase>
        getSelectedTestcases()
    {
        // This getter and the other typed getters below build a new unmodifiable set on every
        // call. Changes to the selection are never reflected in a set returned earlier, and adding
        // to a returned set throws.
        return (
            getSelectedOfClass(
                    ITestcase.class,
                    _tree_selection));
    }


    public Set <HTTPTestCase>
        getSelectedHttpTestcases()
    {
        return (
            getSelectedOfClass(
                    HTTPTestCase.class,
                    _tree_selection));
    }


    public Set <BrowserTestcase>
        getSelectedBrowserTestcases()
    {
        return (
            getSelectedOfClass(
                    BrowserTestcase.class,
                    _tree_selection));
    }


    public Set <DataSet>
        getSelectedDatasets()
    {
        return (
            getSelectedOfClass(
                    DataSet.class,
                    _tree_selection));
    }


    public Set <LoadProfile>
        getSelectedLoadProfiles()
    {
        return (
            getSelectedOfClass(
                    LoadProfile.class,
                    _tree_selection));
    }
    

    public Set <LoadtestResult>
        getSelectedLoadtestResults()
    {
        return (
            getSelectedOfClass(
                    LoadtestResult.class,
                    _tree_selection));
    }


    public NavigatorSelection getOpenableWith(NavigatorResource.OpenWith open_with)
    {
        Set <NavigatorResource>
            result = new HashSet <NavigatorResource> ();

        // Folders and repository nodes are expanded first, so their contents are tested rather
        // than the nodes themselves. A null open_with makes each resource test against its own
        // default editor.
        for (NavigatorResource resource : expandFolders().getResources())
        {
            if (resource.canOpen(
                    (open_with == null)?
                    resource.defaultEditor():
                    open_with))
            {
                result.add(resource);
            }
        }

        return new NavigatorSelection(result);
    }


    @Override
	public int hashCode()
    {
        // Does not depend on insertion order, because a set's hash is the sum of its element
        // hashes.
        return _tree_selection.hashCode() ^ getClass().hashCode();
    }


    public boolean equals(Object o)
    {
        if (!(o instanceof NavigatorSelection))
            return false;

        // Compares contents only, so two selections holding equal resources are equal whichever
        // constructor built them.
        return _tree_selection.equals(((NavigatorSelection)o)._tree_selection);
    }
    

    /**
     * @return short description of the selected item or items.
     */
    public String toString()
    {
        // Gives an unquoted summary, such as the bare name for a single resource.
        return summarize(false);
    }


    public String summarize(boolean put_quotes_on_singular_selection)
    {
        return NavigatorUtils.summarizeCollection(this, put_quotes_on_singular_selection);
    }


    public Set <NavigatorResource>
        getResources()
    {
        // A copy, so the caller may change it freely. Every IStructuredSelection method below
        // reads from such a copy.
        return new HashSet <NavigatorResource> (_tree_selection);
    }
    
    
    public NavigatorSelection beneficiaries()
    {
        HashSet <NavigatorResource>
            bs = new HashSet <NavigatorResource> ();
        
        // Takes the union of each resource's beneficiaries; a beneficiary shared by several
        // resources appears once.
        for (NavigatorResource r : getResources())
            bs.addAll(r.beneficiaries().getResources());
        
        return new NavigatorSelection(bs);
    }
    
    
    /**
     * Remove dud resources and return void of them.
     * 
     * @return new Selection, void of dud resources
     */
    public NavigatorSelection stripDuds()
    {
        Set <NavigatorResource>
            result = new HashSet <NavigatorResource> ();
        
        // Unlike expandFolders, this drops dud folders without adding their contents. Every other
        // resource is kept as it is.
        for (NavigatorResource resource : _tree_selection)
        {
            if (!(resource instanceof DudResource))
                result.add(resource);
        }

        return new NavigatorSelection(
            result);
    }
    
    
    /**
     * Return new Selection with DudResources (i.e. folders) removed, but
     * their contents included. 
     * 
     * @return new Selection
     */
    public NavigatorSelection expandFolders()
    {
        Set <NavigatorResource>
            expanded_selection = new HashSet <NavigatorResource> ();
        
        // Each resource is handled by the first branch that matches. A repository expands to all
        // its HTTP and browser testcases. A dud folder of a listed type expands to that list from
        // its repository. A load profile is replaced by its matching results. Any other dud is
        // dropped, and everything else is kept as it is.
        for (NavigatorResource resource : _tree_selection)
        {
            // Read once per resource and used by whichever branch applies.
            Repository
                repository = resource.getRepository();
            
            if (resource instanceof RepositoryResource)
            {
                for (HTTPTestCase testcase : repository.getTestcaseList())
                {
                    expanded_selection.add(
                        new TestcaseResource(
                            repository, testcase));
                }
                
                for (BrowserTestcase testcase : repository.getBrowserTestcaseList())
                {
                    // Assumes every browser testcase in the repository is a SteppedTestcase; any
                    // other kind makes the cast throw ClassCastException.
                    expanded_selection.add(
                        new BrowserTestcaseResource(
                            repository, (SteppedTestcase)testcase));
                }
            }
            else if (
                    resource instanceof DudResource &&
                    resource.getType().equals(
                            NavigatorTreeElementType.BROWSER_TESTCASES))
            {    
                for (BrowserTestcase testcase : repository.getBrowserTestcaseList())
                {
                    expanded_selection.add(
                        new BrowserTestcaseResource(
                            repository, (SteppedTestcase)testcase));
                }
            }
            else if (
                    resource instanceof DudResource &&
                    resource.getType().equals(
                            NavigatorTreeElementType.TESTCASES))
            {
                for (HTTPTestCase testcase : repository.getTestcaseList())
                {
                    expanded_selection.add(
                        new TestcaseResource(
                            repository, testcase));
                }
            }
            else if (
                    resource instanceof DudResource &&
                    resource.getType().equals(
                            NavigatorTreeElementType.DATASETS))
            {
                for (DataSet set : repository.getDatasetList())
                {
                    expanded_selection.add(
                        new DataSetResource(
                            repository, set));
                }
            }
            else if (
                    resource instanceof DudResource &&
                    resource.getType().equals(
                            NavigatorTreeElementType.LOAD_CONFIGURATIONS))
            {
                for (LoadProfile profile : repository.getProfileList())
                {
                    expanded_selection.add(
                        new LoadProfileResource(
                            repository, profile));
                }
            }
            else if (resource instanceof LoadProfileResource)
            {
                for (LoadtestResult result : repository.getTestResultList())
                {
                    // Keeps results whose load profile equals the selected one. For example, if a
                    // repository holds three results and two were run under profile P, selecting P
                    // yields those two results, and P itself is not kept.
                    if (result.getLoadProfile().equals(resource.getLoadProfile()))
                    {
                        expanded_selection.add(
                            new LoadtestResultResource(
                                repository, result));
                    }
                }
            }
            else if (!(resource instanceof DudResource))
            {
                // Non-folder resources such as datasets or single testcases pass through
                // unchanged.
                expanded_selection.add(resource);
            }
        }

        return new NavigatorSelection(
            expanded_selection);
    }


    public NavigatorSelection stripClosedRepositories()
    {
        Set <NavigatorResource>
            result = new HashSet <NavigatorResource> ();
        
        for (NavigatorResource resource : _tree_selection)
        {
            // Resources without a repository are kept; only those whose repository reports closed
            // are dropped.
            if (resource.getRepository() != null &&
                resource.getRepository().isClosed())
            {
                continue;
            }

            result.add(resource);
        }

        return new NavigatorSelection(
            result);
    }


    /**
     * Some elements need edit toolbar commands (e.g. Rename, Cut
     * and Paste) even when in "opened" state. This method relay the request
     * to each selected element and returns true, if at least one of them
     * wants to display those options.
     * 
     * @return whether we should show edit options
     */
    public boolean offerEditOptions()
    {
        // Returns at the first resource that asks for edit options. An empty selection yields
        // false.
        for (NavigatorResource elem : getResources())
        {
            if (elem.offerEditOptions())
                return true;
        }

        return false;
    }
    
    
    /**
     * For each resource, tests the resource itself, its wrapped object and its repository against
     * the class, and adds every match. One resource can therefore add up to three entries, and a
     * repository shared by many resources appears once. isInstance is false for null, so a missing
     * object or repository adds nothing.
     */
    private static <T> Set <T> getSelectedOfClass(
        Class <T> the_class,
        Set <NavigatorResource> selection)
    {
        Set <T>
            filtered_collection = new HashSet <T> ();
        
        for (NavigatorResource elem : selection)
        {
            if (the_class.isInstance(elem))
            {
                // Unchecked cast, guarded by the isInstance test just above; the same holds for
                // the two casts below.
                filtered_collection.add((T)elem);
            }

            if (the_class.isInstance(elem.getObject()))
            {
                filtered_collection.add((T)elem.getObject());
            }

            if (the_class.isInstance(elem.getRepository()))
            {
                filtered_collection.add((T)elem.getRepository());
            }
        }

        return Collections.unmodifiableSet(filtered_collection);
    }


    public Object getFirstElement()
    {
        // Because the set is a HashSet, "first" is whatever its iterator gives first, not the item
        // clicked first. Yields null when the selection is empty.
        Iterator
            i = getResources().iterator();

        if (i.hasNext())
            return i.next();
        else
            return null;
    }


    public Iterator iterator()
    {
        // Iterates over a copy, so remove() on this iterator leaves the selection unchanged.
        return getResources().iterator();
    }


    public int size()
    {
        return getResources().size();
    }


    public Object[] toArray()
    {
        return getResources().toArray();
    }


    public List toList()
    {
        // The list follows HashSet iteration order, which is unspecified.
        return new ArrayList <NavigatorResource> (getResources());
    }
}
