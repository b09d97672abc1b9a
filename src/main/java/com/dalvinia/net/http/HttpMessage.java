/*
 * The read side that requests and responses share: start line, headers and body.
 */
package com.dalvinia.net.http;

/**
 * An HTTP message: start line, headers and an optional body.
 */
public interface HttpMessage
{
	StartLine getStartLine();

	HeaderSet getHeaders();

	MessageBody getBody();
}
