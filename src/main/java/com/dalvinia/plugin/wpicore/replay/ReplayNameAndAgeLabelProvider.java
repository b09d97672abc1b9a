/*
 * Adds a text column to the replay icons: the replay's name, followed by an age in decoration
 * style built from the first component of the time since the replay started.
 */
package com.dalvinia.plugin.wpicore.replay;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.util.Age;

import java.util.Date;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;

public class ReplayNameAndAgeLabelProvider extends ReplayLabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    /** Return a styled string showing the replay name and its age. */
    public StyledString getStyledText(Object element) {

        // Precondition: the element must be an HTTPTestCaseReplay. Any other type throws
        // ClassCastException here.
        HTTPTestCaseReplay replay = (HTTPTestCaseReplay)element;

        StyledString text = new StyledString(replay.getName());

        // When the start time is null, the label is just the name.
        Date start_time = replay.getStartTime();
        //add time info
        if (start_time != null) {
            try {
                Age age = Age.measureTimeSince(start_time);
                // Only the first component returned by getValues is shown, wrapped in the
                // localized "X_ago" text.
                Age.AgeComponent comp = age.getValues().get(0);
                String detailtext = TextFactory.getText("X_ago",new Object[]{comp});
                text.append(" ("+detailtext+')', StyledString.DECORATIONS_STYLER);
            } catch(RuntimeException re) {
                Debug.log.out("ReplayLabelProvider - error rendering replay age",re);
            }
        }

        return text;
    }



}
