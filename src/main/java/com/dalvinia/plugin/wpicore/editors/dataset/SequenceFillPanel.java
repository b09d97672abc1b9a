/*
 * Builds the sequence fill's text fields, prefilled either from an existing
 * SequentialDataGenerator or from defaults. It checks the entries and turns them into a new
 * SequentialDataGenerator. validate must return null before getGenerator is called, because
 * getGenerator unboxes the parsed values without checking them.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.util.generators.DataGenerator;
import com.dalvinia.util.generators.SequentialDataGenerator;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Numbers from a start to an end value by a step, between a prefix and a suffix. The count
 * follows from start, end and step, so the dialog asks for no quantity.
 */
class SequenceFillPanel extends FillMethodPanel
{
	SequenceFillPanel(Composite parent, int rows, DataGenerator current)
	{
		super(parent);
		long start = 1, step = 1;
		String prefix = "", suffix = "";
		// Without an earlier generator, the end is sized to the table: 5 rows with start 1 and
		// step 1 give an end of 5. Zero rows still give one value.
		int count = Math.max(rows, 1);
		if (current instanceof SequentialDataGenerator)
		{
			SequentialDataGenerator seq = (SequentialDataGenerator)current;
			start = seq.getStart();
			step = seq.getIncrement();
			prefix = seq.getPrefix();
			suffix = seq.getSuffix();
			if (seq.getCount() > 0)
			{
				count = seq.getCount();
			}
		}
		_start = createText("DatasetFillDialog.start", Long.toString(start));
		_end = createText("DatasetFillDialog.end", Long.toString(start + (count - 1) * step));
		_step = createText("DatasetFillDialog.step", Long.toString(step));
		_prefix = createText("DatasetFillDialog.prefix", prefix);
		_suffix = createText("DatasetFillDialog.suffix", suffix);
	}

	@Override
	String validate()
	{
		Long start = parseLong(_start);
		Long end = parseLong(_end);
		Long step = parseLong(_step);
		if (start == null || end == null || step == null)
		{
			return TextFactory.getText("DatasetFillDialog.invalid_number");
		}
		// The step must be nonzero and must go from start toward end. Start 10, end 1, step 1
		// gives -9 and is refused, while step -1 gives 9 and passes.
		if (step == 0 || (end - start) / step < 0)
		{
			return TextFactory.getText("DatasetFillDialog.invalid_step");
		}
		// (end - start) / step is the count minus one, so at most 100000 values pass this check.
		if ((end - start) / step >= MAX_VALUES)
		{
			return TextFactory.getText("DatasetFillDialog.quantity_max", MAX_VALUES);
		}
		return null;
	}

	@Override
	DataGenerator getGenerator()
	{
		long start = parseLong(_start);
		long step = parseLong(_step);
		// Integer division drops a partial step. Start 1, end 11, step 3 gives 10 / 3 = 3, so the
		// count is 4, covering 1, 4, 7 and 10.
		int count = (int)((parseLong(_end) - start) / step) + 1;
		return new SequentialDataGenerator(start, step, _prefix.getText(), _suffix.getText(), count);
	}

	private static final int MAX_VALUES = 100000;

	private final Text _start;
	private final Text _end;
	private final Text _step;
	private final Text _prefix;
	private final Text _suffix;
}
