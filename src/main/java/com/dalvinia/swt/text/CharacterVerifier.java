package com.dalvinia.swt.text;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Basic class that verifies that character events contain only valid characters.  Clients merely
 * need to subclass this type and override {@link #isValid(char)}.
 */
public abstract class CharacterVerifier implements VerifyListener {
	/**
	 * Letters and digits are checked with Character.isLetterOrDigit, so non-ASCII letters are
	 * accepted too.
	 */
	public static final CharacterVerifier HOST_NAME_VERIFIER = new CharacterVerifier() {
        protected boolean isValid(final char c) { return c == '.' || c == '-' || Character.isLetterOrDigit(c); }
    };
    
    public static final CharacterVerifier POSITIVE_INTEGER_VERIFIER = new CharacterVerifier() {
        protected boolean isValid(final char c) { return Character.isDigit(c); }
    };
    
    /**
     * Any number of '.' or ',' is accepted, so either separator convention can be typed.
     */
    public static final CharacterVerifier POSITIVE_NUMBER_VERIFIER = new CharacterVerifier() {
        protected boolean isValid(final char c) { return Character.isDigit(c) || c == '.' || c == ','; }
    };
    
    public static final CharacterVerifier ALPHA_VERIFIER = new CharacterVerifier() {
        protected boolean isValid(final char c) { return Character.isLetter(c) || c == ' '; }
    };
    
    /**
     * Checks that the given character is valid in the context of this verifier.  The logic executed by this
     * method is centralized and will be called by {@link #verifyText(VerifyEvent)} for every character insert event.
     * 
     * @param c the character.
     * @return true if it is considered valid in the current context.
     */
    protected abstract boolean isValid(final char c);
    
    /**
     * Checks for validity after the fact.  Clients can use this to determine if a given string contains only valid characters
     * before attempting to do work with it (such as converting to a number, etc).
     * 
     * @param chars the character string to check.
     * @return true if all characters are valid.
     */
    public boolean revalidate(final CharSequence chars) {
        // An empty sequence counts as valid. Each character is checked on its own, not for order
        // or count, so text that passes may still fail to parse.
        for (int idx = chars.length() - 1; idx >= 0; --idx) {
            if (!isValid(chars.charAt(idx))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * <p><b>SWT.</b>
     *
     * <p>Invoked by the SWT event sub-system.  Iterates over the given event text checking each character for validity.</p>
     *
     * <p><b>/SWT.</b>
     * 
     * @param evt the verify event.
     */
    public void verifyText(final VerifyEvent evt) {
        // Stops at the first rejected character. Because &= can only clear doit, a veto already
        // set by another listener is kept, and empty text such as a deletion leaves doit
        // unchanged.
        for (int i = evt.text.length() - 1; i >= 0 && evt.doit; --i) {
            evt.doit &= isValid(evt.text.charAt(i));
        }
    }
}
