package com.dalvinia.swt.events;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Requests a garbage collection when run, when an event is handled, or when a widget is disposed.
 */
public class GarbageCollectionResponse implements Runnable, Listener, DisposeListener
  {


    protected GarbageCollectionResponse()
      {
      }


    @Override
    public void run()
      {
        // This is only a request; the JVM may ignore it.
        System.gc();
      }


    @Override
    public void handleEvent(Event event)
      {
        run();
      }


    @Override
    public void widgetDisposed(DisposeEvent evt)
      {
        run();
      }
    
    /**
     * The instance holds no state, so it can be shared as a listener across any number of widgets.
     */
    public static final GarbageCollectionResponse INSTANCE = new GarbageCollectionResponse();

  }
