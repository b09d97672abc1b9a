/*
 * Writes a tabular data provider as CSV. The file variant wraps the writer variant, and the writer
 * variant writes the header line and then each row through writeLine, which quotes each field only
 * when needed.
 */
package com.dalvinia.datamodel;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes a table as CSV (RFC 4180): a header line of column names, then one line per row; values
 * holding a comma, quote or line break are quoted, with quotes doubled.
 */
public class CsvStatsExporter
{
	public CsvStatsExporter(TabularDataProvider table)
	{
		_table = table;
	}

	public void export(File file) throws IOException
	{
		// Creates or truncates the file and writes it as UTF-8.
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8))
		{
			export(out);
			// PrintWriter does not throw on write errors; checkError flushes and reports any
			// error, which is turned into an IOException here.
			if (out.checkError())
				throw new IOException("can't write " + file);
		}
	}

	public void export(PrintWriter out)
	{
		writeLine(out, _table.getColumnNames());
		// The row count is read again on every pass.
		for (int row = 0; row < _table.getNumberRows(); row++)
			writeLine(out, _table.getRow(row));
		out.flush();
	}

	private static void writeLine(PrintWriter out, String[] values)
	{
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				line.append(',');
			line.append(quote(values[i]));
		}
		// Lines end with CRLF, as RFC 4180 requires.
		out.print(line.append("\r\n"));
	}

	static String quote(String value)
	{
		// A null value becomes an empty field.
		if (value == null)
			return "";
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)
			return value;
		// For example, say "hi", you becomes "say ""hi"", you" with the quotes doubled and the
		// whole value enclosed in quotes.
		return '"' + value.replace("\"", "\"\"") + '"';
	}

	private final TabularDataProvider _table;
}
