/*
 * Validates titles for both input dialogs and cell editors, returning a localized error text or
 * null when the title is valid. The base check rejects null and whitespace-only titles. The
 * testcase variant also checks the title against the other testcases in the repository.
 */
package com.dalvinia.jface;

import com.webperfcenter.util.TextFactory;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ICellEditorValidator;

/**
 * Checks a title typed by the user: it must not be blank; a testcase title must also not be the
 * name of another testcase of its repository. The answers are error messages, null when valid.
 */
public class TitleValidator implements IInputValidator, ICellEditorValidator
{
    public static TitleValidator createTestcaseTitleValidator(final Repository repo, final HTTPTestCase testcase)
    {
        return new TitleValidator()
        {
            @Override
            public String isValid(String title)
            {
                String error = super.isValid(title);
                if (error != null)
                    return error;
                for (HTTPTestCase other : repo.getTestcaseList())
                    if (other != testcase && title.trim().equals(other.getName()))
                        return TextFactory.getText("TitleValidator.duplicate", new Object[] { title.trim() });
                return null;
            }
        };
    }

    public String isValid(String title)
    {
        if (title == null || title.trim().length() == 0)
            return TextFactory.getText("TitleValidator.blank");
        return null;
    }

    public String isValid(Object value)
    {
        // A cell editor value is checked through its toString, and a null value counts as blank.
        return isValid(value == null ? null : value.toString());
    }
}
