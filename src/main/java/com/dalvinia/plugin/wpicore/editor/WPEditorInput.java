/*
 * Identifies one testcase editor by repository file path and testcase name, joined as "path,name"
 * into the id that saveState writes to the memento and the memento constructor splits again.
 * Alongside the main name it keeps a showing name and a comparison name; each is either the main
 * testcase's own name or the name of one of its replays. Only names are stored, and testcases are
 * looked up by name through RepositoryManager on each request, so a lookup returns null once the
 * repository or testcase is gone. The intercepts flag starts from SystemProperties and is replaced
 * by a stored memento value when one exists.
 */
package com.dalvinia.plugin.wpicore.editor;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.test.TestManager;
import com.dalvinia.plugin.wpicore.editors.INamedRepositoryElementEditorInput;
import com.dalvinia.plugin.wpicore.editors.IRepositoryElementEditorInput;
import com.dalvinia.plugin.wpicore.editors.WPInput;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorInput;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.util.Iterator;

import org.apache.commons.collections.ObservableList;
import org.eclipse.ui.IMemento;

/*
 * Holds the state of a testcase editor: the repository, the testcase,
 * the testcase being shown, the comparison testcase and whether
 * transaction intercepts are shown.
 *
 * Every piece of information gets stored in the Memento.
 */
@Deprecated
public class WPEditorInput extends WPInput implements IRepositoryElementEditorInput, INamedRepositoryElementEditorInput, TestcaseEditorInput
{
    public static final String	MEMENTO_KEY	             = "WPEditorInput.MEMENTO";
    public static final String	MEMENTO_COMPARISON	     = "WPEditorInput.COMPARISON";
    public static final String	MEMENTO_SHOWING	         = "WPEditorInput.SHOWING";
    public static final String	MEMENTO_PERCENTAGE	     = "WPEditorInput.PERCENTAGE";
    public static final String	MEMENTO_SHOW_INTERCEPTS	 = "WPEditorInput.SHOWTXNINTERCEPTS";
    
	public static boolean	_debug_progress	         = DebugProperties.getDebugState( "WPEditorInput.progress" );
	
	private String _tcname;
	private String _reponame;
	private String _showingTCName;
	private String _compTCName;
	/**
	 * Default comes from the global setting; the memento constructor overwrites it only when the
	 * memento holds a value.
	 */
	private boolean	_show_intercepts = SystemProperties.getInstance().getShowInterceptsInEditor();
	
	public WPEditorInput(Object tc, Object repo) {
		super(tc,repo);
		_tcname = ((HTTPTestCase)tc).getName();
		_reponame = ((Repository)repo).getFilePath();
		// Kept in the same "path,name" form that getId builds and readMemento splits;
		// setTestcaseName and setRepositoryName rebuild it.
		id = _reponame+","+_tcname;
		_compTCName = null;
		_showingTCName = _tcname;
	}
	
	public WPEditorInput(IMemento memento) {
		super(memento);
		
		try {
			id = _memento.getString(MEMENTO_KEY);
			// Returning here leaves the constructor, so the intercepts value below is not restored
			// on this path.
			if (_tcname != null && _reponame != null)
				return;
			readMemento();
			if (_tcname != null)
				initializeFromMemento();
		}
		catch (Exception ex) 
		{
			// A missing id makes split throw; the exception lands here and both names stay null,
			// so exists() is false.
			Debug.log.out("WPEditorInput(IMemento memento) - ",ex);
		}
		
		/*
		 *  set AC txn intercepts to previous value 
		 */
        java.lang.Boolean showintercepts = memento.getBoolean(MEMENTO_SHOW_INTERCEPTS);
        // Reached after the try block even when it failed, so the intercepts flag is restored
        // whenever the memento holds it.
        if (showintercepts != null)
        {
            _show_intercepts = showintercepts.booleanValue();
        }		
		
	}
	
	private void readMemento() 
	{
		// Both names are cleared first, so an id with no comma leaves them null:
		// "C:\repos\shop.wpr,login" gives repository "C:\repos\shop.wpr" and testcase "login",
		// while "login" alone gives neither.
		_tcname = null;
		_reponame = null;
		Object[] strs = id.split(",");
		if (strs.length > 1) {
			_reponame = strs[0].toString();
			_tcname = strs[1].toString();
			_showingTCName = _memento.getString(MEMENTO_SHOWING);
			// With no stored showing name, the editor falls back to the main testcase.
			if (_showingTCName == null)
				_showingTCName = _tcname;
			_compTCName = _memento.getString(MEMENTO_COMPARISON);
			// The scan below only locates the matching repository and testcase and logs a debug
			// line; it sets no field.
			if (RepositoryManager.getInstance()!=null)
			{
				ObservableList tmpList = RepositoryManager.getInstance().getRepositoryList();
				if (!tmpList.isEmpty())
				{
					Iterator repoIter = tmpList.iterator();
					boolean found = false;
					while (repoIter.hasNext() && !found)
					{
						Repository tmprepo = (Repository)repoIter.next();
						if (tmprepo.getFilePath().equals(_reponame))
						{
							found = true;
							for (HTTPTestCase tc : tmprepo.getTestcaseList())
							{
								if (tc.getName().equals(_tcname))
								{
									if (_debug_progress)
										Debug.log.out("WPEditorInput(Memento) - Testcase set to "+tc.getName());
								}
									
							}
						}
					}
				}
			}
		}
	}
	
