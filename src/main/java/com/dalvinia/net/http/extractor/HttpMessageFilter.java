package com.dalvinia.net.http.extractor;

import java.io.Serializable;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.util.ByteArrayBuffer;

/**
 * Picks the part of a message an extractor reads (start line, headers, one header, content).
 */
public interface HttpMessageFilter extends Serializable
{
	/** The bytes of that part, or null when the message has no such part. */
	ByteArrayBuffer capture(BaseMessage message);

	/** The text of that part, or null when the message has no such part. */
	String captureText(BaseMessage message);

	/** The name shown to the user. */
	String getName();
}
