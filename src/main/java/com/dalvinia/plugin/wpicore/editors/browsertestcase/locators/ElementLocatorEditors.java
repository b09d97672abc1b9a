/*
 * Builds the locator editor as a choice multiplexer, with a none choice plus one choice per
 * locator descriptor, laid out beside a suggestion button. Each choice recognizes locators of its
 * own descriptor. When the user switches kind, the choice builds a new locator that carries over
 * the previous locator's datasource.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.locators;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.ChoiceMultiplexer;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.EditableChoice;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.NoValueChoice;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorDescriptor;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorWithSingleDatasource;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The editor of a step's element locator: the kind of locator (id, name, link text, CSS,
 * XPath) with its value, and a button of suggestions from the recording.
 */
public class ElementLocatorEditors
{
    public static EditorFactory<ElementLocator> createLocatorEditorFactory(Repository repo, SteppedTestcase testcase)
    {
        ChoiceMultiplexer<ElementLocator> choices = new ChoiceMultiplexer<ElementLocator>()
            .add(new NoValueChoice<ElementLocator>(TextFactory.getText("ElementLocatorEditors.none")));
        // One choice per descriptor, in the order values() returns them.
        for (ElementLocatorDescriptor descriptor : ElementLocatorDescriptor.values())
            choices.add(new LocatorChoice(descriptor, repo, testcase));
        // The suggestion button sits beside the whole multiplexed editor, not inside any one
        // choice.
        return EditorFactories.layoutHorizontal(choices.getEditorFactory(), new ElementLocatorMagicSuggestionButton());
    }

    /** One kind of locator; a new one keeps the value of the previous locator. */
    private static class LocatorChoice implements EditableChoice<ElementLocatorWithSingleDatasource>
    {
        LocatorChoice(ElementLocatorDescriptor descriptor, Repository repo, SteppedTestcase testcase)
        {
            _descriptor = descriptor;
            _repo = repo;
            _testcase = testcase;
        }

        @Override
        public String getName()
        {
            return _descriptor.getDescription();
        }

        @Override
        public ImageDescriptor getImageDescriptor()
        {
            return null;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public ElementLocatorWithSingleDatasource create(Object previous)
        {
            // Switching, for example, from a name locator to a CSS locator keeps the name
            // locator's datasource; from none or any other value, the new locator starts from a
            // new fixed-value source made in a user-initiated context. The raw cast fits that
            // source to DataSource<RealBrowser>, and the warnings it raises are suppressed above.
            DataSource<RealBrowser> source = previous instanceof ElementLocatorWithSingleDatasource
                ? ((ElementLocatorWithSingleDatasource) previous).getDatasource()
                : (DataSource) new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "");
            return _descriptor.create(source);
        }

        @Override
        public boolean recognize(Object value)
        {
            // Matches only locators made by this descriptor, compared by identity; null and other
            // types are rejected.
            return value instanceof ElementLocatorWithSingleDatasource
                && ((ElementLocatorWithSingleDatasource) value).getDescriptor() == _descriptor;
        }

        @Override
        public EditorFactory<ElementLocatorWithSingleDatasource> getEditorFactory(ControlFactory switcher)
        {
            // The switcher control factory is passed into each SimpleElementLocatorEditor,
            // together with the repository, testcase, descriptor and change listener.
            return (parent, listener) -> new SimpleElementLocatorEditor(parent, _repo, _testcase, _descriptor, switcher, listener);
        }

        private final ElementLocatorDescriptor _descriptor;
        private final Repository _repo;
        private final SteppedTestcase _testcase;
    }
}