	public String getId()
	{
		return (_reponame+","+_tcname);
	}
	
	public String getRepoName()
	{
		return (_reponame);
	}
	
	public String getTcName()
	{
		return (_tcname);
	}
	
	public HTTPTestCase getTestCase() 
	{
		// Resolved fresh on each call through the repository manager; null if the repository or
		// name is unknown.
		return lookupTestcase(_tcname);
	}
	
	public Repository getRepository() 
	{
		return RepositoryManager.getInstance().getRepository(_reponame);
	}
	
	public boolean getShowIntercepts() 
	{
		return _show_intercepts;
	}
	
	/*
	 *  save state of AC intercept txns
	 */
	public void setShowIntercepts(boolean showintercepts)
	{
		_show_intercepts = showintercepts;
	}
	
	@Deprecated
	public void setComparisonTestcase(HTTPTestCase tc)
	{
		// Only the name is kept; passing null clears the comparison.
		if (tc!=null)
			_compTCName = tc.getName();
		else
			_compTCName = null;
	}
	
	public void setShowingTestcase(HTTPTestCase tc)
	{
		// A null testcase or a null name leaves the current showing name unchanged and only logs.
		if (tc == null)
		{
			Debug.log.out("WPEditorInput.setShowingTestcase - null TC");
			return;
		}
		if (_debug_progress)
			Debug.log.out("WPEditorInput.setShowingTestcase - set to "+tc.getName());
		if (tc.getName() != null)
		    _showingTCName = tc.getName();
		else
            Debug.log.out("WPEditorInput.setShowingTestcase - null TC name"+tc.toString());
	}
	
	public void setData(HTTPTestCase tc, Repository repo)
	{
		if (_debug_progress)
			Debug.log.out("WPEditorInput.setData() - tc: "+tc.getName()+" repo: "+repo.getFilePath());
		_reponame = repo.getFilePath();
		_tcname = tc.getName();
		// Without a memento, only the two names change; with one, showing and comparison names are
		// re-read and readMemento re-derives both names from id.
		if (_memento != null)
		{
			readMemento();
			initializeFromMemento();
		}
	}

	public boolean exists() 
	{
		if (_tcname != null && _reponame != null) 
			return true;
		return false;
	}

	public String getName()
	{
		// Never returns null, so a disposed or unrestored input shows an empty title.
		if (_tcname == null) return "";
		return _tcname;
	}
	
	/**
	 * Returns the name of this repository element
	 */
	public String getTestcaseName() 
	{
		return getTcName();
	}

	public void setName(String name) 
	{
		setTestcaseName(name);
	}

	public String getToolTipText()
	{
		Repository repo = getRepository();
		// A read-only repository adds a third line; a missing repository gives the two-line form.
		if (repo != null && !repo.isWriteEnabled()) {
    		return(TextFactory.getText("Testcase:") + " " + getTcName() + "\n" + 
                TextFactory.getText("Repository:") + " " + getShortRepoName() + "\n" +
                TextFactory.getText("ReadOnly1"));
		}
		else {
		    return(TextFactory.getText("Testcase:") + " " + getTcName() + "\n" + 
		    	TextFactory.getText("Repository:") + " " + getShortRepoName());
		}
	}
	
	public String getFactoryId() {
		return "com.dalvinia.plugin.wpicore.editor.WPEditorInputFactory";//$NON-NLS-1$
	}

	public void saveState(IMemento memento) {
		try {
			memento.putString(MEMENTO_KEY,getId());
			
			/*
			 *  Testcase Comparison
			 */
			if (_compTCName != null) 
			{
				memento.putString(MEMENTO_COMPARISON, _compTCName );
				if (_debug_progress)
				    Debug.log.out("WPEditorInput.saveState() - comparison testcase saved: " + _compTCName);
			}
            
			/*
			 *  SaveException
			 */			
			if ( TestManager.getInstance().getSaveException() )
			{
			    throw new IllegalArgumentException();
			}
            
			/*
			 *  Testcase Showing
			 */
			if (_showingTCName != null)
			{
				memento.putString(MEMENTO_SHOWING, _showingTCName );
				if (_debug_progress)
				    Debug.log.out("WPEditorInput.saveState() - showing testcase saved: " + _showingTCName);
			}
			
			/*
			 *  AC Intercepts Showing
			 */
            memento.putBoolean(MEMENTO_SHOW_INTERCEPTS, _show_intercepts);
            
            
		}
		catch(Exception ex)
		{
			Debug.log.out( "WPEditorInput.saveState() -", ex );
		}
	}
	
