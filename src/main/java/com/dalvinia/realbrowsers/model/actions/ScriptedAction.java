/*
 * Holds a user's script as a step action and runs it through the driver on replay, failing the
 * step only when the script's result equals the string "false".
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.BrowserDriver;

/** A step given as a script the user wrote; it fails when the script returns "false". */
public class ScriptedAction extends BrowserAction
{
    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        // Any other result counts as success, including null or a value that is not a String;
        // calling equals on the literal keeps a null result from throwing.
        if ("false".equals(driver.executeScript(_script)))
            throw new IllegalStateException("script step returned false");
    }

    public String getScript()
    {
        return _script;
    }

    public void setScript(String script)
    {
        _script = script;
    }

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty rather than null, so getScript never returns null for a new action.
     */
    private String _script = "";
}
