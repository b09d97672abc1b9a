/*
 * Produces a value by evaluating the stored script each time getValue is called. The javax.script
 * engine is looked up by language name on every call, and the implementation object is bound as
 * "state". The result's string form is encoded as UTF-8.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * The result of a script, run by the named javax.script engine at each use; the script sees the
 * replay's state as <code>state</code>.
 */
public class ScriptedSource implements DataSource<Object>
{
    public ScriptedSource(DataSourceInitializer init, String language, String script)
    {
        _meta = init.createMetaData();
        _language = language;
        _script = script;
    }

    public ByteBuffer getValue(Object implementation)
    {
        // A fresh manager and engine on each call, so no bindings carry over from one evaluation
        // to the next.
        ScriptEngine engine = new ScriptEngineManager().getEngineByName(_language);
        // An unknown language fails only when the value is read, not at construction.
        if (engine == null)
            throw new IllegalStateException("no script engine: " + _language);
        engine.put("state", implementation);
        try
        {
            // String.valueOf turns a null script result into the text "null".
            return ByteBuffer.wrap(String.valueOf(engine.eval(_script)).getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();
        }
        catch (ScriptException e)
        {
            // Script errors become unchecked and keep the original exception as cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    public String getScript()
    {
        return _script;
    }

    private final DataSourceMetaData _meta;
    private final String _language;
    private final String _script;
    private static final long serialVersionUID = 1L;
}
