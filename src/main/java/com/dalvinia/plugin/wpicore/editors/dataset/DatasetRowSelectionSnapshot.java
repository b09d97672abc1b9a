/*
 * Copies the rows currently selected in a DatasetTableViewer into a new, separate DataSet and
 * renders that copy as HTML, CSV or tab-separated text. The constructor reads the viewer's dataset
 * and its selection indices once, so later edits or selection changes do not alter what the three
 * export methods produce.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetExportProvider;
import com.dalvinia.datamodel.CsvStatsExporter;
import com.dalvinia.util.StringUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * 
 * Instances of this class represent a snapshot of the rows that were
 * selected in a dataset viewer.
 * 
 */
public class DatasetRowSelectionSnapshot implements Serializable
{
    /**
     * Builds the content as [column][row] byte arrays, the layout the DataSet constructor is given
     * here, and names the result after the source with a "-Snapshot" suffix.
     */
    DatasetRowSelectionSnapshot(DatasetTableViewer table)
    {
        String[] columns = table._dataset.getFieldNames();
        int[] rows = table.getControl().getSelectionIndices();
        // Sorting puts the copied rows in table order, whatever order the rows were selected in.
        Arrays.sort(rows);
        byte[][][] content = new byte[columns.length][rows.length][];
        for (int i = 0; i < rows.length; ++i)
        {
            for (int col = columns.length - 1; col >= 0; --col)
            {
                content[col][i] = table._dataset.getByteValue(col, rows[i]);
            }
        }
        _dataset_snapshot = new DataSet(table._dataset.getName() + "-Snapshot", columns , content);
        return;
    }

    public String getHtml()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("<table><thead>");
        // The field names go in the thead as an ordinary row of td cells, followed by one row per
        // copied record.
        writeHtmlRow(builder, _dataset_snapshot.getFieldNames());
        builder.append("</thead>");
        for (int r = 0; r < _dataset_snapshot.getNumberRows(); ++r)
        {
            writeHtmlRow(builder, getDatasetRow(r));
        }
        builder.append("</table>");
        return builder.toString();
    }

    public String getCsv()
    {
        StringWriter out = new StringWriter(DEFAULT_DATA_SIZE);
        PrintWriter pw = new PrintWriter(out);
        // Formatting is delegated to CsvStatsExporter through a DatasetExportProvider wrapping the
        // snapshot; closing the writer flushes it before the text is read.
        CsvStatsExporter exporter = new CsvStatsExporter(new DatasetExportProvider(_dataset_snapshot));
        exporter.export(pw);
        pw.close();
        return out.toString();
    }

    public String getTsv()
    {
        // The line separator is written before each data row, so the text has a header line and no
        // trailing line break.
        String eol = System.getProperty("line.separator");
        StringBuilder buf = new StringBuilder(DEFAULT_DATA_SIZE);
        writeTsvRow(buf, _dataset_snapshot.getFieldNames());
        for (int r = 0; r < _dataset_snapshot.getNumberRows(); ++r)
        {
            buf.append(eol);
            writeTsvRow(buf, getDatasetRow(r));
        }
        return buf.toString();
    }

    private static void writeHtmlRow(StringBuilder buf, String[] cells)
    {
        buf.append("<tr>");
        for (String cell : cells)
        {
            buf.append("<td>");
            // Each cell is escaped so markup characters in values show up as text.
            buf.append(StringUtils.escapeForHTML(cell));
            buf.append("</td>");
        }
        buf.append("</tr>");
        return;
    }

    private String[] getDatasetRow(int row)
    {
        String[] content = new String[_dataset_snapshot.getNumberFields()];
        for (int col = 0; col < content.length; ++col)
        {
            content[col] = _dataset_snapshot.getValue(col, row);
        }
        return content;
    }

    private static void writeTsvRow(StringBuilder buf, String[] cells)
    {
        boolean isfirst = true;
        for (String cell : cells)
        {
            if (isfirst)
            {
                isfirst = false;
            }
            else
            {
                // A tab goes between cells only, never before the first one; cell text is appended
                // as it is.
                buf.append('\t');
            }
            buf.append(cell);
        }
        return;
    }

    DataSet peekDataSet()
    {
        // Returns the snapshot instance itself, not a copy.
        return _dataset_snapshot;
    }

    /* from Serializable */
    private static final long serialVersionUID = 1L;
    private final DataSet _dataset_snapshot;

    private static final int DEFAULT_DATA_SIZE = 2048;
}
