/*
 * Wraps the different Eclipse selection sources (a fixed selection, a workbench window, a part's
 * site provider, a selection service, an explicit provider) behind one attach call. That call
 * registers an ISelectionListener and returns a Runnable that undoes the registration. Apart from
 * the fixed case, each variant both registers the listener and pushes the current selection once,
 * so a new listener starts in sync instead of waiting for the next change; the window variant
 * pushes only a structured selection. Provider-based variants adapt the listener through
 * constructSelectionChangedListenerFor, and their detach Runnable removes that same adapter
 * instance. The action and widget overloads are built on the abstract attach, so each variant only
 * implements that one method.
 */
package com.dalvinia.plugin.wpicore.utils;

import com.webperfcenter.util.Debug;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Used to attach {@link ISelectionListener} to the various parts of the
 * Eclipse selection "mesh".
 */
public abstract class SelectionAttachment
{
	/**
	 * Implementations must return a Runnable that undoes exactly this registration; callers keep
	 * it and run it to stop notifications.
	 */
	public abstract Runnable attach (ISelectionListener selection_listener); // returns the detach mechanism

	public final Runnable attach (BaseSelectionListenerAction action)
	{
		// The action only ever sees structured selections, because the adapter drops every other
		// kind.
		return this.attach (constructSelectionListenerFor (action));
	}

	public void attach (ISelectionListener selection_listener, Widget disposer)
	{
		// Detaching is tied to the widget's disposal, so the listener lives as long as the widget;
		// nothing is returned because the dispose listener owns the detach Runnable.
		final Runnable r = this.attach (selection_listener);
		disposer.addDisposeListener (new DisposeListener ()
		{
			@Override
			public void widgetDisposed (DisposeEvent event)
			{
				r.run ();
			}
		});
	}

	public boolean isFixed ()
	{
		// Of the variants shown, only fixedSelection overrides this to true, which lets callers
		// tell a constant selection from a live one.
		return false;
	}

	public static SelectionAttachment fixedSelection (final IStructuredSelection selection)
	{
		class FixedSelection extends SelectionAttachment
		{
			@Override
			public Runnable attach (ISelectionListener listener)
			{
				// The selection is delivered once, synchronously, with a null part; nothing can
				// change it later, so the returned detach does nothing.
				listener.selectionChanged (null, selection);
				return new Runnable ()
				{
					@Override
					public void run ()
					{
						// nothing;
					}
				};
			}

			@Override
			public boolean isFixed ()
			{
				return true;
			}
		};
		return new FixedSelection ();
	}

	public static SelectionAttachment attachedTo (final IWorkbenchWindow window)
	{
		class SelectionAttachedTo extends SelectionAttachment
		{
			@Override
			public Runnable attach (final ISelectionListener listener)
			{
				window.getSelectionService ().addSelectionListener (listener);
				// Replays the window's current selection so the listener starts in sync; a
				// non-structured or null selection is skipped rather than passed on.
				final ISelection selection = window.getSelectionService ().getSelection ();
				// A listener that throws during this first push is logged, not propagated, so it
				// stays registered and the detach Runnable is still returned.
				try
				{
					if (selection instanceof IStructuredSelection)
					{
						listener.selectionChanged (null, (IStructuredSelection) selection);
					}
				}
				catch (RuntimeException e)
				{
					Debug.log.out ("Exception after knowingly calling a method with an invalid argument - ", e);
				}
				return new Runnable ()
				{
					@Override
					public void run ()
					{
						this.detatch (listener);
					}

					private void detatch (ISelectionListener listener)
					{
						window.getSelectionService ().removeSelectionListener (listener);
					}
				};
			}
		}
		return new SelectionAttachedTo ();
	}

