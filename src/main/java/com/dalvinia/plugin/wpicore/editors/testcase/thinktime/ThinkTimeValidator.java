/*
 * Checks think time text for both dialog input and cell editing, returning null when the text is
 * valid and a localized error message otherwise.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.thinktime;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ICellEditorValidator;

class ThinkTimeValidator implements IInputValidator,ICellEditorValidator {
    public String isValid(Object newText) {
        // A null object becomes a null string; calling length on it throws inside the try below,
        // so it is reported as invalid.
        return isValid(newText != null ? newText.toString() : (String) null);
    }    

    public String isValid(String thinktime) {
        try {
            // Empty text is invalid, and non-empty text must parse to zero or more; a negative
            // result, or any runtime exception from parsing, falls through to the error message.
            if (thinktime.length() > 0) {
                long parsed = ThinkTimeEditingSupport.parseThinkTime(thinktime);
                if (parsed >= 0) {
                    return null; // no error
                }
            }
        } catch (RuntimeException e) {
            // fall through and return error
        }
        return TextFactory.getText("ThinkTimeEditingSupport.invalid_tt");
    }
}
