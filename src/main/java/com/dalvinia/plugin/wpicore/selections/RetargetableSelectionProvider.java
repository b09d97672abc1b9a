package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * A retargetable selection provider wraps an internal selection provider that can be modified at runtime.
 * Listeners obtain the real selection from the wrapped selection provider and receive its selection events.
 * While no provider is set, {@link #setSelection(ISelection)} holds the given selection and fires an event
 * with it; the held selection is passed on to the next provider that is set.
 */
public class RetargetableSelectionProvider<P extends ISelectionProvider> implements ISelectionProvider
{
    /* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionProvider#addSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener)
	{
		if(listener==null)
			throw new NullPointerException("listener");

		_listeners=ArrayUtils.addTo(_listeners, listener);

		// The proxy listener is registered with the provider only when the first listener arrives.
		// The provider is then subscribed once, however many listeners are added.
		if(_listeners.length==1 && _provider!=null)
			_provider.addSelectionChangedListener(_retarget_listener);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionProvider#removeSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	public void removeSelectionChangedListener(ISelectionChangedListener listener)
	{
		// If the same array comes back, the listener was not registered, and nothing changes.
		ISelectionChangedListener[] removed=ArrayUtils.removeFrom(_listeners, listener);
		if(removed==_listeners)
			return;

		_listeners=removed;
		// When the last listener leaves, the proxy is unsubscribed, so the provider stops sending
		// events here.
		if(removed.length==0 && _provider!=null)
			_provider.removeSelectionChangedListener(_retarget_listener);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
	 */
	@Override
    public ISelection getSelection()
	{
		// With no provider, the held selection is returned, or StructuredSelection.EMPTY if there
		// is none, never null.
		if(_provider==null)
		{
	        if(_held_selection!=null)
	        	return _held_selection;
	        else
				return StructuredSelection.EMPTY;
		}
		else
			return _provider.getSelection();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionProvider#setSelection(org.eclipse.jface.viewers.ISelection)
	 */
	public void setSelection(ISelection selection)
	{
		// With a provider, the provider fires its own event, which reaches the listeners through
		// the proxy. Without one, the selection is held and this object fires the event itself.
		if(_provider!=null)
			_provider.setSelection(selection);
		else
		{
			_held_selection=selection;
			fireSelectionChanged(selection);
		}
	}

	/**
     * Sets a new selection provider. Detaches from the old selection provider,
     * attaches to the new one and notifies the listeners of the change.
     * 
     * @param provider
     *            the new selection provider
     */
    public void setSelectionProvider(P provider)
    {
		// Setting the same provider again, including null over null, does nothing and fires no
		// event.
		if(_provider==provider)
			return;

        // The old provider is detached before the field is replaced, and the new one is attached
        // after, because both steps work on _provider.
        if(_provider!=null)
            detachFromProvider();

		_provider=provider;

        if(provider!=null)
            attachToProvider();

		// The listeners receive the new provider's selection, or the held or empty selection when
		// the provider is null.
		providerChanged();
    }

    /**
     * This method should be called whenever the selection provider has changed.
     */
    protected void providerChanged()
    {
		if(_listeners.length>0)
			fireSelectionChanged(getSelection());
    }

    /**
     * Fires a low-level selection change to the current listeners.
     * @param selection The object to send as the selection in the event.
     */
    void fireSelectionChanged(ISelection selection)
    { fireSelectionChanged(_listeners, selection); }

    /**
     * Fires a low-level selection change to a set of ISelectionChangedListeners.
     * @param listeners The set of listeners to fire to.
     * @param selection The object to send as the selection in the event.
     */
	protected final void fireSelectionChanged(ISelectionChangedListener[] listeners, ISelection selection)
	{
		// All listeners share one event, whose source is this object and not the wrapped provider.
		SelectionChangedEvent event=new SelectionChangedEvent(this, selection);
		for(ISelectionChangedListener iscl : listeners)
		{
		    // A RuntimeException thrown by one listener is logged to the plug-in log. The loop
		    // then goes on, so the remaining listeners still get the event.
		    try
		    {
		        iscl.selectionChanged(event);
		    }
		    catch(RuntimeException re)
		    { WpiCore.getDefault().getLog().log(new Status(IStatus.ERROR, "com.dalvinia.wpicore", re.getMessage(), re)); }
		}
	}

    /**
     * This method should be called when firing a selection on behalf of this
     * object.
     * <p>
     * The default implementation of this method just calls {@link #fireSelectionChanged(ISelection)}.
     * Subclasses of this class can provide additional processing.
     * </p>
     * 
     * @param selection
     *            the selection to fire
     */
    protected void fireSelectionProviderChanged(ISelection selection)
    { fireSelectionChanged(selection); }

    /**
     * Detaches (may remove listeners, etc.) from the current selection provider.
     */
    protected void detachFromProvider()
    {
        _provider.removeSelectionChangedListener(_retarget_listener);
    }

    /**
     * Attaches (may add listeners, etc.) to the new selection provider.
     * <p>
     * The default implementation passes any held selection to the new provider
     * and, if this object has listeners, redirects the provider's events to them.
     * </p>
     */
    protected void attachToProvider()
    {
		// The held selection is passed on before the proxy is attached, so the provider's event
		// for it does not reach the listeners. providerChanged reports the selection to them
		// afterwards.
		if(_held_selection!=null)
		{
			_provider.setSelection(_held_selection);
			_held_selection=null;
		}

        if(_listeners.length>0)
            _provider.addSelectionChangedListener(_retarget_listener);
    }
    protected P _provider;

	// List of current listeners.
	private ISelectionChangedListener[] _listeners=new ISelectionChangedListener[0];

    // The selection held by this provider in case no selection provider is available.
	private ISelection _held_selection;

	// The retarget proxy listener
	private final ISelectionChangedListener _retarget_listener=new ISelectionChangedListener()
	{
		// Events from the wrapped provider are fired again with this object as their source.
		public void selectionChanged(SelectionChangedEvent event)
		{ RetargetableSelectionProvider.this.fireSelectionChanged(event.getSelection()); }
	};
}
