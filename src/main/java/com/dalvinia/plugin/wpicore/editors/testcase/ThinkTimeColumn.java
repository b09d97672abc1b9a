/*
 * Defines the editor table column that shows and edits a web page's think time as a Long duration.
 * Values are read only from WebPage rows and formatted by a DurationFormat2, and editing is handed
 * to ThinkTimeEditingSupport together with the owning editor pane.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.DurationFormat2;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.testcase.thinktime.ThinkTimeEditingSupport;
import com.dalvinia.swt.PropertyColumn;

import java.text.NumberFormat;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.widgets.Item;

public class ThinkTimeColumn extends PropertyColumn<Long> {
    private final TestcaseEditorPane _tceditor;

    public static final String PROPERTY_THINK_TIME = "Think-Time";

    ThinkTimeColumn(final TestcaseEditorPane tceditor) {
        super(TextFactory.getText("Think_time"), Long.class, PROPERTY_THINK_TIME); //$NON-NLS-1$
        // Weight 1 with a minimum width of 75 pixels.
        _layout_data = new ColumnWeightData(1, 75);
        _formatter = createThinkTimeFormatter();
        _tceditor = tceditor;
        _auto_expand_to_packed_width = true;
        setHelpContextId("com.dalvinia.analyzer.help.think_time");
    }

    public static NumberFormat createThinkTimeFormatter() {
        return new DurationFormat2(0);
    }

    @Override
    protected Long getProperty(final Object element) {
        if (element instanceof WebPage) {
            // Rows that are not WebPage elements return null, so only pages carry a think time.
            return ((WebPage) element).getTimeDelay();
        }

        return null;
    }
    
    @Override
    protected EditingSupport createEditingSupport(final ColumnViewer viewer, final Item column_widget) {
        // The editor pane is passed through to the editing support, which receives it alongside
        // the viewer and column widget.
        return new ThinkTimeEditingSupport(viewer, column_widget, _tceditor);
    }
}
