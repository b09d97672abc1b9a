/*
 * Shows JVM heap use as a label and a bar of used against maximum heap in whole megabytes, plus a
 * tooltip with exact byte figures and a button that requests garbage collection. The constructor
 * starts a MemoryUpdater thread, which calls updateDisplay every two seconds until the panel is
 * disposed. updateDisplay reads the Runtime figures and sends only changed values through
 * AsyncUpdater.
 */
package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.text.NumberFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class MemoryStatusPanel extends Composite implements SelectionListener
   {
   public MemoryStatusPanel(Composite parent, Font title_font)
      {
      super(parent, 0);
      
      // Two equal columns. The title, status label and bar span both, and the bottom row puts the
      // spacer on the left and the button on the right.
      GridLayout top_layout = new GridLayout(2, true);
      setLayout(top_layout);

      Label title = new Label(this, SWT.CENTER);
      title.setText(TextFactory.getText("Memory"));
      title.setFont(title_font);
      GridData layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
      layout.grabExcessHorizontalSpace = true; 
      layout.grabExcessVerticalSpace = false;
      layout.horizontalSpan = 2;
      title.setLayoutData(layout);
      
      _status_label= new Label(this, SWT.CENTER);
      // The title, the status label and the bar each get their own GridData, and each spans both
      // columns.
      layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
      layout.grabExcessHorizontalSpace = true;
      layout.horizontalSpan = 2;
      _status_label.setLayoutData(layout);
      _status_bar = new ProgressBar(this, SWT.SMOOTH | SWT.HORIZONTAL);
      _status_bar.setMinimum(0);
      layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
      layout.grabExcessHorizontalSpace = true;
      layout.horizontalSpan = 2;
      _status_bar.setLayoutData(layout);

      // The spacer grabs the extra width, which pushes the button to the right edge.
      Spacer spacer = new Spacer(this, 5, 5);
      layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
      layout.grabExcessHorizontalSpace = true; 
      spacer.setLayoutData(layout);

      ImageButton gc_button = new ImageButton(this, WPImageCache.getInstance().
                                 getImage("garbage_collect.png"));
      layout = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
      gc_button.setLayoutData(layout);
      gc_button.setToolTipText(TextFactory.getText("MemoryStatus.tooltip"));
      gc_button.addSelectionListener(this);
      
      _updater = AsyncUpdater.getInstance();
      // Creating MemoryUpdater starts the polling thread, so it comes last: updateDisplay needs
      // _updater and the widgets to be set already.
      _memory_updater = new MemoryUpdater(this);
      }

   public void widgetDefaultSelected(SelectionEvent e)
      {
      }
   public void widgetSelected(SelectionEvent e)
      {
      // Only requests a collection; any effect shows up at the next poll.
      System.gc();
      }
   
   protected void updateDisplay()
      {
      Runtime runtime = Runtime.getRuntime();
      // Here total is maxMemory, the limit the heap can grow to, while used is the allocated
      // memory minus the free memory.
      long total = runtime.maxMemory();
      long used = runtime.totalMemory() - runtime.freeMemory();      
      
      // The tooltip is refreshed only when the exact byte values change.
      if ((total != _total) || (used != _used))
         {
         String tooltip = TextFactory.getText("MemoryStatus.used",
               new Object[] { NumberFormatter.formatLong(used), NumberFormatter.formatAsBytesString(total) });
         _updater.updateTooltip(_status_bar, tooltip);
         _total = total;
         _used = used;
         }
      
      // MEG is a float, so the division is done in float and then truncated; 1,572,864 bytes gives
      // 1, and 268,435,456 gives 256.
      int total_short = (int)(total / MEG);
      int used_short = (int)(used / MEG);
      // The label and bar repaint only when the whole-megabyte values change; both fields start at
      // 0.
      if ((total_short != _total_short) || (used_short != _used_short))
         {
         String message = TextFactory.getText("MemoryStatus.used",
               new Object[] { NumberFormatter.formatAsMeg(used_short), NumberFormatter.formatAsMeg(total_short) });
         _updater.updateLabel(_status_label, message);
         // The bar's range becomes 0 to the maximum heap in megabytes.
         _updater.updateProgress(_status_bar, used_short, total_short);
         _total_short = total_short;
         _used_short = used_short;
         }
      }
   
   /**
    * Updates the memory status display on a secondary thread.  
    * 
    * @see #updateDisplay
    */
   class MemoryUpdater extends Thread implements DisposeListener
      {
      public MemoryUpdater(MemoryStatusPanel panel)
         {
         _panel = panel;
         // The listener is registered before start, so the thread is already tied to the panel's
         // disposal when it begins running.
         panel.addDisposeListener(this);
         start();
         }

      public void run()
         {
         // The flag is checked once per pass, so after disposal at most one more updateDisplay
         // runs and the loop ends within about two seconds.
         while (!_stop)
            {
            _panel.updateDisplay();
            try
               {
               sleep(2000);
               }
            catch (Exception e)
               {
               // Any exception from sleep, including an interrupt, is printed and the loop goes
               // on.
               System.out.println(e);
               }
            }
         }
      
      public void widgetDisposed(DisposeEvent evt)
         {
         _stop = true;
         }
      
      MemoryStatusPanel _panel;
      /**
       * volatile makes the write from the dispose callback visible to the polling thread.
       */
      private volatile boolean _stop = false;
      }
   
   private Label _status_label;
   private ProgressBar _status_bar;
   private AsyncUpdater _updater;
   private MemoryUpdater _memory_updater;
   private long _total;
   private long _used;
   private int _total_short;
   private int _used_short;

   /**
    * The number of bytes in one megabyte, 2^20.
    */
   private static final float MEG = 1048576;
   }
