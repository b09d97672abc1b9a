package com.dalvinia.net.http.auth;

/**
 * Asks the user for credentials when a server or proxy demands them during recording or replay.
 */
public interface InteractiveCredentialsPrompt
{
	/** The thread the prompt runs its dialogs on (never to be blocked waiting on a prompt), or null. */
	Thread getUiThread();

	/** New credentials for the scheme, or null when the user cancels. */
	FixedIdentity getCredentials(HttpAuthenticationScheme scheme, String message);

	/** Credentials to replace the rejected ones, or null when the user cancels. */
	FixedIdentity replaceRejectedCredentials(FixedIdentity rejected, HttpAuthenticationScheme scheme, String message);
}
