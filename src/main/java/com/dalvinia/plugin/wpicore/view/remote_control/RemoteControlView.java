/*
 * Builds a view of four titled groups stacked in one column (recording, replay, real-browser
 * replay and load test), each holding a toolbar of playback and recording actions.
 * createPartControl makes a single ActionContributionItemFactory, set to show text labels and
 * given a selection attachment bound to the workbench window's selection service. It passes that
 * factory to every section builder, so all wrapped actions come from the same configured factory.
 * Each builder overwrites _toolbar with its own toolbar control, so after construction the field
 * holds the load test toolbar, which setFocus uses.
 */
package com.dalvinia.plugin.wpicore.view.remote_control;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.actions.NewRecordingAction;
import com.dalvinia.plugin.wpicore.playback.actions.PauseBrowserReplayAction;
import com.dalvinia.plugin.wpicore.playback.actions.PauseReplayAction;
import com.dalvinia.plugin.wpicore.playback.actions.PlayAction;
import com.dalvinia.plugin.wpicore.playback.actions.PlayBrowserAction;
import com.dalvinia.plugin.wpicore.playback.actions.PlayModes;
import com.dalvinia.plugin.wpicore.playback.actions.RewindReplayAction;
import com.dalvinia.plugin.wpicore.playback.actions.StartLoadTestAction;
import com.dalvinia.plugin.wpicore.playback.actions.StopBrowserReplayAction;
import com.dalvinia.plugin.wpicore.playback.actions.StopLoadtestAction;
import com.dalvinia.plugin.wpicore.playback.actions.StopRecordingAction;
import com.dalvinia.plugin.wpicore.playback.actions.StopReplayAction;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.part.ViewPart;

public class RemoteControlView extends ViewPart
{
   /**
    * Reassigned by every section builder; only the toolbar built last in createPartControl stays
    * here and receives focus.
    */
   private ToolBar _toolbar;
   
   public static final String ID = "com.dalvinia.plugin.wpicore.view.remote_control.RemoteControlView";
   
   public RemoteControlView()
   {
   }

   public void createPartControl(Composite parent)
   {
      // One attachment to the window's selection service, shared by every section through the
      // factory below.
      SelectionAttachment selection = SelectionAttachment.attachedTo(this.getSite().getWorkbenchWindow().getSelectionService());
      ActionContributionItemFactory factory = new ActionContributionItemFactory();
      // JFace MODE_FORCE_TEXT shows the action's text even when it also has an image.
      factory.setMode(ActionContributionItem.MODE_FORCE_TEXT);
      factory.setSelectionAttachment(selection);
      
      // A single-column grid, so the groups stack top to bottom in the order of the calls below.
      parent.setLayout(new GridLayout(1, false));
      
      // This call order fixes the visual order of the groups and also decides which toolbar ends
      // up in _toolbar (the last one, load test).
      createRecordingSection(parent, factory);
      createReplaySection(parent, factory);
      createRealBrowserReplaySection(parent, factory);
      createLoadTestSection(parent, factory);
   }
   
   private void createReplaySection(Composite parent, ActionContributionItemFactory factory)
   {
      Group replay_controls = new Group(parent, SWT.NONE);
      replay_controls.setText("Replay");
      // Fills and grabs horizontal space but not vertical, so each group is only as tall as its
      // toolbar.
      replay_controls.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      replay_controls.setLayout(new FillLayout());
      ToolBarManager tb = new ToolBarManager();
      
      // Five play buttons that differ only in the PlayModes value they are given.
      tb.add(factory.wrap(new PlayAction(24, PlayModes.playWithLimitedThinkTime())));
      tb.add(factory.wrap(new PlayAction(24, PlayModes.playWithoutThinkTime())));
      tb.add(factory.wrap(new PlayAction(24, PlayModes.playNextPage())));
      tb.add(factory.wrap(new PlayAction(24, PlayModes.playNextTransaction())));
      tb.add(factory.wrap(new PlayAction(24, PlayModes.playWithRecordedThinkTime())));
      tb.add(factory.wrap(new PauseReplayAction()));
      tb.add(factory.wrap(new StopReplayAction()));
      tb.add(factory.wrap(new RewindReplayAction(24)));
     
      // The toolbar is created inside the group; FillLayout stretches it across the group's width.
      _toolbar = tb.createControl(replay_controls);
   }
   
   private void createRealBrowserReplaySection(Composite parent, ActionContributionItemFactory factory)
   {
      Group replay_controls = new Group(parent, SWT.NONE);
      replay_controls.setText("Real Browser Replays");
      replay_controls.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      replay_controls.setLayout(new FillLayout());
      ToolBarManager tb = new ToolBarManager();
      
      tb.add(factory.wrap(new PlayBrowserAction(PlayModes.playWithLimitedThinkTime())));
      tb.add(factory.wrap(new PlayBrowserAction(PlayModes.playNextPage())));
      tb.add(factory.wrap(new PauseBrowserReplayAction()));
      tb.add(factory.wrap(new StopBrowserReplayAction()));
     
      _toolbar = tb.createControl(replay_controls);
   }
   
   private void createRecordingSection(Composite parent, ActionContributionItemFactory factory)
   {
      Group recording_controls = new Group(parent, SWT.NONE);
      recording_controls.setText("Recording");
      recording_controls.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      recording_controls.setLayout(new FillLayout());
      ToolBarManager tb = new ToolBarManager();
      
      // The action's text is replaced with the localized "Record" label, which the forced-text
      // mode then shows.
      NewRecordingAction new_recording = new NewRecordingAction(24, true);
      new_recording.setText(TextFactory.getText("Record"));
      tb.add(factory.wrap(new_recording));
      tb.add(factory.wrap(new StopRecordingAction()));
      
      _toolbar = tb.createControl(recording_controls);
   }
   
   private void createLoadTestSection(Composite parent, ActionContributionItemFactory factory)
   {
      Group recording_controls = new Group(parent, SWT.NONE);
      recording_controls.setText("Load Test");
      recording_controls.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      recording_controls.setLayout(new FillLayout());
      ToolBarManager tb = new ToolBarManager();
      
      tb.add(factory.wrap(new StartLoadTestAction(24)));
      tb.add(factory.wrap(new StopLoadtestAction()));
      
      _toolbar = tb.createControl(recording_controls);
   }

   public void setFocus()
   {
      // Only the last-built toolbar gets focus; the other three are reached by normal traversal.
      _toolbar.setFocus();
   }
}
