/*
 * Pairs each authentication type with its challenge status code and the response and request
 * header names its handshake uses. The scanner, the organizer and the applicator all loop over
 * values() to treat server and proxy alike.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HeaderID;

/**
 * Who asks for the credentials: the origin server (401) or a proxy on the way (407).
 */
public enum HttpAuthenticationType
{
	SERVER(401, new HeaderID("WWW-Authenticate"), new HeaderID("Authorization")),
	PROXY(407, new HeaderID("Proxy-Authenticate"), new HeaderID("Proxy-Authorization"));

	HttpAuthenticationType(int status, HeaderID challenge, HeaderID credentials)
	{
		_status = status;
		_challenge = challenge;
		_credentials = credentials;
	}

	/** The status code of a challenge. */
	public int getChallengeStatus()
	{
		return _status;
	}

	/** The response header carrying the challenge. */
	public HeaderID getChallengeHeader()
	{
		return _challenge;
	}

	/** The request header carrying the credentials. */
	public HeaderID getCredentialsHeader()
	{
		return _credentials;
	}

	private final int _status;
	private final HeaderID _challenge;
	private final HeaderID _credentials;
}
