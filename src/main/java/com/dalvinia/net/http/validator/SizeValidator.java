/*
 * Holds three size bounds that validate compares with the response's content length; the setters
 * change them on a live validator.
 */
package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.BaseActor;
import com.webperfcenter.util.TextFactory;

/**
 * Checks the size of the response content against a minimum, a maximum and an exact size (each
 * -1 for none).
 */
public class SizeValidator extends BaseActor implements HttpValidator
{
	public SizeValidator(int min_size, int max_size)
	{
		_min = min_size;
		_max = max_size;
	}

	public int getMinSize()
	{
		return _min;
	}

	public void setMinSize(int size)
	{
		_min = size;
	}

	public int getMaxSize()
	{
		return _max;
	}

	public void setMaxSize(int size)
	{
		_max = size;
	}

	public int getEqualSize()
	{
		return _equal;
	}

	public void setEqualSize(int size)
	{
		_equal = size;
	}

	public String validate(HttpTransaction txn)
	{
		HttpResponse response = txn.getResponse();
		if (response == null)
		{
			return TextFactory.getText("ContentValidator.no_response");
		}
		int size = response.getContentLength();
		// Negative bounds are skipped and every set bound must hold: min 100 with max 500 rejects
		// 50 and 600. The exact size applies only after setEqualSize, since it starts at -1.
		if ((_min >= 0 && size < _min) || (_max >= 0 && size > _max) || (_equal >= 0 && size != _equal))
		{
			// The message embeds the description, so it shows all three bounds.
			return TextFactory.getText("SizeValidator.failed", size, getDescription());
		}
		return null;
	}

	public String getDescription()
	{
		return TextFactory.getText("SizeValidator.description", _min, _max, _equal);
	}

	private int _min;
	private int _max;
	private int _equal = -1;

	private static final long serialVersionUID = 1L;
}
