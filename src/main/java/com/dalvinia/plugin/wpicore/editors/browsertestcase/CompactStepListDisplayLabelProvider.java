/*
 * Builds the styled tag line and icon that a compact step list shows for a testcase or for one of
 * its steps. For a testcase, the line holds its name and a count of its non-step errors. For a
 * step, the global replay state, the step's last error, its edit time and its descriptor pick one
 * colour and one style for the description, with optional status and duration tags after it. Each
 * call returns a one-line list, and elements of other types get an empty line.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.jface.ColorfulTag;
import com.dalvinia.plugin.wpicore.jface.IColorfulTagLabelProvider;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseFacade;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class CompactStepListDisplayLabelProvider implements
    IColorfulTagLabelProvider
{
  /**
   * Never returns null: an element that is neither a testcase nor a step yields a list holding one
   * empty line.
   */
  @Override
  public List<List<ColorfulTag>> getColorfulTags(Object element)
  {
    List<ColorfulTag> top_line = new ArrayList<>();

    if (element instanceof BrowserTestcaseFacade)
    {
      BrowserTestcaseFacade replay = (BrowserTestcaseFacade) element;

      top_line.add(new ColorfulTag(StringUtils.limit(replay
          .getReferenceTestcase().getName(), 1000), ColorfulTag
          .plaintextStyle(ColorfulTag.TagColor.BLACK)));

      // The badge appears only for one or more non-step errors; three such errors give a red
      // filled "3 Error(s)" tag.
      if (replay.getNonStepErrors().size() != 0)
      {
        top_line
            .add(new ColorfulTag(replay.getNonStepErrors().size() + " Error(s)",
                ColorfulTag.filledStyle(ColorfulTag.TagColor.RED)));
      }
    }
    else if (element instanceof BrowserStepFacade)
    {
      /*
       * Element is a step
       */
      BrowserStepFacade step = (BrowserStepFacade) element;

      if (!step.exists())
      {
        // The step is no longer in the model; show a placeholder.
        top_line.add(new ColorfulTag("****************", ColorfulTag
            .filledStyle(ColorfulTag.TagColor.BLACK)));
        return Collections.singletonList(top_line);
      }

      com.webperfcenter.util.Error error = step.getErrorForLastExecution();

      ColorfulTag.TagColor step_color = ColorfulTag.TagColor.BLACK;

      // Each flag needs both the global app state and this step being the one replayed, so only
      // the current step shows a replay status; at most one flag can be true since the state holds
      // one value.
      boolean is_replaying = AppStateMonitor.getInstance().getState() == AppState.REPLAYING
          && step.isReplaying();
      boolean is_thinking = AppStateMonitor.getInstance().getState() == AppState.REPLAYING_THINKING
          && step.isReplaying();
      boolean is_paused = AppStateMonitor.getInstance().getState() == AppState.REPLAYING_PAUSED
          && step.isReplaying();
      // A step counts as new if edited within the highlight delay: with a 5000 ms delay at time
      // 100000, an edit at 96000 counts (96000 > 95000), one at 95000 does not.
      boolean is_new = (step.toStep().lastEditedMillis() > (System
          .currentTimeMillis() - SystemProperties.getInstance()
          .getNewItemHighlightDelay().toMilliSeconds()));

      // The colour checks run in rising priority, each overriding the last: grey for think
      // actions, green while this step replays, red when its last run failed.
      if (step.getBrowserAction() instanceof ThinkAction)
      {
        step_color = ColorfulTag.TagColor.GREY;
      }
      if (is_replaying || is_paused || is_thinking)
      {
        step_color = ColorfulTag.TagColor.GREEN;
      }
      if (error != null)
      {
        step_color = ColorfulTag.TagColor.RED;
      }

      String description = StringUtils.limit(step.toStep().getDescription(),
          120);

      // Only the first matching case adds a description tag; replay states come before errors, so
      // a replaying step with an error shows "Replaying" in red.
      if (is_replaying)
      {
        top_line.add(new ColorfulTag(description, ColorfulTag
            .outlineStyle(step_color)));

        top_line.add(new ColorfulTag(TextFactory.getText("Replaying"),
            ColorfulTag.extensionStyle(step_color)));
      }
      else if (is_thinking)
      {
        top_line.add(new ColorfulTag(description, ColorfulTag
            .outlineStyle(step_color)));

        top_line.add(new ColorfulTag(TextFactory.getText("Thinking"),
            ColorfulTag.extensionStyle(step_color)));

      }

      else if (is_paused)
      {
        top_line.add(new ColorfulTag(description, ColorfulTag
            .overlineStyle(step_color)));

        top_line.add(new ColorfulTag(TextFactory.getText("Paused"),
            ColorfulTag.parallelogramStyle(step_color)));

      }
      else if (error != null)
      {
        top_line.add(new ColorfulTag(description, ColorfulTag
            .outlineStyle(step_color)));

        top_line.add(new ColorfulTag(TextFactory.getText("Error"),
            ColorfulTag.extensionStyle(step_color)));

      }
      else if (is_new)
      {
        top_line.add(new ColorfulTag(description, ColorfulTag
            .filledStyle(ColorfulTag.TagColor.YELLOW)));
      }
      else if (StepDescriptor.DO_NOTHING.is(step))
      {
        top_line.add(new ColorfulTag(description, ColorfulTag
            .filledStyle(ColorfulTag.TagColor.GREY)));
      }
      else if (StepDescriptor.SIMPLE_COMPOSITE.is(step))
      {
        // Composite steps are set off from the others by a horizontal indent of 16.
        ColorfulTag.Style style = ColorfulTag.filledStyle(ColorfulTag.TagColor.BLUE);
        style.setHorizIndent(16);

        top_line.add(new ColorfulTag(description, style));
      }
      else
      {

        top_line.add(new ColorfulTag(description, ColorfulTag
            .plaintextStyle(step_color)));
      }

      // The duration tag is appended after whichever description tag was chosen above.
      if (!Steps.isGoalSatisfied(step))
      {
        top_line.add(new ColorfulTag(DateUtil.toSimpleSecondsString(step
            .getDuration()), ColorfulTag
            .filledStyle(ColorfulTag.TagColor.YELLOW)));
      }
    }

    return Collections.singletonList(top_line);
  }

  /**
   * Returns null for non-steps, removed steps and compound steps; the breakpoint check runs first,
   * so a compound step with a breakpoint still gets the pause icon.
   */
  @Override
  public Image getIcon(Object object)
  {
    if (object instanceof BrowserStepFacade)
    {
      BrowserStepFacade step = (BrowserStepFacade) object;
      if (!step.exists())
      {
        return null;
      }

      if (step.isBreakpoint())
      {
        return WPImageCache.getInstance().getImage(16, "pause.png");
      }

      if (step.toStep() instanceof CompoundStep)
      {
        // Compound steps get no icon
        return null;
      } 
      
      String image_name = StepDescriptor.getDescriptor(step).getImageKey();
      // A descriptor without an image key leaves the step without an icon.
      return image_name == null ? null : WPImageCache.getInstance().getImage(image_name);
    }

    return null;
  }
}
