/*
 * Turns a recorded element's attributes into candidate locators, one for each locator kind with a
 * non-empty value, each backed by a fixed datasource holding that value.
 */
package com.dalvinia.realbrowsers.model.locators;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/** Suggests locators for a recorded element, the most robust kind first. */
public class LocatorSuggestions
{
    /**
     * One locator for each kind the element has a value for; the element's attributes are keyed
     * by the kinds' prefixes (id, name, link, css, xpath).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<ElementLocator> suggestLocators(Map<String, String> element)
    {
        List<ElementLocator> result = new ArrayList<ElementLocator>();
        // Follows the kinds' declaration order (id, name, link, css, xpath), so the list's order
        // comes from the enum.
        for (ElementLocatorDescriptor kind : ElementLocatorDescriptor.values())
        {
            String value = element.get(kind.getPrefix());
            // Missing and empty attributes are both skipped, e.g. {id="", name="q"} yields only
            // name=q.
            if (value != null && value.length() > 0)
                result.add(kind.create((DataSource<RealBrowser>)(DataSource)new FixedValueSource(
                    DataSourceInitializer.createUserInitiatedContext(), value.getBytes(StandardCharsets.UTF_8), "UTF-8")));
        }
        return result;
    }
}
