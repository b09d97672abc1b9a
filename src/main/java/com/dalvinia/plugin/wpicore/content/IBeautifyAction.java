package com.dalvinia.plugin.wpicore.content;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.SourceViewer;

/**
 * A check action that pretty-formats the documents of the source viewers it is attached to while
 * checked.
 */
public interface IBeautifyAction extends IAction
{
    /** Follows the documents the viewer shows, until its control is disposed. */
    void attachTo(SourceViewer viewer);
}
