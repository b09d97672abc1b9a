/*
 * Holds the single process-wide prompt that the UI installs, and forwards credential requests to
 * it from HTTP threads.
 */
package com.dalvinia.net.http.auth;

/**
 * Where the HTTP layer finds the user interface's credentials prompt, if one is installed.
 */
public class UiPromptAccess
{
	public static final UiPromptAccess INSTANCE = new UiPromptAccess();

	private UiPromptAccess()
	{
	}

	public synchronized void setInterativeCredentialPrompt(InteractiveCredentialsPrompt prompt)
	{
		_prompt = prompt;
	}

	/**
	 * Asks the user for credentials (for rejected ones when {@code rejected} is given). Null when no
	 * prompt is installed, the user cancels, or the caller is the prompt's own UI thread (it would
	 * wait on itself).
	 */
	public FixedIdentity promptForCredentials(FixedIdentity rejected, HttpAuthenticationScheme scheme, String message)
	{
		// Reads the field under the lock, then calls the prompt outside it. A dialog waiting on
		// the user therefore never blocks setInterativeCredentialPrompt.
		InteractiveCredentialsPrompt prompt;
		synchronized (this)
		{
			prompt = _prompt;
		}
		if (prompt == null || prompt.getUiThread() == Thread.currentThread())
		{
			return null;
		}
		// Chooses between a fresh request and a replacement by whether rejected is null.
		return rejected == null ? prompt.getCredentials(scheme, message) : prompt.replaceRejectedCredentials(rejected, scheme, message);
	}

	private InteractiveCredentialsPrompt _prompt;
}
