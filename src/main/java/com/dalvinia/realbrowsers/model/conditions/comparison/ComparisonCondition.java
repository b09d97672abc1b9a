/*
 * Reads two datasources in the browser as UTF-8 text and compares them with a BinaryComparison,
 * optionally inverting the outcome. The LEFT_HAND_SIDE and RIGHT_HAND_SIDE selectors let editors
 * change one side by building a new condition that keeps the comparison and the inversion flag.
 * isSatisfied turns any runtime failure while reading or comparing into false, while
 * getDescription(RealBrowser) shows such a failure's message in place of the value.
 */
package com.dalvinia.realbrowsers.model.conditions.comparison;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

/**
 * A condition comparing two values read in the browser; inverted, it holds when the comparison
 * does not. A side that cannot be read (or numbers that cannot be parsed) makes it fail.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ComparisonCondition extends Condition
{
    public static final Selector<ComparisonCondition, DataSource> LEFT_HAND_SIDE = new Selector<ComparisonCondition, DataSource>()
    {
        public DataSource get(ComparisonCondition c)
        {
            return c._lhs;
        }

        public ComparisonCondition set(ComparisonCondition c, DataSource lhs)
        {
            // The original condition is not changed; the inverted flag is copied by hand since the
            // constructor does not take it.
            ComparisonCondition result = new ComparisonCondition(c._comparison, lhs, c._rhs);
            result._inverted = c._inverted;
            return result;
        }
    };

    public static final Selector<ComparisonCondition, DataSource> RIGHT_HAND_SIDE = new Selector<ComparisonCondition, DataSource>()
    {
        public DataSource get(ComparisonCondition c)
        {
            return c._rhs;
        }

        public ComparisonCondition set(ComparisonCondition c, DataSource rhs)
        {
            ComparisonCondition result = new ComparisonCondition(c._comparison, c._lhs, rhs);
            result._inverted = c._inverted;
            return result;
        }
    };

    public ComparisonCondition(BinaryComparison comparison, DataSource lhs, DataSource rhs)
    {
        _comparison = comparison;
        _lhs = lhs;
        _rhs = rhs;
    }

    @Override
    public boolean isSatisfied(RealBrowser browser)
    {
        boolean result;
        try
        {
            // Both reads and the comparison sit inside the try, so a failure in any of them
            // reaches the catch below.
            result = _comparison.compare(read(_lhs, browser), read(_rhs, browser));
        }
        catch (RuntimeException e)
        {
            // Returns false even when inverted, so an unreadable side or an unparsable number
            // never satisfies a "not" comparison.
            return false;
        }
        // Flips the result when inverted: true != true gives false, and false != true gives true.
        return result != _inverted;
    }

    private static String read(DataSource source, RealBrowser browser)
    {
        // duplicate() reads through its own position, so the datasource's buffer is left where it
        // was and can be read again.
        ByteBuffer value = ((DataSource<RealBrowser>)source).getValue(browser).duplicate();
        // Takes only the bytes between the buffer's position and limit.
        byte[] bytes = new byte[value.remaining()];
        value.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String getDescription()
    {
        return _comparison.getTranslatableString(_inverted);
    }

    /** The comparison with the two values read in the browser in the places of its sides. */
    @Override
    public String getDescription(RealBrowser browser)
    {
        // The template has {0} and {1} for the sides, e.g. a template "{0} contains {1}" with
        // values ab and b gives "ab" contains "b".
        return MessageFormat.format(getDescription(), quote(_lhs, browser), quote(_rhs, browser));
    }

    private static String quote(DataSource source, RealBrowser browser)
    {
        try
        {
            // Quotes the value so empty or space-padded values stay visible.
            return "\"" + read(source, browser) + "\"";
        }
        catch (RuntimeException e)
        {
            // A failed read shows its message in brackets instead of a value, so building the
            // description does not throw.
            return "(" + e.getMessage() + ")";
        }
    }

    public BinaryComparison getComparison()
    {
        return _comparison;
    }

    public DataSource getLHS()
    {
        return _lhs;
    }

    public DataSource getRHS()
    {
        return _rhs;
    }

    public boolean isInverted()
    {
        return _inverted;
    }

    public void setInverted(boolean inverted)
    {
        _inverted = inverted;
    }

    private static final long serialVersionUID = 1L;

    private final BinaryComparison _comparison;
    private final DataSource _lhs;
    private final DataSource _rhs;
    // The only field that can change after construction; false unless set.
    private boolean _inverted;
}
