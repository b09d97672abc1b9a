/*
 * Keeps its own array of post-selection listeners and a single forwarding listener, which it
 * registers with the wrapped provider only while that array is non-empty. Attaching, detaching,
 * and adding the first or removing the last listener keep that registration in step; the inherited
 * fireSelectionChanged delivers each event.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.util.ArrayUtils;

import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * A {@link RetargetableSelectionProvider} that also passes on the post selection events of the
 * wrapped provider, with this object as their source.
 */
public class RetargetablePostSelectionProvider<P extends IPostSelectionProvider> extends RetargetableSelectionProvider<P>
	implements IPostSelectionProvider
{
	public void addPostSelectionChangedListener(ISelectionChangedListener listener)
	{
		if(listener==null)
			throw new NullPointerException("listener");
		// addTo gives a new array, which is assigned; the forwarding listener goes onto the
		// provider only on the change from no listeners to one.
		_post_listeners=ArrayUtils.addTo(_post_listeners, listener);
		if(_post_listeners.length==1 && _provider!=null)
			_provider.addPostSelectionChangedListener(_post_retarget_listener);
	}

	public void removePostSelectionChangedListener(ISelectionChangedListener listener)
	{
		ISelectionChangedListener[] removed=ArrayUtils.removeFrom(_post_listeners, listener);
		// The same array back means the listener was not registered, so nothing changes.
		if(removed==_post_listeners)
			return;
		_post_listeners=removed;
		// Taken off the provider when the last listener leaves, so the provider stops calling this
		// object.
		if(removed.length==0 && _provider!=null)
			_provider.removePostSelectionChangedListener(_post_retarget_listener);
	}

	/**
	 * Without a provider, the held selection is also reported as a post selection.
	 */
	@Override
	public void setSelection(ISelection selection)
	{
		super.setSelection(selection);
		if(_provider==null)
			fireSelectionChanged(_post_listeners, selection);
	}

	@Override
	protected void providerChanged()
	{
		super.providerChanged();
		// After a retarget, post listeners hear the selection that is current after the change at
		// once.
		if(_post_listeners.length>0)
			fireSelectionChanged(_post_listeners, getSelection());
	}

	@Override
	protected void detachFromProvider()
	{
		super.detachFromProvider();
		_provider.removePostSelectionChangedListener(_post_retarget_listener);
	}

	@Override
	protected void attachToProvider()
	{
		super.attachToProvider();
		// Same rule as when adding: with no listeners, nothing is registered on the new provider.
		if(_post_listeners.length>0)
			_provider.addPostSelectionChangedListener(_post_retarget_listener);
	}

	private ISelectionChangedListener[] _post_listeners=new ISelectionChangedListener[0];

	private final ISelectionChangedListener _post_retarget_listener=new ISelectionChangedListener()
	{
		public void selectionChanged(SelectionChangedEvent event)
		{ fireSelectionChanged(_post_listeners, event.getSelection()); }
	};
}
