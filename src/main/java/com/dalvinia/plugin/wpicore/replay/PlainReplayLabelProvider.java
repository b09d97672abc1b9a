/*
 * Gives a replay's name as its label text.
 */
package com.dalvinia.plugin.wpicore.replay;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * Labels a replay with its name and its icon.
 */
public class PlainReplayLabelProvider extends ReplayLabelProvider implements ILabelProvider
{
    @Override
    public String getText(Object element)
    {
        // Any other element, null included, is labelled with String.valueOf, so null reads as
        // "null".
        return element instanceof HTTPTestCaseReplay ? ((HTTPTestCaseReplay) element).getName() : String.valueOf(element);
    }
}
