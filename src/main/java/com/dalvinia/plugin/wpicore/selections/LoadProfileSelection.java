/*
 * Wraps one load profile, with its repository and a source id, as a JFace structured selection and
 * as a load test selection. The structured view always holds exactly one element, the profile:
 * iterator, size and toArray each go through toList, which builds a fresh one-element list on
 * every call. No load test result is attached, so getOldResults and getResult both return null.
 * Equality is decided by the repository and the profile, not by the source id.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.ProfileTest;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

public class LoadProfileSelection implements Cloneable, IStructuredSelection, iLoadtestSelection
{
	/**
	 * Stores the three values as given, with no null checks. When debug progress is on, it logs
	 * toString(), which reads the profile's name and the repository's file path.
	 */
	public LoadProfileSelection(LoadProfile profile, Repository repository, String source_id)
	{
		_profile = profile;
		_repository = repository;
		_source = source_id;
		if(_debug_progress)
			Debug.log.out("LoadProfileSelection() -"+toString());
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelection#isEmpty()
	 */
	public boolean isEmpty()
	{ return _profile == null; }
	
	/**
	 * Object.clone makes a shallow copy, so the clone shares the profile, repository and source
	 * references. The catch only wraps the checked exception, because this class implements
	 * Cloneable.
	 */
	public Object clone()
	{
        try
        {
        	return super.clone();
        }
        catch(CloneNotSupportedException cnse)
        {
        	// We ARE cloneable.
        	throw new RuntimeException(cnse);
        }
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredSelection#getFirstElement()
	 */
	public Object getFirstElement()
	{ return _profile; }
	
	public LoadProfile getLoadProfile()
	{ return _profile; }
	
	public Repository getRepository()
	{ return _repository; }

	public ProfileTest getOldResults()
	{ return null; }

	public LoadtestResult getResult()
	{ return null; }

	/*
	 * The IStructuredSelection view of this selection holds just the load profile.
	 * @see org.eclipse.jface.viewers.IStructuredSelection#iterator()
	 */
	public Iterator iterator()
	{ return toList().iterator(); }

	public int size()
	{ return toList().size(); }

	public Object[] toArray()
	{ return toList().toArray(); }

	/**
	 * A new list is built on each call, holding the profile, null included, so size() is 1 in all
	 * cases.
	 */
	public List toList()
	{
		ArrayList<LoadProfile> result=new ArrayList<LoadProfile>();
		result.add(_profile);
		return result;
	}

	public String toString()
	{
		return "profile="+_profile.getName()+", repository="+_repository.getFilePath()+",\n      source= "+_source;
	}

	/**
	 * The instanceof test also accepts subclasses. The profile is compared only when this side's
	 * profile is non-null. The source id is ignored, so two selections of the same profile and
	 * repository made from different sources are equal.
	 */
	public boolean equals(Object obj)
	{
		if(obj==null)
			return false;
		if(!(obj instanceof LoadProfileSelection))
			return false;
		LoadProfileSelection other=(LoadProfileSelection)obj;
		if(!_repository.equals(other._repository))
			return false;
		if(_profile!=null && !_profile.equals(other._profile))
			return false;
		return true;
	}

	public int hashCode()
	{
		Debug.log.out("Bad hash code implementation.", new UnsupportedOperationException());
		return System.identityHashCode(this);
	}
	
	private LoadProfile _profile;
	private Repository _repository;
	private String _source;
	public String getSource()
	{ return _source; }

	/**
	 * Read once, when the class loads. The field is public and non-final, so it can be switched at
	 * runtime.
	 */
	public static boolean _debug_progress=DebugProperties.getDebugState("LoadProfileSelection.progress");
}
