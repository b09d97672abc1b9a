/*
 * Round-trips every stored detailed percentage, kept in thousandths, through the label formatter
 * and the default locale's percent parser, checking that it comes back unchanged. For example, a
 * stored 975 becomes 0.975f and is labelled with at most one decimal digit. It parses back to
 * about 0.975, and times 1000 that rounds to 975.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.NumberFormat;

import org.junit.jupiter.api.Test;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.webperfcenter.util.NumberUtil;

/**
 * The report settings show each detailed-duration percentage as a checkbox label and read the
 * stored value (thousandths) back from that label.
 */
class ReportSettingsTest
{
    @Test
    void percentageLabelsReadBackAsTheStoredValue() throws Exception
    {
        NumberFormat parser = NumberFormat.getPercentInstance();
        for (int stored : LoadtestAnalysisSettings.AVAILABLE_DETAILED_PERCENTAGES)
        {
            String label = NumberUtil.formatFractionAsPercent1DecimalDigitOptional(stored / 1000.0f);
            // Rounding absorbs float error in the product; the label is passed as the failure
            // message.
            assertEquals(stored, Math.round(parser.parse(label).floatValue() * 1000), label);
        }
    }
}
