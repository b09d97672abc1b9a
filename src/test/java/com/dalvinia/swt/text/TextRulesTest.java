/*
 * Checks the text input rules in three parts. CharacterVerifier presets accept only their own
 * characters and respect deletions and earlier vetoes. A StringVerifier is judged on the text as
 * it would be after the edit. NumberFormatter appends the localized unit to what it is given.
 * Verify events are built by hand against a real Text widget, so no typing or event loop is
 * needed.
 */
package com.dalvinia.swt.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webperfcenter.util.TextFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** The character and string verifiers' rules and NumberFormatter's suffix rules. */
class TextRulesTest
{
    /**
     * Builds a VerifyEvent that replaces characters start to end with typed; doit starts true, as
     * for a real edit, so a verifier only has to clear it.
     */
    private static VerifyEvent edit(Text text, int start, int end, String typed)
    {
        Event e = new Event();
        e.widget = text;
        e.start = start;
        e.end = end;
        e.text = typed;
        e.doit = true;
        return new VerifyEvent(e);
    }

    @Test
    void characterVerifiersAcceptOnlyTheirCharacters()
    {
        Shell shell = new Shell(Display.getDefault());
        Text text = new Text(shell, SWT.SINGLE);
        // "12a" contains a letter, so the whole insertion is refused even though two of its
        // characters are digits.
        VerifyEvent letters = edit(text, 0, 0, "12a");
        CharacterVerifier.POSITIVE_INTEGER_VERIFIER.verifyText(letters);
        assertFalse(letters.doit);

        // The range 0 to 1 with empty text is a deletion.
        VerifyEvent deletion = edit(text, 0, 1, "");
        CharacterVerifier.POSITIVE_INTEGER_VERIFIER.verifyText(deletion);
        assertTrue(deletion.doit, "a deletion is always allowed");

        VerifyEvent vetoed = edit(text, 0, 0, "5");
        // Setting doit to false models an earlier listener's veto, since the digit alone would be
        // accepted.
        vetoed.doit = false;
        CharacterVerifier.POSITIVE_INTEGER_VERIFIER.verifyText(vetoed);
        assertFalse(vetoed.doit, "another listener's veto is kept");

        assertTrue(CharacterVerifier.HOST_NAME_VERIFIER.revalidate("my-host.example.com"));
        assertFalse(CharacterVerifier.HOST_NAME_VERIFIER.revalidate("my_host"));
        // The positive-number rule allows the grouping comma and the decimal point.
        assertTrue(CharacterVerifier.POSITIVE_NUMBER_VERIFIER.revalidate("1,234.5"));
        shell.dispose();
    }

    @Test
    void stringVerifierJudgesTheTextAfterTheEdit()
    {
        Shell shell = new Shell(Display.getDefault());
        Text text = new Text(shell, SWT.SINGLE);
        // The widget holds "12", and every edit below is judged against that text because the
        // events never change the widget.
        text.setText("12");
        final StringBuilder seen = new StringBuilder();
        StringVerifier below_200 = new StringVerifier()
        {
            protected boolean approveChangeTo(CharSequence cs)
            {
                seen.setLength(0);
                seen.append(cs);
                return cs.length() == 0 || Integer.parseInt(cs.toString()) < 200;
            }
        };
        // Inserting 9 at position 1 of "12" gives "192", which is under 200.
        VerifyEvent insert = edit(text, 1, 1, "9");
        below_200.verifyText(insert);
        assertEquals("192", seen.toString());
        assertTrue(insert.doit);

        // Replacing characters 0 to 1 of "12" with 3 gives "32".
        VerifyEvent replace = edit(text, 0, 1, "3");
        below_200.verifyText(replace);
        assertEquals("32", seen.toString());

        // Appending "00" gives "1200", which is not under 200, so doit is cleared.
        VerifyEvent append = edit(text, 2, 2, "00");
        below_200.verifyText(append);
        assertFalse(append.doit, "1200 is too large");
        shell.dispose();
    }

    @Test
    void numberFormatterSuffixes()
    {
        String sec = TextFactory.getText("sec");
        // An empty input yields the unit text alone, with no leading space.
        assertEquals(sec, NumberFormatter.formatAsShortSecondsString(""));
        StringBuilder buffer = new StringBuilder("5");
        // A StringBuilder argument is appended to and also returned: "5" becomes "5", a space,
        // then the unit.
        String formatted = NumberFormatter.formatAsShortSecondsString(buffer);
        assertEquals("5 " + sec, formatted);
        assertEquals(formatted, buffer.toString(), "a builder argument is appended to in place");

        assertEquals(TextFactory.getText("bytes"), NumberFormatter.formatAsBytesString(""));
        // The percentage suffix follows the number with no space between them.
        assertEquals("12" + TextFactory.getText("NumberFormatter.perc"), NumberFormatter.formatAsPercentage("12"));
    }
}
