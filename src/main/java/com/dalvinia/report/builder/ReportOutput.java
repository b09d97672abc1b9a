/*
 * Accumulates a report page's HTML in a StringBuilder and writes chart images as PNG files into
 * the given folder. Each appender returns this, so calls chain. html appends markup as it is,
 * while text, headerRow, row and the chart's alt text go through the HTML escaper. toString yields
 * the page written so far. Its img tags name the PNGs without a folder, so the page belongs in
 * that same folder.
 */
package com.dalvinia.report.builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.dalvinia.chart.WpiChart;
import com.dalvinia.datamodel.metrics.renderers.HtmlContext;

/** The HTML of a report page being written, and the folder its chart images go to. */
public class ReportOutput
{
	public ReportOutput(File folder)
	{
		_folder = folder;
	}

	public File getFolder()
	{
		return _folder;
	}

	/** Appends markup as it is. */
	public ReportOutput html(String markup)
	{
		_html.append(markup);
		return this;
	}

	/** Appends text, escaped. */
	public ReportOutput text(Object text)
	{
		_html.append(HtmlContext.INSTANCE.escape(String.valueOf(text)));
		return this;
	}

	/** A table row of header cells (escaped). */
	public ReportOutput headerRow(String... cells)
	{
		_html.append("<tr>");
		for (String cell : cells)
			html("<th>").text(cell).html("</th>");
		_html.append("</tr>\n");
		return this;
	}

	/** A table row of cells (escaped). */
	public ReportOutput row(Object... cells)
	{
		_html.append("<tr>");
		for (Object cell : cells)
			html("<td>").text(cell == null ? "" : cell).html("</td>");
		_html.append("</tr>\n");
		return this;
	}

	/** Writes the chart as a PNG image beside the page and shows it. */
	public ReportOutput chart(WpiChart chart, String name, int width, int height) throws IOException
	{
		// Every character other than a letter, digit, underscore or hyphen becomes an underscore,
		// so "Pages/sec" is written as "Pages_sec.png".
		String file = name.replaceAll("[^A-Za-z0-9_-]", "_") + ".png";
		try (OutputStream out = new FileOutputStream(new File(_folder, file)))
		{
			chart.writePng(out, width, height);
		}
		return html("<img src=\"" + file + "\" width=\"" + width + "\" height=\"" + height + "\" alt=\"").text(name).html("\"/>\n");
	}

	@Override
	public String toString()
	{
		return _html.toString();
	}

	private final File _folder;
	private final StringBuilder _html = new StringBuilder();
}
