/*
 * Builds a lightbulb button that opens a popup of suggested element locators for the step being
 * edited, and returns an editor wrapping it. The suggestions come from createChoices, which reads
 * the test case and step out of the hints map and finds the step's recorded browser event. It then
 * asks LocatorSuggestions for locators that fit that event's target element. Hints must arrive
 * before the button is useful: it starts disabled, and each hint call re-runs the provider to
 * decide whether to enable it. The popup holds the value and is given the listener passed to
 * createControl.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.locators;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.PopupEditor;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.ChoiceTable;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.Choices;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.Choosable;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.IChoiceProvider;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.LocatorSuggestions;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A magical button that will make it easier to create and modify 
 * Element Locators by suggesting likely fits for the current event.
 */
public class ElementLocatorMagicSuggestionButton implements EditorFactory<ElementLocator>
{
    @Override
    public Editor<ElementLocator> createControl(Composite parent,
                                                ChangeListener<Modification<ElementLocator>> listener)
    {
        final Button button = new Button(parent, SWT.NONE);
        button.setImage(WPImageCache.getInstance().getImage("lightbulb.png"));
        // Stays disabled until hint supplies a test case and step that can produce suggestions.
        button.setEnabled(false);
        // The popup holds the current value and hints and is given the listener that receives the
        // user's pick.
        final PopupEditor<ElementLocator> popup = new PopupEditor<ElementLocator>
           (button,
            ChoiceTable.createFactory(TextFactory.getText("No_suggestions_available"), createChoices()),
            listener);

        button.addSelectionListener(new SelectionListener()
        {
            @Override public void widgetDefaultSelected(SelectionEvent evt)
            {
                // A default selection (e.g. Enter on the focused button) opens the popup just as a
                // click does.
                widgetSelected(evt);
            }

            @Override public void widgetSelected(SelectionEvent evt)
            {
                popup.popupNow();
            }
        });

        return new Editor<ElementLocator>()
        {

            @Override
            public void hint(Map<String, Object> hints)
            {
                popup.hint(hints);
                // Null means the hints lack what is needed to look up an event, so the button is
                // disabled. An empty list still enables it, for instance when the recorded event
                // has no target element.
                if (createChoices().getChoosables(popup.getValue(), popup.getHints()) == null)
                {
                    button.setEnabled(false);
                    button.setToolTipText(TextFactory.getText("No_suggestions_available"));
                }
                else
                {
                    button.setEnabled(true);
                    button.setToolTipText(TextFactory.getText("Show_suggestions"));
                }
            }

            @Override
            public void setValue(ElementLocator locator)
            {
                // Only the popup holds the value; the button itself shows nothing of it.
                popup.setValue(locator);
            }

            @Override
            public Control getControl()
            {
                return button;
            }
        };
    }

    /**
     * A new provider is built on each call. It holds no state, so the one given to the popup and
     * the one used in hint behave alike.
     */
    private static final IChoiceProvider<ElementLocator> createChoices()
    {
        return new IChoiceProvider<ElementLocator>()
        {
            @Override
            public List<Choosable<ElementLocator>> getChoosables(ElementLocator value, Map<String,Object> hints)
            {
                // Hints are keyed by Class.toString(), which gives "class " plus the full name, so
                // whoever supplies hints must use the same keys.
                SteppedTestcase testcase = (SteppedTestcase) hints.get(SteppedTestcase.class.toString());
                Step step = (Step) hints.get(Step.class.toString());
                // Any missing piece gives null rather than an empty list, and hint reads null as
                // disabling the button.
                if (testcase == null || step == null || testcase.getRecording() == null || step.getRecordedEventId() == null)
                {
                    return null;
                }
                RecordedBrowserEvent event = testcase.getRecording().getEvent(step.getRecordedEventId());
                ArrayList<Choosable<ElementLocator>> result = new ArrayList<Choosable<ElementLocator>>();
                // An event id that no longer resolves, or an event with no target element, yields
                // an empty list.
                if (event != null && event.target_element != null)
                {
                    for (ElementLocator locator : LocatorSuggestions.suggestLocators(event.target_element))
                    {
                        // Each suggestion becomes a constant choice labelled by the locator's
                        // toString.
                        result.add(Choices.constant(locator.toString(), locator)); 
                    }
                }
                return result;
            }
        };
    }
}
