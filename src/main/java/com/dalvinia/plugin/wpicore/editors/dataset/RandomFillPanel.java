/*
 * The fill method panel for random strings. It is seeded from the current RandomDataGenerator, or
 * else from DataGenerator.DEFAULT, which the cast requires to be one.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.util.generators.DataGenerator;
import com.dalvinia.util.generators.RandomDataGenerator;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Random values: the characters to draw from and the minimum and maximum length.
 */
class RandomFillPanel extends FillMethodPanel
{
	RandomFillPanel(Composite parent, DataGenerator current)
	{
		super(parent);
		RandomDataGenerator init = (RandomDataGenerator)(current instanceof RandomDataGenerator ? current : DataGenerator.DEFAULT);
		_characters = createText("DatasetFillDialog.characters", init.getCharacters());
		_min = createText("DatasetFillDialog.min_length", Integer.toString(init.getMinLength()));
		_max = createText("DatasetFillDialog.max_length", Integer.toString(init.getMaxLength()));
	}

	@Override
	String validate()
	{
		if (_characters.getText().isEmpty())
		{
			return TextFactory.getText("DatasetFillDialog.no_characters");
		}
		Long min = parseLong(_min);
		Long max = parseLong(_max);
		// Lengths must be whole numbers, with min at least 0 and max at most Integer.MAX_VALUE.
		// Since max must also reach min, both then fit an int. Example: min 5 and max 3 fail with
		// min_above_max.
		if (min == null || max == null || min < 0 || max > Integer.MAX_VALUE)
		{
			return TextFactory.getText("DatasetFillDialog.invalid_length");
		}
		if (max < min)
		{
			return TextFactory.getText("DatasetFillDialog.min_above_max");
		}
		return null;
	}

	@Override
	DataGenerator getGenerator()
	{
		// Assumes validate returned null; otherwise parseLong can give null here.
		return new RandomDataGenerator(_characters.getText(), parseLong(_min).intValue(), parseLong(_max).intValue());
	}

	private final Text _characters;
	private final Text _min;
	private final Text _max;
}
