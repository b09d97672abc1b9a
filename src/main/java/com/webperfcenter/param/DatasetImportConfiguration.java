/*
 * Turns a text file into a dataset. Each non-empty line is split on any of the separator
 * characters, each piece is cleaned by the trim options, and the widest line sets the number of
 * fields. The public fields are the settings and are set directly by callers; readDataSet reads
 * them and stores this object on the new dataset.
 */
package com.webperfcenter.param;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * How a dataset is read from a text file: the file, the target dataset (new or existing, by
 * name), the separators and the trimming options. Kept with the dataset so it can be reloaded.
 */
public class DatasetImportConfiguration implements Serializable
{
	public String _filename;
	public String _name;
	public boolean _new_set = true;
	public char[] _separators = { ',' };
	public boolean _trim_spaces = true;
	public boolean _trim_quotes = true;
	public boolean _use_first_row = true;
	public boolean _parse_escaped_chars;

	/** Reads the file into a dataset named _name. Field names come from the first row or are numbered. */
	public DataSet readDataSet() throws IOException
	{
		List<List<String>> rows = new ArrayList<List<String>>();
		int width = 0;
		for (String line : Files.readAllLines(Paths.get(_filename), StandardCharsets.UTF_8))
		{
			// Empty lines are skipped entirely and never become rows.
			if (line.isEmpty())
				continue;
			List<String> row = split(line);
			width = Math.max(width, row.size());
			rows.add(row);
		}
		String[] fields = new String[width];
		for (int i = 0; i < width; i++)
			fields[i] = _use_first_row && !rows.isEmpty() && i < rows.get(0).size() ? rows.get(0).get(i) : "Field " + (i + 1);
		if (_use_first_row && !rows.isEmpty())
			rows.remove(0);
		String[][] values = new String[width][rows.size()];
		for (int r = 0; r < rows.size(); r++)
			for (int f = 0; f < width; f++)
				values[f][r] = f < rows.get(r).size() ? rows.get(r).get(f) : "";
		DataSet ds = new DataSet(_name, fields, values);
		ds.setImportConfig(this);
		return ds;
	}

	private List<String> split(String line)
	{
		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		// Running one step past the end, with a placeholder char, flushes the last value: "a,b"
		// gives two values, and "a," gives "a" and an empty one.
		for (int i = 0; i <= line.length(); i++)
		{
			char c = i < line.length() ? line.charAt(i) : 0;
			if (i == line.length() || new String(_separators).indexOf(c) >= 0)
			{
				values.add(clean(value.toString()));
				value.setLength(0);
			}
			else if (_parse_escaped_chars && c == '\\' && i + 1 < line.length())
			{
				char next = line.charAt(++i);
				// \t, \n and \r become those control characters, and any other escaped char stands
				// for itself; because i has moved past it, an escaped separator becomes part of
				// the value.
				value.append(next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next);
			}
			else
				value.append(c);
		}
		return values;
	}

	private String clean(String value)
	{
		if (_trim_spaces)
			value = value.trim();
		// Quotes are removed only when both ends carry one, and after the space trim when that is
		// on, so a space, "x" and another space give x.
		if (_trim_quotes && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1);
		return value;
	}

	private static final long serialVersionUID = 1L;
}
