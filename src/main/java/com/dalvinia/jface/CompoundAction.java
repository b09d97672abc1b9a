package com.dalvinia.jface;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Event;

/**
 * Compound of one or more actions.  Running this action runs each sub-action
 * in turn; the sub-actions' enabled states determine whether this action
 * itself is enabled.
 */
public class CompoundAction extends Action
{
	/**
	 * New instance based on the passed-in sub-actions.
	 */
	public CompoundAction(IAction... actions)
	{
		// At least one sub-action is required; otherwise IllegalArgumentException is thrown.
		Assert.isLegal(actions.length >= 1);
		_subactions = actions;
		IPropertyChangeListener listener = new IPropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent event)
			{
				// Only changes to "enabled" affect this action; other properties are ignored.
				if("enabled".equals(event.getProperty()))
					updateEnabled();
			}
		};
		for(IAction action: _subactions)
			action.addPropertyChangeListener(listener);
		updateEnabled();
	}
	
	@Override
	public void run()
	{
		for(IAction action: _subactions)
			action.run();
	}
	
	@Override
	public void runWithEvent(Event evt)
	{
		for(IAction action: _subactions)
			action.runWithEvent(evt);
	}
	
	/**
	 * Enabled only when every sub-action is enabled. The first disabled one settles it.
	 */
	void updateEnabled()
	{
		for(IAction action: _subactions)
		{
			if(!action.isEnabled())
			{
				setEnabled(false);
				return;
			}
		}
		setEnabled(true);
	}
	private final IAction[] _subactions;
}
