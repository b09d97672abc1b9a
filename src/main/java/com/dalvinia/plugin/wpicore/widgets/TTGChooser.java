/*
 * Fills a read-only combo with the generators' display strings and keeps a copy of the list in the
 * same order, so a combo index maps straight to a generator. The default generator is selected
 * when it is found, otherwise the first one.
 */
package com.dalvinia.plugin.wpicore.widgets;

import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/** A drop-down of the think-time generators, starting on the default one. */
public class TTGChooser
{
	public TTGChooser(Composite parent)
	{
		// Copied once, so later changes to the list returned by getGenerators cannot shift the
		// combo indices.
		_generators = new ArrayList<ThinkTimeGenerator>(ThinkTimeGenerator.getGenerators());
		_combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		_combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ThinkTimeGenerator default_generator = ThinkTimeGenerator.getDefaultGenerator();
		for (int i = 0; i < _generators.size(); i++)
		{
			_combo.add(_generators.get(i).toString());
			if (_generators.get(i).equals(default_generator))
				_combo.select(i);
		}
		// Covers a default that is not in the list; with no generators nothing is selected and
		// getSelection gives null.
		if (_combo.getSelectionIndex() < 0 && !_generators.isEmpty())
			_combo.select(0);
	}

	/** The generator chosen, or <code>null</code> when there is none. */
	public ThinkTimeGenerator getSelection()
	{
		int index = _combo.getSelectionIndex();
		return index < 0 ? null : _generators.get(index);
	}

	private final List<ThinkTimeGenerator> _generators;
	private final Combo _combo;
}
