/*
 * Computes one variable by running a script through the javax.script engine named by the language.
 * Each extract looks the engine up afresh, binds the filtered response text and the user state,
 * and evaluates the script. It then stores the result's string form in the response's value
 * charset.
 */
package com.dalvinia.net.http.extractor;

import java.util.Collections;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.webperfcenter.param.OutOfDataError;
import com.webperfcenter.util.TextFactory;

/**
 * Runs a script (a javax.script language) on the filtered part of the response, seen as
 * <code>content</code>, with the user's state as <code>state</code>; the script's result is stored
 * in the variable (a null result: no value found).
 */
public class ScriptedExtractor extends EditableHttpExtractor
{
	public ScriptedExtractor(String language, String script, String variable_name, HttpMessageFilter filter)
	{
		super(filter);
		_language = language;
		_script = script;
		_variable_name = variable_name;
	}

	public String getLanguage()
	{
		return _language;
	}

	public String getScript()
	{
		return _script;
	}

	public List<String> getUserVariableNames()
	{
		return Collections.singletonList(_variable_name);
	}

	public void extract(HttpResponse response, UserState state) throws ExtractorSourceNotFoundException
	{
		// A new manager and engine on each call means no script globals carry over from one
		// extraction to the next.
		ScriptEngine engine = new ScriptEngineManager().getEngineByName(_language);
		if (engine == null)
		{
			// An unknown language fails with IllegalStateException, unlike a null result, which
			// gives OutOfDataError.
			throw new IllegalStateException(TextFactory.getText("ScriptedExtractor.no_engine", _language));
		}
		engine.put("content", captureSource(response));
		engine.put("state", state);
		Object result;
		try
		{
			result = engine.eval(_script);
		}
		catch (ScriptException e)
		{
			// Script errors are rethrown unchecked, keeping the engine's message and cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
		if (result == null)
		{
			throw new OutOfDataError(TextFactory.getText("ScriptedExtractor.no_value", _variable_name));
		}
		// Any non-null result is stored through String.valueOf, so an Integer 42 becomes "42"; no
		// decoder is applied here.
		state.setVariable(_variable_name, String.valueOf(result).getBytes(valueCharset(response)));
	}

	public String getDescription()
	{
		return TextFactory.getText("ScriptedExtractor.description", _language, _variable_name);
	}

	private final String _language;
	private final String _script;
	private final String _variable_name;

	private static final long serialVersionUID = 1L;
}
