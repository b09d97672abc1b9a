/*
 * Shows the state of the load test run by LoadtestController: a status line with a halt button,
 * users and errors counts, a percent bar with its label, and an embedded LoadTestControlPanel.
 * Process events arrive through update, and live samples of the test summary metric set arrive
 * through sampleAdded. The first type-1 event only subscribes to the summary set and looks up the
 * metric indexes. Later events set the status text and progress, and a type-2 event at 100 percent
 * hides the halt button and unsubscribes. Last-shown values skip redundant updates, and every
 * widget change goes through AsyncUpdater.
 */
package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadTestControlPanel;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class LoadtestStatusPanel extends Composite implements iProcessListener, MetricSetListener
   {
   public LoadtestStatusPanel(Composite parent, Font title_font)
      {
      super(parent, 0);
      
      // A single column; each row below fills the panel's width.
      GridLayout top_layout = new GridLayout(1, true);
      top_layout.marginTop = 1;
      setLayout(top_layout);

      Label title = new Label(this, SWT.CENTER);
      title.setText(TextFactory.getText("Load_Test"));
      title.setFont(title_font);
      title.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

      // In this row the status label grows, and the halt button keeps its natural size.
      Composite qual_status_bar = new Composite(this, 0);
      qual_status_bar.setLayout(new GridLayout(2, false));
      qual_status_bar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      _status_label = new Label(qual_status_bar, SWT.LEFT);
      _status_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      
      _halt_button = new ImageButton(qual_status_bar, WPImageCache.getInstance().getImage("halt.png"));
      _halt_button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
      _halt_button.setToolTipText(TextFactory.getText("LoadTestStatus.halt_tip"));
      // The button stays hidden until update sees a stopping event below 100 percent.
      _halt_button.setVisible(false);
      _halt_button.addSelectionListener(new SelectionAdapter()
         {
         public void widgetSelected(SelectionEvent evt)
            {
            // A click asks the controller singleton to halt the test.
            LoadtestController.getInstance().halt();
            }
         });

      Composite quan_status_bar = new Composite(this, 0);
      // FillLayout splits the row evenly, with the users count left-aligned and the errors count
      // right-aligned.
      quan_status_bar.setLayout(new FillLayout(SWT.HORIZONTAL));
      quan_status_bar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      _users_label = new Label(quan_status_bar, SWT.LEFT);
      _errors_label = new Label(quan_status_bar, SWT.RIGHT);

      _status_bar = new ProgressBar(this, SWT.SMOOTH|SWT.HORIZONTAL);
      // No maximum is set here, because update passes 100 as the maximum with each percent.
      _status_bar.setMinimum(0);
      _status_bar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      
      _progress_label = new Label(this, SWT.CENTER);
      _progress_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      
      new LoadTestControlPanel(true).createControl(this);

      LoadtestController controller = LoadtestController.getInstance();
      // The panel is added as a listener here and removed again on dispose, so the controller
      // stops notifying a disposed panel.
      controller.addListener(this);
      addDisposeListener(new DisposeListener()
         {
         public void widgetDisposed(DisposeEvent e)
            {
            LoadtestController.getInstance().removeListener(LoadtestStatusPanel.this);
            }
         });
      // Brings the panel in line with the controller's current state. The event is built from the
      // status minus one, floored at zero, so status 0 or 1 gives 0 and status 2 gives 1, with 0
      // as the last argument.
      update(new ProcessEvent(controller, Math.max(0, (controller.getStatus() - 1)), 0));
      }
      
   private String getStatusLabelPrefix(int type)
      {
      // An out-of-range type gives an empty string. Type 0 returns the null entry at index 0.
      if ((_status_type_texts.length <= type) || (0 > type))
         return "";
      return _status_type_texts[type];
      }
   
   private void updateLabels(int users, int errors)
      {
      // Each count repaints only when it changes; the -1 starting values make the first call
      // repaint both labels, even with zeros.
      if (users != _users)
         {
         _updater.updateLabel(_users_label, _users_text.format(new Object[] { Integer.valueOf(users) }));
         _users = users;
         }
      if (errors != _errors)
         {
         _updater.updateLabel(_errors_label, _errors_text.format(new Object[] { Integer.valueOf(errors) }));
         _errors = errors;
         }
      }

   /**
    * {@inheritDoc}
    * 
    * Not called on the SWT thread; widget updates go through the AsyncUpdater.
    */   
   public void sampleAdded(IMetricSet metrics, ISample sample)
      {
      // If the failures metric is null, the whole sample is ignored, including the users count.
      int users = ((Number) sample.getMetric(_users_metric_index)).intValue();
      Number failures_metric = ((Number) sample.getMetric(_failures_metric_index));
      if (failures_metric != null)
         {
         int errors = failures_metric.intValue();
         updateLabels(users, errors);
         }      
      }
   
   /**
    * {@inheritDoc}
    * 
    * Not called on the SWT thread; widget updates go through the AsyncUpdater.
    */   
   public void update(ProcessEvent event)
      {
      LoadtestController controller = LoadtestController.getInstance();
      // first "running" event: subscribe to the summary metric set
      if ((event.getType() == 1) && (_summary_set == null))
         {
         TestSummaryMetricDefinition summary_def = controller.getTestResult().getDefinition()
                             .getTestSummaryDefinition();
         // The set is found by the same id used for the subscription and is kept so the stop
         // branch can unsubscribe by its id.
         _summary_set = controller.getTestResult().getMetricSetMap().getSet(summary_def.getSetId());
         LiveMetricService.getActiveInstance().subscribeTo(summary_def.getSetId(), this);
         // These indexes select values from each sample in sampleAdded.
         _users_metric_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
         _failures_metric_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);
         // Shows zero users and zero errors as soon as the subscription is made.
         updateLabels(0, 0);
         // Returning here means the subscribing event never touches the status text or the
         // progress.
         return;
         }
         
      String msg = event.getMessage();
      // A null or empty message falls back to the prefix for the event type.
      if ((msg == null) || (msg.length() == 0))
         {
         msg = getStatusLabelPrefix(event.getType());
         }
      _updater.updateLabel(_status_label, msg);
      int percent = event.getPercentFinished();
      if (percent != _progress)
         {
         _updater.updateProgress(_status_bar, percent, 100);
         // The percent is passed as a fraction, so 45 is given to the pattern as 0.45.
         _updater.updateLabel(_progress_label, _progress_text.format(new Object[] { percent/100.0 }));
         _progress = percent;
         }
      // type 2: stopping
      if (event.getType() == 2)
         {
         // Once stopping reaches 100 percent, the halt button is hidden and the status is
         // replaced. The subscription is also dropped and _summary_set is set to null, so a later
         // type-1 event subscribes again.
         if (percent >= 100)
            {
            _updater.updateVisibility(_halt_button, false);
            _updater.updateLabel(_status_label, TextFactory.getText("Test_stopped"));
            if (_summary_set != null)
               {
               LiveMetricService.getActiveInstance().unsubscribeFrom(_summary_set.getSetId(), this);
               _summary_set = null;
               _users_metric_index = _failures_metric_index = -1;
               }
            }
         else if (_last_state != 2)
            {
            // The halt button is shown only when the panel first enters the stopping state, not on
            // repeated stopping events.
            _updater.updateVisibility(_halt_button, true);
            }
         }
      // Records the event type so the next stopping event can tell whether it is repeated.
      _last_state = event.getType();
      }
   
   private final AsyncUpdater _updater = AsyncUpdater.getInstance();
   private final Label _users_label;
   private final Label _errors_label;
   private final Label _progress_label;
   private final Label _status_label;
   private final ImageButton _halt_button;
   private final ProgressBar _status_bar;
   /**
    * A value of -1 means nothing has been shown yet.
    */
   private int _progress = -1;
   private int _users = -1;
   private int _errors = -1;
   private int _last_state = -1;
   private int _users_metric_index = -1;
   private int _failures_metric_index = -1;
   private IMetricSet _summary_set;

   private final MessageFormat _users_text   = new MessageFormat(TextFactory.getText("LoadTestStatus.label.users"));
   private final MessageFormat _errors_text  = new MessageFormat(TextFactory.getText("LoadTestStatus.label.errors"));
   private final MessageFormat _progress_text= new MessageFormat(TextFactory.getText("LoadTestStatus.label.progress"));

   /**
    * Indexed by event type: 0 has no text, 1 is running and 2 is stopping, and each text gets a
    * trailing space.
    */
   private final String[] _status_type_texts =
      {
      null,
      TextFactory.getText("Running_test") + ' ',
      TextFactory.getText("LoadTestStatus.stopping") + ' ',
      };
   }
