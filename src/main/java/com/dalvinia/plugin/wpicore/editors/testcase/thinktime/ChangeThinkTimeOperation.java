/*
 * Undoable operation that sets the think time (time delay) of every given page to one value. The
 * constructor copies the pages and records each page's current delay in an array indexed like the
 * copy. execute and redo apply the new value, undo writes the saved array back, and each step
 * refreshes the views immediately through RefreshManager.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.thinktime;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Undoable change of the think time after each of some pages of a testcase to one value. Undo
 * gives each page its own former think time back.
 */
class ChangeThinkTimeOperation extends AbstractOperation
{
	ChangeThinkTimeOperation(Collection<WebPage> pages, HTTPTestCase testcase, long thinktime)
	{
		// The testcase is only used for its name, in the operation label.
		super(TextFactory.getText("ChangeThinkTimeOperation.label", new Object[] { testcase.getName() }));
		_pages = new ArrayList<WebPage>(pages);
		_thinktime = thinktime;
		// Old values are read at construction, so a delay changed before the first execute would
		// be overwritten by undo.
		_old_thinktimes = new long[_pages.size()];
		for (int i = 0; i < _old_thinktimes.length; i++)
			_old_thinktimes[i] = _pages.get(i).getTimeDelay();
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
	{
		for (WebPage page : _pages)
			page.setTimeDelay(_thinktime);
		RefreshManager.getInstance().refreshNow();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
	{
		return execute(monitor, info);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
	{
		// The array length equals the page count, so index i always refers to the page whose delay
		// was saved at i.
		for (int i = 0; i < _old_thinktimes.length; i++)
			_pages.get(i).setTimeDelay(_old_thinktimes[i]);
		RefreshManager.getInstance().refreshNow();
		return Status.OK_STATUS;
	}

	private final List<WebPage> _pages;
	private final long _thinktime;
	private final long[] _old_thinktimes;
}
