/*
 * Pulls values out of a response with a regular expression and stores them in the user's state.
 * extractData walks the configured entries in order and calls find once per entry, so entry k uses
 * the k-th match. Within an entry, list position i feeds capture group i+1. Each value is decoded,
 * turned into bytes in the response's value charset and set as a variable, and match positions can
 * also be collected for callers. getUserVariableNames and getDescription read the same parameter
 * lists.
 */
package com.dalvinia.net.http.extractor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.webperfcenter.param.OutOfDataError;
import com.webperfcenter.util.TextFactory;

/**
 * Finds a regular expression in the response and stores its capture groups in variables. The
 * parameters list holds, for each match in turn, what to do with its groups (null: nothing, the
 * match must only exist); so the values come from the last match listed.
 */
public class RegExExtractor extends DecodingExtractor
{
	/**
	 * What one capture group feeds: a user variable, or (name {@link #IGNORED}) a data source the
	 * value is matched to.
	 */
	public static class CaptureParameter implements Serializable
	{
		public CaptureParameter(String user_variable_name)
		{
			this(user_variable_name, null);
		}

		public CaptureParameter(String user_variable_name, DataSource datasource_match)
		{
			_name = user_variable_name;
			_datasource = datasource_match;
		}

		public String getUserVariableName()
		{
			return _name;
		}

		public DataSource getDataSourceMatch()
		{
			return _datasource;
		}

		/**
		 * True only for a real variable name. A null or IGNORED name still counts as a capture, so
		 * its position is recorded but no variable is set.
		 */
		boolean storesValue()
		{
			return _name != null && !IGNORED.equals(_name);
		}

		private final String _name;
		private final DataSource _datasource;

		private static final long serialVersionUID = 1L;
	}

	public static final String IGNORED = "*ignored";

	public RegExExtractor(Pattern pattern, List<List<CaptureParameter>> parameters, IVariableDecoder decoder,
			HttpMessageFilter filter, String tag)
	{
		super(filter, decoder);
		_pattern = pattern;
		_parameters = parameters;
		setTag(tag);
	}

	public Pattern getPattern()
	{
		return _pattern;
	}

	public List<List<CaptureParameter>> getParameters()
	{
		return _parameters;
	}

	public List<String> getUserVariableNames()
	{
		List<String> names = new ArrayList<String>();
		// Names come back in order of first appearance, with duplicates dropped; null entries,
		// null parameters and non-storing names add nothing.
		for (List<CaptureParameter> instance : _parameters)
		{
			if (instance == null)
			{
				continue;
			}
			for (CaptureParameter cp : instance)
			{
				if (cp != null && cp.storesValue() && !names.contains(cp._name))
				{
					names.add(cp._name);
				}
			}
		}
		return names;
	}

	public void extract(HttpResponse response, UserState state) throws ExtractorSourceNotFoundException
	{
		extractData(response, state, null, null, getDecoder(), null);
	}

	/**
	 * Runs the extractor.
	 *
	 * @param matches receives where each captured value lies (may be null)
	 * @param decoder the decoder for the values
	 * @param content the text to search; null to take the filter's part of the response
	 */
	public void extractData(HttpResponse response, UserState state, DataSourceAssembler assembler, ArrayList<RegExExtractorMatch> matches,
			IVariableDecoder decoder, String content) throws ExtractorSourceNotFoundException
	{
		if (content == null)
		{
			content = captureSource(response);
		}
		// One matcher serves all entries, so each find continues after the previous match rather
		// than starting over.
		Matcher m = _pattern.matcher(content);
		for (List<CaptureParameter> instance : _parameters)
		{
			// Too few matches fails the whole extraction, even when the missing entry is null,
			// because a null entry still needs its match. Variables set by earlier entries stay
			// set. Example: pattern id=(\d+) on "id=7 id=9" with entries [null, [x], null] skips
			// 7, sets x from 9, then throws.
			if (!m.find())
			{
				throw new OutOfDataError(TextFactory.getText("RegExExtractor.no_match", _pattern.pattern()));
			}
			if (instance == null)
			{
				continue;
			}
			// Both bounds apply: parameters past the pattern's group count and groups past the
			// list's end are ignored. Example: id=(\d+)&n=(\w+) on "id=9&n=b" with [x, y] gives x
			// "9" and y "b" before decoding.
			for (int group = 1; group <= instance.size() && group <= m.groupCount(); group++)
			{
				CaptureParameter cp = instance.get(group - 1);
				// A group that took no part in the match yields null and is skipped, so this call
				// leaves that variable untouched.
				if (cp == null || m.group(group) == null)
				{
					continue;
				}
				if (matches != null)
				{
					// Offsets are char positions in the searched text. They are recorded for
					// IGNORED captures too.
					matches.add(new RegExExtractorMatch(m.start(group), m.end(group) - m.start(group)));
				}
				if (cp.storesValue())
				{
					state.setVariable(cp._name, decode(decoder, m.group(group)).getBytes(valueCharset(response)));
				}
			}
		}
	}

	public String getDescription()
	{
		return TextFactory.getText("RegExExtractor.description", _pattern.pattern(), String.join(", ", getUserVariableNames()));
	}

	private final Pattern _pattern;
	private final List<List<CaptureParameter>> _parameters;

	private static final long serialVersionUID = 1L;
}