	public static SelectionAttachment attachedTo (final IWorkbenchPart part)
	{
		class SelectionAttachedTo extends SelectionAttachment
		{
			@Override
			public Runnable attach (final ISelectionListener listener)
			{
				// The adapter is created once per attach and captured by the detach Runnable, so
				// removal targets the same instance that was added.
				final ISelectionChangedListener changed_listener = constructSelectionChangedListenerFor (part, listener);
				// The current selection is pushed before the adapter is registered; the cast
				// requires the site's provider to hold an IStructuredSelection, otherwise a
				// ClassCastException is thrown before anything is registered.
				listener.selectionChanged (part, (IStructuredSelection) part.getSite ().getSelectionProvider ()
						.getSelection ());
				return this.attach (changed_listener);
			}

			/**
			 * Private overload chosen by argument type; taking an ISelectionChangedListener keeps
			 * it distinct from the public attach.
			 */
			private Runnable attach (final ISelectionChangedListener changed_listener)
			{
				part.getSite ().getSelectionProvider ().addSelectionChangedListener (changed_listener);
				return new Runnable ()
				{
					@Override
					public void run ()
					{
						this.detatch (changed_listener);
					}

					private void detatch (ISelectionChangedListener listener)
					{
						part.getSite ().getSelectionProvider ().removeSelectionChangedListener (listener);
					}
				};
			}
		}
		return new SelectionAttachedTo ();
	}

	public static SelectionAttachment attachedTo (final ISelectionService selection_service)
	{
		class SelectionAttachedTo extends SelectionAttachment
		{
			@Override
			public Runnable attach (final ISelectionListener listener)
			{
				selection_service.addSelectionListener (listener);
				try
				{
					// Unlike the window variant, this passes the service's selection on whatever
					// its type, including null.
					listener.selectionChanged (null, selection_service.getSelection ());
				}
				catch (RuntimeException e)
				{
					Debug.log.out ("Exception after knowingly calling a method with an invalid argument - ", e);
				}
				return new Runnable ()
				{
					@Override
					public void run ()
					{
						detatch (listener);
					}
				};
			}

			protected void detatch (ISelectionListener listener)
			{
				selection_service.removeSelectionListener (listener);
			}
		}
		return new SelectionAttachedTo ();
	}

	public static SelectionAttachment attachedTo (final ISelectionProvider selection_provider,
			final IWorkbenchPart part)
	{
		// Checked when the attachment is built, so a missing provider fails here rather than at
		// the first attach; part may be null and is simply handed on to the listener.
		if (selection_provider == null)
		{
			throw new NullPointerException ("selection_provider");
		}
		class SelectionAttachedTo extends SelectionAttachment
		{
			@Override
			public Runnable attach (final ISelectionListener listener)
			{
				final ISelectionChangedListener change_listener = constructSelectionChangedListenerFor (part, listener);
				selection_provider.addSelectionChangedListener (change_listener);
				try
				{
					// The initial push names the given part as its source, matching what the
					// adapter reports on later changes.
					listener.selectionChanged (part, selection_provider.getSelection ());
				}
				catch (RuntimeException e)
				{
					Debug.log.out ("Exception after knowingly calling a method with an invalid argument - ", e);
				}
				return new Runnable ()
				{
					@Override
					public void run ()
					{
						detatch (change_listener);
					}
				};
			}

			protected void detatch (ISelectionChangedListener listener)
			{
				selection_provider.removeSelectionChangedListener (listener);
			}
		}
		return new SelectionAttachedTo ();
	}

	public static final ISelectionListener constructSelectionListenerFor (final BaseSelectionListenerAction action)
	{
		return new ISelectionListener ()
		{
			@Override
			public void selectionChanged (IWorkbenchPart w, ISelection selection)
			{
				// Non-structured selections, and null, fail the instanceof test and leave the
				// action untouched.
				if (selection instanceof IStructuredSelection)
				{
					action.selectionChanged ((IStructuredSelection) selection);
				}
			}
		};
	}

	public static final ISelectionChangedListener constructSelectionChangedListenerFor (final IWorkbenchPart part,
			final ISelectionListener listener)
	{
		return new ISelectionChangedListener ()
		{
			@Override
			public void selectionChanged (SelectionChangedEvent evt)
			{
				// Turns the viewer-level event into the workbench-level callback, supplying the
				// captured part because SelectionChangedEvent carries no workbench part.
				listener.selectionChanged (part, evt.getSelection ());
			}
		};
	}
}
