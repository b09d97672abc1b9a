/*
 * Besides the per-generator contract, keeps one process-wide list of generators and a default in
 * static fields, guarded by the class lock. load builds the list lazily: three built-in generators
 * first, then the user's generators read from the preferences file, whose saved index picks the
 * default. saveList writes back only the user's part and the default's index; reload makes the
 * next access rebuild the list.
 */
package com.webperfcenter.trainer.model.replay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * Decides how long a virtual user waits before a page, from the think time recorded there. The
 * user's list of generators (built-in ones first) and the default one are kept in the
 * preferences folder ("thinktime.ser").
 */
public abstract class ThinkTimeGenerator implements Serializable
{
	/** Milliseconds to wait where the recording waited recorded_ms. */
	public abstract long getThinkTime(long recorded_ms);

	public static synchronized List<ThinkTimeGenerator> getGenerators()
	{
		load();
		// The live list, not a copy: changes made through it are what saveList writes.
		return _generators;
	}

	public static synchronized ThinkTimeGenerator getDefaultGenerator()
	{
		load();
		return _default;
	}

	public static synchronized void setDefault(ThinkTimeGenerator generator)
	{
		load();
		_default = generator;
	}

	public static synchronized boolean isDefault(ThinkTimeGenerator generator)
	{
		// Compares by identity.
		return getDefaultGenerator() == generator;
	}

	/** Built-in generators, which can't be changed or removed. */
	public static synchronized boolean isInDefaultList(ThinkTimeGenerator generator)
	{
		load();
		// Judged by position among the first three entries; none of the generators shown overrides
		// equals, so indexOf matches by identity.
		return _generators.indexOf(generator) >= 0 && _generators.indexOf(generator) < BUILT_IN;
	}

	public static synchronized void addGenerator(ThinkTimeGenerator generator)
	{
		load();
		_generators.add(generator);
	}

	/** Removes a generator of the user's; the default falls back to the first one. */
	public static synchronized void removeGenerator(ThinkTimeGenerator generator)
	{
		if (isInDefaultList(generator))
			return;
		_generators.remove(generator);
		// Built-ins are never removed, so index 0 always exists for the fallback.
		if (_default == generator)
			_default = _generators.get(0);
	}

	public static synchronized void saveList()
	{
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile())))
		{
			// Skips the three built-ins, which load recreates. The index counts them, so it points
			// at the same generator when read back, or is -1 when the default isn't in the list,
			// which load ignores.
			out.writeObject(new ArrayList<ThinkTimeGenerator>(_generators.subList(BUILT_IN, _generators.size())));
			out.writeInt(_generators.indexOf(_default));
		}
		catch (IOException e)
		{
			Debug.log.out("ThinkTimeGenerator.saveList() - ", e);
		}
	}

	/** Drops the list in memory: the next call reads the saved one again. */
	public static synchronized void reload()
	{
		// The default stays as it is until load replaces it with the first built-in.
		_generators = null;
	}

	@SuppressWarnings("unchecked")
	private static void load()
	{
		if (_generators != null)
			return;
		_generators = new ArrayList<ThinkTimeGenerator>();
		_generators.add(new RecordedTTG());
		_generators.add(new NoTTG());
		_generators.add(new ProportionalRangeTTG(50, 150));
		// The first built-in stays the default when the file is missing or unreadable, or holds an
		// out-of-range index.
		_default = _generators.get(0);
		if (!getFile().exists())
			return;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(getFile())))
		{
			// Generators are appended only after a whole list has been read; if reading the index
			// then fails, they stay but the default is left unchanged.
			_generators.addAll((List<ThinkTimeGenerator>)in.readObject());
			int index = in.readInt();
			if (index >= 0 && index < _generators.size())
				_default = _generators.get(index);
		}
		catch (IOException | ClassNotFoundException e)
		{
			Debug.log.out("ThinkTimeGenerator - can't read the saved list: ", e);
		}
	}

	private static File getFile()
	{
		return new File(SystemProperties.getPreferencesFile("thinktime.ser"));
	}

	/**
	 * Must equal the number of generators load adds before the saved ones.
	 */
	private static final int BUILT_IN = 3;
	private static List<ThinkTimeGenerator> _generators;
	private static ThinkTimeGenerator _default;
	private static final long serialVersionUID = 1L;
}
