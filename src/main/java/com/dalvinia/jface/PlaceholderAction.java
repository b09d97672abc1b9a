/*
 * Stands in for a real action until a delegate is set. It starts disabled, then mirrors the
 * delegate's enabled and checked state through a property-change listener. Run calls and enable or
 * check changes are forwarded to the delegate, and while there is none, running does nothing.
 */
package com.dalvinia.jface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Event;

/**
 * General-purpose action that forwards to another
 * action when implemented.
 */
public class PlaceholderAction extends Action
{
	public PlaceholderAction(String text)
	{
		super(text);
		init();
	}

	public PlaceholderAction(String text, ImageDescriptor image)
	{
		super(text, image);
		init();
	}

	public PlaceholderAction(String text, int style)
	{
		super(text, style);
		init();
	}
	
	private void init()
	{
		// At this point _handler is still null, so only this action's own state changes.
		setEnabled(false);
	}

	@Override
	public boolean isHandled()
	{
		// With no delegate the action reports itself as unhandled.
		return _handler != null && _handler.isHandled();
	}
	
	/**
	 * Sets the delegate action.
	 */
	public void setHandler(IAction handler)
	{
		if(_handler != null)
			_handler.removePropertyChangeListener(_listener);
		_handler = handler;
		if(handler != null)
		{
			// State is copied before listening, so the placeholder matches the new delegate at
			// once.
			refreshState();
			handler.addPropertyChangeListener(_listener);
		}
		else
			super.setEnabled(false);
	}
	
	/**
	 * Detaches from the current handler (if any) and clears the handler.
	 */
	public void dispose()
	{
		setHandler(null);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		if(_handler != null)
			_handler.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	@Override
	public void setChecked(boolean checked)
	{
		if(_handler != null)
			_handler.setChecked(checked);
		super.setChecked(checked);
	}

	@Override
	public void run()
	{
		if(_handler != null)
			_handler.run();
	}

	@Override
	public void runWithEvent(Event evt)
	{
		if(_handler != null)
			_handler.runWithEvent(evt);
	}

	void refreshState()
	{
		// These go to super so values read from the delegate are not written back to it.
		super.setEnabled(_handler.isEnabled());
		super.setChecked(_handler.isChecked());
	}
	
	private final IPropertyChangeListener _listener = new IPropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			refreshState();
		}
	};
	private IAction _handler;
}
