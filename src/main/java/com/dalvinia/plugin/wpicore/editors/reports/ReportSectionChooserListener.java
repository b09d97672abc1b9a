package com.dalvinia.plugin.wpicore.editors.reports;

import java.util.ArrayList;

import com.dalvinia.report.builder.ReportSection;

/**
 * Hears when the user picks a section in the {@link ReportSectionChooser}.
 */
public interface ReportSectionChooserListener
{
    /**
     * @param section the section to show
     * @param visible_sections the ids of the sections the user left ticked
     */
    void reportSectionChosen(ReportSection section, ArrayList<Object> visible_sections);
}