	/**
	 * Sets the name of this repository element
	 * @param name the name of the repository element
	 */
	public void setTestcaseName(String name) 
	{
		// A showing name that tracks the main testcase is renamed with it: main "login" showing
		// "login" renamed to "signin" gives showing "signin" and id "repo,signin"; a replay
		// showing name is left alone.
		if (_showingTCName.equals(_tcname))
			_showingTCName = name;
		_tcname = name;
		id = _reponame+","+_tcname;
	}
	
	/**
	 * Sets the name of the repository containing this repository element
	 * @param name the name of the repository
	 */
	public void setRepositoryName(String name) 
	{
		_reponame = name;
		id = _reponame+","+_tcname;
	}

	@Deprecated
	public HTTPTestCase getComparisonTestcase()
	{
		return findCompTestcase();
	}
	
	public HTTPTestCase getShowingTestcase()
	{
		// Equal names mean the main testcase itself is shown; otherwise the replays are searched
		// by name and null is returned when none matches.
		if (_showingTCName.equals(_tcname)) {
			return lookupTestcase(_tcname);
		}
		HTTPTestCase tc = lookupTestcase(_tcname);
		if (tc == null) return null;
		for (int i=0; i < tc.getNumberReplays(); i++)
		{
			String replayName = tc.getReplayTestcase(i).getName();
			if (replayName.equals(_showingTCName))
				return tc.getReplayTestcase(i);
		}
		return null;
	}
	
	private void findShowingTestcase()
	{
		// setShowingTestcase is passed a testcase found under this same name, so the call only
		// confirms it; with several replays of that name the last match wins.
		if (_showingTCName != null && _showingTCName.equals(_tcname)) 
		{
			HTTPTestCase tmptc = lookupTestcase(_tcname); 
			if (tmptc != null)
				setShowingTestcase(tmptc);
		}
		else if (_showingTCName != null)
		{
			HTTPTestCase tc = lookupTestcase(_tcname);
			if (tc == null) return;
			for (int i=0; i < tc.getNumberReplays(); i++)
			{
				String replayName = tc.getReplayTestcase(i).getName();
				if (replayName.equals(_showingTCName))
					setShowingTestcase(tc.getReplayTestcase(i));
			}
		}
	}
	
	private HTTPTestCase lookupTestcase(String tcname)
	{
		Repository repo = getRepository();
		if (repo == null)
			return null;
		if (tcname != null)
			return repo.getTestCase(tcname);
		return null;
	}
	
	private HTTPTestCase findCompTestcase()
	{
		HTTPTestCase mainTC = lookupTestcase(_tcname);
		HTTPTestCase compTC = null;
		// Mirrors the showing lookup: the main testcase's own name, then a replay name; null when
		// the main testcase is missing or nothing matches.
		if (_compTCName != null && _compTCName.equals(_tcname)) 
		{
			compTC = lookupTestcase(_tcname); 
			if (_debug_progress)
			    Debug.log.out("WPEditorInput.findCompTestcase() - Comparison Testcase set to "+_compTCName);
		}
		else if (_compTCName != null && mainTC != null)
		{
			for (int i=0; i < mainTC.getNumberReplays(); i++)
			{
				String replayName = mainTC.getReplayTestcase(i).getName();
				if (replayName.equals(_compTCName))
				{
					compTC = mainTC.getReplayTestcase(i);
					if (_debug_progress)
					    Debug.log.out("WPEditorInput.findCompTestcase() - Comparison Testcase set to "+_compTCName);
				}
			}
		}
		return compTC;
	}

	private void initializeFromMemento()
	{
		findShowingTestcase();
	}
	
	public void dispose()
	{
		// After this exists() is false and getName() returns an empty string.
		_compTCName = null;
		_reponame = null;
		_showingTCName = null;
		_tcname = null;
	}
	
	public String getShortRepoName()
	{
    	// With no separator lastIndexOf gives -1, so the start is 0 and the whole path is
    	// returned; "/data/repos/shop.wpr" with "/" gives "shop.wpr", and a trailing separator
    	// returns the full path.
    	int startIndex = _reponame.lastIndexOf(System.getProperty("file.separator")) + 1;
    	if (startIndex < _reponame.length())
    	{
    		return (_reponame.substring(startIndex, _reponame.length()));
    	}
    	return _reponame;
	}
	
	/**
	 * Returns the name of the repository containing this repository element
	 */
	public String getRepositoryName() 
	{
		return getRepoName();
	}



}
