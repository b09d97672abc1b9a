/*
 * Element source over a fixed array of pages that resolves its elements once and returns the same
 * array on every later call, so redo stores the same pages. With clone set, the pages are
 * deep-copied through Java serialization, which needs the pages and everything they reference to
 * be serializable. Failures of that copy surface as CloneNotSupportedException.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Web pages from outside the testcase (the clipboard). With clone set, deep copies are stored, made
 * once so redo stores the same ones.
 */
class WebPageSource implements ElementSource
{
	WebPageSource(WebPage[] pages, boolean clone)
	{
		_pages = pages;
		_clone = clone;
	}

	public iComposite[] getElements(boolean firsttime) throws CloneNotSupportedException
	{
		if (_elements == null)
			_elements = _clone ? deepCopy(_pages) : _pages;
		return _elements;
	}

	private static WebPage[] deepCopy(WebPage[] pages) throws CloneNotSupportedException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// The whole array is written to one stream, so objects shared between pages stay
			// shared in the copy.
			out.writeObject(pages);
			out.close();
			return (WebPage[]) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			// The I/O or class-lookup error is kept as the cause, so its stack trace survives
			// being rethrown as the exception the interface declares.
			CloneNotSupportedException cnse = new CloneNotSupportedException(e.getMessage());
			cnse.initCause(e);
			throw cnse;
		}
	}

	public void restoreElements()
	{
	}

	public Class<?> getElementType()
	{
		return WebPage.class;
	}

	private final WebPage[] _pages;
	private final boolean _clone;
	private WebPage[] _elements;
}
