package com.dalvinia.plugin.wpicore.playback.actions;

import com.peltanor.plugin.wpicore.navigator2.actions.NewRecordingAction;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Factory methods for control panel widgets.
 */
public class ControlPanels {

    /**
     * Style bits for the control panel toolbars.
     */
    public static final int TB_STYLE_BITS = SWT.FLAT | SWT.WRAP;

    /**
     * Creates a single-column GridLayout, intended to be used with createLayoutData.
     */
    public static Layout createLayout(){
        // One column, so the toolbar takes the panel's full width.
        return new GridLayout(1,false);
    }

    /**
     * Creates a GridData which fills the space occupied by a control.
     * Intended to be used with createLayout.
     */
    public static Object createLayoutData(){
        // Fills horizontally, centres vertically and grabs extra space in both directions.
        return new GridData(SWT.FILL, SWT.CENTER, true, true);
    }

    /**
     * Creates the panel with the recording controls.
     */
    public static Control createRecordingControl(Composite parent, ActionContributionItemFactory item_factory){
        // Shown by BrowserReplayControlPanel while the application is recording.
        Composite recording_control = new Composite(parent, SWT.NONE);
        recording_control.setLayout(createLayout());
        // TB_STYLE_BITS includes WRAP, so buttons move to further rows when the panel is narrow.
        ToolBarManager tb = new ToolBarManager(TB_STYLE_BITS);
        tb.add(item_factory.wrap(new NewRecordingAction(24, true)));
        tb.add(item_factory.wrap(new StopRecordingAction()));
        tb.createControl(recording_control).setLayoutData(createLayoutData());
        return recording_control;
    }

}
