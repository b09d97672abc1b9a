/*
 * Gives one virtual user values from the datasets, keeping in _rows the row it holds per dataset
 * and taking new rows through the _next map, which several providers may share. Taking a row locks
 * this provider and then the shared map; releasing locks them one after the other, never both at
 * once. Listeners are told of every value read and every row released outside the provider's lock.
 * Callers decide when rows go back by calling releaseRows with the lifespan that just ended.
 */
package com.webperfcenter.param;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives one virtual user its dataset values: the user holds one row of each dataset until the
 * row is released; the next value then comes from the next row. A dataset that is not reusable
 * runs out of rows (OutOfDataError); a reusable one starts again at the top.
 */
public class ParameterProvider
{
	public ParameterProvider(Collection<DataSet> datasets)
	{
		// A provider built this way gets a next-row map of its own, so no other provider competes
		// for its rows.
		this(datasets, new HashMap<String, Integer>());
	}

	/**
	 * A provider for one of the users of a load test: the users take their rows in turn from the
	 * same next-row counts, so each holds a row of its own.
	 */
	public ParameterProvider(Collection<DataSet> datasets, Map<String, Integer> next_rows)
	{
		// The map is kept, not copied, so every provider built with it advances the same counts.
		_next = next_rows;
		for (DataSet ds : datasets)
			_datasets.put(ds.getName(), ds);
	}

	/** Takes the datasets as they are now (added or changed ones); the rows held and taken so far stay. */
	public synchronized void setDatasets(Collection<DataSet> datasets)
	{
		// _rows is left alone, so a held row index stays even if the dataset's rows changed.
		_datasets.clear();
		for (DataSet ds : datasets)
			_datasets.put(ds.getName(), ds);
	}

	public static ParameterProvider newEmptyParameterProvider()
	{
		return new ParameterProvider(new ArrayList<DataSet>());
	}

	public synchronized List<String> getDatasetNames()
	{
		return new ArrayList<String>(_datasets.keySet());
	}

	public synchronized String[] getDatasetFieldNames(String dataset)
	{
		DataSet ds = _datasets.get(dataset);
		return ds == null ? new String[0] : ds.getFieldNames();
	}

	/** The value in the user's row, taking the next row when it holds none; a single-use row goes at once. */
	public byte[] getValue(ParamID param)
	{
		byte[] value;
		DataSet ds;
		synchronized (this)
		{
			ds = _datasets.get(param.getDataset());
			int field = ds == null ? -1 : ds.getFieldIndex(param.getField());
			// Unknown datasets and fields throw OutOfDataError here, unlike peekValue, which
			// throws MissingParameterException.
			if (field < 0)
				throw new OutOfDataError("no dataset field " + param);
			Integer row = _rows.get(ds.getName());
			if (row == null)
			{
				synchronized (_next)
				{
					// The search starts where the last row taken from this shared map left off.
					int next = _next.containsKey(ds.getName()) ? _next.get(ds.getName()) : 0;
					// a row another user holds is passed over while the dataset is not sharable
					for (int tried = 1; ; tried++, next++)
					{
						// Past the end, a reusable dataset wraps to the top; a non-reusable or
						// empty one has run out.
						if (next >= ds.getNumberRows())
						{
							if (!ds.isReusable() || ds.getNumberRows() == 0)
								throw new OutOfDataError("dataset " + ds.getName() + " has no more rows");
							next = 0;
						}
						// With 3 rows, not sharable, next at 1 and row 1 held, row 1 is passed
						// over and free row 2 is taken; the count moves to 3, so the next taker
						// wraps to row 0.
						if (ds.isSharable() || !_next.containsKey(heldKey(ds.getName(), next)))
							break;
						// After as many tries as there are rows, every row has been found held, so
						// none is free.
						if (tried >= ds.getNumberRows())
							throw new OutOfDataError("dataset " + ds.getName() + " has no row that another user does not hold");
					}
					row = next;
					_next.put(ds.getName(), row + 1);
					// Only rows of non-sharable datasets are marked held; the mark is a heldKey
					// entry in the same shared map, and releaseRow removes it.
					if (!ds.isSharable())
						_next.put(heldKey(ds.getName(), row), row);
				}
				_rows.put(ds.getName(), row);
			}
			value = ds.getByteValue(field, row);
		}
		// Called outside the lock so that a listener cannot hold up other callers; the
		// copy-on-write list lets listeners be added or removed while this loop runs.
		for (ParameterProviderListener listener : _listeners)
			listener.valueRetrieved(param, value);
		// The row goes back at once, so the next getValue for this dataset takes a new row.
		if (ds.getLifespan() == DataSet.LIFESPAN_SINGLE_USE)
			releaseRow(ds.getName());
		return value;
	}

	/** The value in the user's row without taking a row; null when the user holds none. */
	public synchronized byte[] peekValue(ParamID param) throws MissingParameterException
	{
		DataSet ds = _datasets.get(param.getDataset());
		int field = ds == null ? -1 : ds.getFieldIndex(param.getField());
		if (field < 0)
			throw new MissingParameterException(param);
		Integer row = _rows.get(ds.getName());
		// Never takes a row, so it does not move the shared count.
		return row == null ? null : ds.getByteValue(field, row);
	}

	/** Lets the user's row of the dataset go (its lifespan ended). */
	public void releaseRow(String dataset)
	{
		Integer row;
		synchronized (this)
		{
			// Removed under this provider's lock; the held mark is then cleared under the shared
			// map's lock, without holding both.
			row = _rows.remove(dataset);
			if (row == null)
				return;
		}
		synchronized (_next)
		{
			_next.remove(heldKey(dataset, row));
		}
		for (ParameterProviderListener listener : _listeners)
			listener.rowReleased(dataset);
	}

	/**
	 * Lets go the rows of the datasets whose lifespan ends where one of that lifespan does (that
	 * lifespan or a shorter one): LIFESPAN_TESTCASE when the user starts a testcase,
	 * LIFESPAN_WEB_PAGE when it starts a page, LIFESPAN_VIRTUAL_USER for all of them.
	 */
	public void releaseRows(int lifespan)
	{
		List<String> ended = new ArrayList<String>();
		synchronized (this)
		{
			for (DataSet ds : _datasets.values())
				if (ds.getLifespan() >= lifespan)
					ended.add(ds.getName());
		}
		for (String dataset : ended)
			releaseRow(dataset);
	}

	/** The key under which the shared counts mark a row of a dataset that is not sharable as held. */
	private static String heldKey(String dataset, int row)
	{
		// The dataset name, a newline, then the row number: for Users row 2 the key differs from
		// the plain Users key that holds the next-row count.
		return dataset + "\n" + row;
	}

	public void addListener(ParameterProviderListener listener)
	{
		_listeners.add(listener);
	}

	public void removeListener(ParameterProviderListener listener)
	{
		_listeners.remove(listener);
	}

	private final Map<String, DataSet> _datasets = new LinkedHashMap<String, DataSet>();
	/** The row the user holds, per dataset. */
	private final Map<String, Integer> _rows = new HashMap<String, Integer>();
	/**
	 * The next row to take, per dataset, and the rows held of the datasets that are not sharable
	 * (see heldKey): shared by the users of a load test.
	 */
	private final Map<String, Integer> _next;
	private final List<ParameterProviderListener> _listeners = new CopyOnWriteArrayList<ParameterProviderListener>();
}
