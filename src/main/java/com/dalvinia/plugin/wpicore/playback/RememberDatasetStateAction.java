/*
 * Check-box action whose run passes the toggle to the replay view, which keeps the setting.
 */
package com.dalvinia.plugin.wpicore.playback;

import org.eclipse.jface.action.Action;

/**
 * Replay view menu check item: whether the dataset state is kept from one replay to the next.
 */
public class RememberDatasetStateAction extends Action
{
    public RememberDatasetStateAction(String text, String tooltip, ReplayView view)
    {
        super(text, AS_CHECK_BOX);
        setToolTipText(tooltip);
        _view = view;
    }

    @Override
    public void run()
    {
        // For a check-box action JFace flips the checked state before run is called; the view
        // holds the setting itself.
        _view.toggleRememberDatasetState();
    }

    private final ReplayView _view;
}
