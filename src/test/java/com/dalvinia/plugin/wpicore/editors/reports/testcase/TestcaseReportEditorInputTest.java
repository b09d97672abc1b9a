/*
 * Checks equality of TestcaseReportEditorInput built from a property map of repository, testcase
 * and replay name. An input saved to a memento and rebuilt by its factory equals the original and
 * has the same hash. Two inputs built for the same replay are equal. One with no replay name
 * differs from them in both directions.
 */
package com.dalvinia.plugin.wpicore.editors.reports.testcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.dalvinia.plugin.wpicore.editors.BaseRepositoryInput;
import com.dalvinia.plugin.wpicore.editors.BaseTestcaseInput;
import com.dalvinia.util.PropertyMap;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.Test;

/** An open testcase report is found again from a new input naming the same report. */
class TestcaseReportEditorInputTest
{
    @Test
    void reportsOfOneReplayAreEqualAndTheTestcaseReportIsAnother()
    {
        TestcaseReportEditorInput replay = input("Dec 15, 2026, 5:46:16 PM");
        XMLMemento memento = XMLMemento.createWriteRoot("editor");
        replay.saveState(memento);
        IAdaptable restored = new TestcaseReportEditorInputFactory().createElement(memento);
        assertEquals(replay, restored);
        assertEquals(replay.hashCode(), restored.hashCode());
        assertEquals(replay, input("Dec 15, 2026, 5:46:16 PM"));
        assertNotEquals(replay, input(null));
        // Checked both ways round, so equals stays symmetric when only one side has a null replay
        // name.
        assertNotEquals(input(null), replay);
    }

    /**
     * Repository and testcase names are fixed, so any inequality between two inputs comes from the
     * replay name alone; null gives the input for the testcase's own report.
     */
    private static TestcaseReportEditorInput input(String replay_name)
    {
        PropertyMap props = new PropertyMap();
        props.setString(BaseRepositoryInput.REPO_NAME_PROP, "/r/a.wpt");
        props.setString(BaseTestcaseInput.TESTCASE_NAME_PROP, "TcA");
        props.setString(TestcaseReportEditorInput.REPLAY_NAME_PROP, replay_name);
        return new TestcaseReportEditorInput(props);
    }
}
