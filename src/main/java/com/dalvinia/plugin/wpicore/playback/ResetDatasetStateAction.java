/*
 * Push action that hands the reset to the replay view it was built with.
 */
package com.dalvinia.plugin.wpicore.playback;

import org.eclipse.jface.action.Action;

/**
 * Replay view menu item: starts the datasets of the next replay from their first rows again.
 */
public class ResetDatasetStateAction extends Action
{
    public ResetDatasetStateAction(String text, String tooltip, ReplayView view)
    {
        super(text);
        setToolTipText(tooltip);
        _view = view;
    }

    @Override
    public void run()
    {
        // The action holds no state of its own; everything lives in the view.
        _view.resetDatasetState();
    }

    private final ReplayView _view;
}
