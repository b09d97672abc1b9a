/*
 * Round-trips a fields-view customization through its XML form. Settings are set on one object,
 * written out with getXml(false), read into a new object through the XML constructor, and
 * compared.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalvinia.trainer.playback.fields.FieldType;

import org.junit.jupiter.api.Test;

/** A saved fields-view customization keeps its field types, type filter and tree structure. */
class FieldViewerCustomizeDataTest
{
    @Test
    void fieldSettingsSurviveTheXml()
    {
        FieldViewerCustomizeData saved = new FieldViewerCustomizeData();
        saved.setName("mine");
        saved.getFieldData().setTypes(new FieldType[] { FieldType.Header, FieldType.FormField });
        // Each setting gets a non-default value, so a loader that ignored any one of them would
        // fail the test.
        saved.getFieldData().setFilterByType(false);
        saved.getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);

        // Only the XML passes between the two objects.
        FieldViewerCustomizeData loaded = new FieldViewerCustomizeData(saved.getXml(false));

        assertEquals("mine", loaded.getName());
        assertArrayEquals(new FieldType[] { FieldType.Header, FieldType.FormField }, loaded.getFieldData().getTypes());
        assertFalse(loaded.getFieldData().isFilterByType());
        assertEquals(FieldViewerData.FieldStructure.HIERARCHICAL, loaded.getFieldData().getStructure());
    }
}
