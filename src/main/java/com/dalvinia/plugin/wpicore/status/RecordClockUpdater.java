/*
 * A thread that shows the time elapsed since a start time in a label, refreshing about every 130
 * ms through AsyncUpdater. It stops on shutdown, on an interrupt, or when the label is disposed.
 * The constructor attaches the thread to the label as a dispose listener through
 * AsyncUpdater.asyncIfNotDisposed, and shutdown detaches it the same way. The caller must call
 * start.
 */
package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.util.DateUtil;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Label;

class RecordClockUpdater extends Thread implements DisposeListener
   {
   public RecordClockUpdater(long start_time, Label label, AsyncUpdater updater)
      {
      _start_time = start_time;
      _label = label;
      _updater = updater;
      // The listener is attached through AsyncUpdater.asyncIfNotDisposed rather than by calling
      // addDisposeListener directly.
      AsyncUpdater.asyncIfNotDisposed(label, new Runnable()
         {
         public void run() { _label.addDisposeListener(RecordClockUpdater.this); }
         });
      }
   
   public void run()
      {
      while (!_quit)
         {
         // Formats the milliseconds since _start_time as a duration string and sends it to the
         // label.
         _updater.updateLabel(_label, DateUtil.toDurationString(System.currentTimeMillis() - _start_time, 0));
         try
            {
            sleep(130);
            }
         catch (InterruptedException e)
            {
            // An interrupt ends the thread at once, without going through shutdown.
            return;
            }
         }
      }

   public void shutdown()
      {
      _quit = true;
      AsyncUpdater.asyncIfNotDisposed(_label, new Runnable() 
         {
         public void run()
            { _label.removeDisposeListener(RecordClockUpdater.this); } 
         });
      }

   public void widgetDisposed(DisposeEvent evt)
      {
      shutdown();
      }

   /**
    * volatile makes a shutdown from another thread visible to the loop.
    */
   private volatile boolean _quit = false;
   private long _start_time;
   final Label _label;
   private AsyncUpdater _updater;
   }
