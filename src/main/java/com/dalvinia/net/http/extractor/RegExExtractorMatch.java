/*
 * Holds a captured value's start offset and length, in chars within the searched text, as
 * RegExExtractor.extractData records them.
 */
package com.dalvinia.net.http.extractor;

/**
 * Where a captured value lies in the text an extractor read.
 */
public class RegExExtractorMatch
{
	public RegExExtractorMatch(int start, int length)
	{
		_start = start;
		_length = length;
	}

	public final int _start;
	public final int _length;
}
