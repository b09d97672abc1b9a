/*
 * A panel that lets the user choose how user levels are picked for a load test result:
 * automatically, at regular intervals from four integer fields, or from a hand-edited list. The
 * current choice is held in _selector, where null means automatic. Radio clicks, focus changes in
 * the interval fields, and the add and remove buttons replace or convert _selector and then call
 * updateFields. updateFields sets the radio buttons and has updateLevelList rebuild the list and
 * report through the OkToSaveListener dispatcher whether saving is allowed. saveSettings writes
 * _selector back to the result, and also to the parent profile when the checkbox is ticked.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.IncrementalUserLevelSelector;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.ManualUserLevelSelector;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelRenderer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Listens to its own buttons and list for selection events, and to the four interval fields for
 * focus events, so each handler below first works out which widget fired.
 */
public class UserLevelSelectorEditor extends Composite
    implements SelectionListener, FocusListener
{
    /**
     * Widgets must be created in this order because the three-column grid places them left to
     * right, row by row. constructIntervalGroup must also run before initFields, since
     * updateLevelList reads _interval_users.
     */
    public UserLevelSelectorEditor(Composite parent, LoadtestResult result)
    {
        super(parent, SWT.NONE);
        _result = result;

        setLayout(new GridLayout(3, false));

        Label label = new Label(this, SWT.NONE);
        label.setText(TextFactory.getText("UserLevelSelectorEditor.prompt"));
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
            false, false, 3, 1));

        // All three radio buttons share one parent, so SWT keeps exactly one of them selected when
        // the user clicks; updateFields sets them explicitly for changes made in code.
        _automatic_button = new Button(this, SWT.RADIO);
        _automatic_button.setText(TextFactory.getText("Automatic"));
        _automatic_button.setLayoutData(new GridData(GridData.BEGINNING,
            GridData.BEGINNING, false, false, 3, 1));
        _automatic_button.addSelectionListener(this);

        _interval_button = new Button(this, SWT.RADIO);
        _interval_button.setText(TextFactory.getText("Intervals:"));
        _interval_button.setLayoutData(new GridData(GridData.BEGINNING,
            GridData.BEGINNING, false, false, 3, 1));
        _interval_button.addSelectionListener(this);

        // The 25-pixel spacer fills the first column so the interval group, spanning the other
        // two, appears indented under the Intervals radio.
        Spacer spacer = new Spacer(this, 25, 25);
        spacer.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
            false, false, 1, 1));

        Composite interval_group = new Composite(this, SWT.NONE);
        interval_group.setLayoutData(new GridData(GridData.BEGINNING,
            GridData.BEGINNING, false, false, 2, 1));
        constructIntervalGroup(interval_group);

        _manual_button = new Button(this, SWT.RADIO);
        _manual_button.setText(TextFactory.getText("Manual"));
        _manual_button.setLayoutData(new GridData(GridData.BEGINNING,
            GridData.BEGINNING, false, false, 3, 1));
        _manual_button.addSelectionListener(this);

        // These three one-column spacers fill a whole row, leaving a 15-pixel vertical gap before
        // the level list.
        spacer = new Spacer(this, 1, 1);
        spacer.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
            false, false, 1, 1));
        spacer = new Spacer(this, 100, 15);
        spacer.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
            false, false, 1, 1));
        spacer = new Spacer(this, 1, 1);
        spacer.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
            false, false, 1, 1));

        label = new Label(this, SWT.NONE);
        label.setText(TextFactory.getText("Selected_levels:"));
        label
            .setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
                false, false, 3, 1));

        // Row i of this list is built from _levels.get(i), which is what lets the remove handler
        // pass list indices straight to removeLevelAt.
        _level_list = new org.eclipse.swt.widgets.List(this, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
        GridData layout_data = new GridData(GridData.FILL, GridData.BEGINNING,
            false, false, 2, 5);
        layout_data.heightHint = 150;
        _level_list.setLayoutData(layout_data);
        _level_list.addSelectionListener(this);

        // Spanning 2 columns and 5 rows, the list leaves the third column free, so the add and
        // remove buttons stack beside it.
        _add_button = new ImageButton(this, WPImageCache.getInstance()
            .getImage("add_button.gif"), WPImageCache.getInstance().getImage(
            "add_button-disabled.gif"));
        _add_button.setToolTipText(TextFactory
            .getText("UserLevelSelectorEditor.add_tooltip"));
        _add_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
            false, false, 1, 1));
        _add_button.addSelectionListener(this);

        _remove_button = new ImageButton(this, WPImageCache.getInstance()
            .getImage("delete_button.gif"), WPImageCache.getInstance()
            .getImage("delete_button-disabled.gif"));
        _remove_button.setToolTipText(TextFactory
            .getText("UserLevelSelectorEditor.del_tooltip"));
        _remove_button.setLayoutData(new GridData(GridData.BEGINNING,
            GridData.BEGINNING, false, false, 1, 1));
        // Remove starts disabled because the list starts with no selection; updateListButtonStates
        // turns it on once rows are selected.
        _remove_button.setEnabled(false);
        _remove_button.addSelectionListener(this);

        _save_settings_button = new Button(this, SWT.CHECK);
        _save_settings_button.setLayoutData(new GridData(GridData.BEGINNING,
            GridData.BEGINNING, false, false, 3, 1));
        _save_settings_button.setText(TextFactory
            .getText("UserLevelSelectorEditor.save_settings"));

        // No OkToSaveListener can have been added yet, so the save-state calls made through
        // initFields during construction reach only the targets registered at this point.
        _selector = result.getUserLevelSelector();
        initFields();
    }

    /**
     * Lays out the interval fields on a five-column grid: "start at N users" on the first row,
     * "then every N ± N users" on the second, and "until N" on the third. Each field rejects
     * non-integer characters and rebuilds the incremental selector on any focus change.
     */
    private void constructIntervalGroup(Composite parent)
    {
        parent.setLayout(new GridLayout(5, false));

        Label l = new Label(parent, SWT.NONE);
        l.setText(TextFactory.getText("start_at"));
        l.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
            false, false, 1, 1));

        _interval_start_users = new ValidatedText(parent, SWT.BORDER);
        _interval_start_users.setPreferredWidth(5);
        _interval_start_users
            .addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _interval_start_users.setLayoutData(new GridData(GridData.BEGINNING,
            GridData.BEGINNING, false, false, 1, 1));
        _interval_start_users.addFocusListener(this);
        // Defaults of start 10, every 10, range 0 and end 10000 remain in place unless initFields
        // overwrites them from an existing incremental selector.
        _interval_start_users.setText("10");

        l = new Label(parent, SWT.NONE);
        l.setText(TextFactory.getText("users"));
        l.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
            false, false, 3, 1));

        l = new Label(parent, SWT.NONE);
        l.setText(TextFactory.getText("then_every"));
        l.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
            false, false, 1, 1));

        _interval_users = new ValidatedText(parent, SWT.BORDER);
        _interval_users.setPreferredWidth(5);
        _interval_users
            .addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _interval_users.setLayoutData(new GridData(GridData.BEGINNING,
            GridData.BEGINNING, false, false, 1, 1));
        _interval_users.addFocusListener(this);
        _interval_users.setText("10");

        l = new Label(parent, SWT.NONE);
        l.setText(TextFactory.getText("plusminus"));
        l.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
            false, false, 1, 1));

        _interval_range_users = new ValidatedText(parent, SWT.BORDER);
        _interval_range_users.setPreferredWidth(5);
        _interval_range_users
            .addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _interval_range_users.setLayoutData(new GridData(GridData.BEGINNING,
            GridData.BEGINNING, false, false, 1, 1));
        _interval_range_users.addFocusListener(this);
        _interval_range_users.setText("0");

        l = new Label(parent, SWT.NONE);
        l.setText(TextFactory.getText("users"));
        l.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
            false, false, 1, 1));

        l = new Label(parent, SWT.NONE);
        l.setText(TextFactory.getText("until"));
        l.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
            false, false, 1, 1));

        _interval_end_users = new ValidatedText(parent, SWT.BORDER);
        _interval_end_users.setPreferredWidth(5);
        _interval_end_users
            .addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _interval_end_users.setLayoutData(new GridData(GridData.BEGINNING,
            GridData.BEGINNING, false, false, 1, 1));
        _interval_end_users.addFocusListener(this);
        _interval_end_users.setText("10000");
    }

    /**
     * updateFields runs before the text fields are filled, which is fine because the level list
     * comes from the selector itself; the only field it reads then is _interval_users, still at
     * its default of 10.
     */
    private void initFields()
    {
        updateFields();

        if (_selector instanceof IncrementalUserLevelSelector)
        {
            IncrementalUserLevelSelector selector = (IncrementalUserLevelSelector) _selector;
            _interval_start_users.setText(Integer.toString(selector.getStart()));
            _interval_users.setText(Integer.toString(selector.getInterval()));
            _interval_end_users.setText(Integer.toString(selector.getEnd()));
            _interval_range_users.setText(Integer.toString(selector.getRange()));
        }
    }

    /**
     * A selector of any other subclass leaves the radio buttons as they were but still refreshes
     * the list.
     */
    private void updateFields()
    {
        if (_selector == null)
        {
            _automatic_button.setSelection(true);
            _interval_button.setSelection(false);
            _manual_button.setSelection(false);
        }
        else if (_selector instanceof ManualUserLevelSelector)
        {
            _automatic_button.setSelection(false);
            _interval_button.setSelection(false);
            _manual_button.setSelection(true);
        }
        else if (_selector instanceof IncrementalUserLevelSelector)
        {
            _automatic_button.setSelection(false);
            _interval_button.setSelection(true);
            _manual_button.setSelection(false);
        }

        updateLevelList();
    }

    /**
     * Rebuilds the list from the current selector and tells listeners whether saving is allowed.
     * Saving is allowed only when at least one level matches at least one sample; for example, two
     * levels matching 0 and 3 samples give a total of 3, which is enough.
     */
    private void updateLevelList()
    {
        // The regex matches "0", "00" and so on, but not an empty field. This check runs whatever
        // mode is selected and returns before the list is touched, so the old rows stay visible.
        if (_interval_users.getText().matches("0+"))
        {
            // an interval of zero users is rejected
            _listener.saveStateChanged(
                false,
                TextFactory.getText("UserLevelSelectorEditor.zero.message"));
            return;
        }

        // Automatic mode builds a default selector from the load profile each time rather than
        // storing it, which keeps _selector null.
        if (_selector == null)
        {
            try
            {
                UserLevelSelector selector = UserLevelSelector
                    .createDefault(_result.getLoadProfile(), _result);
                _levels = selector.getLevels(_result);
            }
            catch (Throwable e)
            {
                Debug.log.out("UserLevelSelectorEditor.updateFields()", e);
                // On failure, the levels from the previous refresh are kept on screen; an empty
                // list is used only when there were none yet.
                if (_levels == null)
                {
                    _levels = new ArrayList<UserLevel>();
                }
            }
        }
        else
        {
            _levels = _selector.getLevels(_result);
        }

        // The selection is cleared before the rows are removed, and for that reason the remove
        // button is disabled below.
        _level_list.deselectAll();
        _level_list.removeAll();
        int total_samples_matched = 0;
        for (UserLevel level : _levels)
        {
            StringBuffer buffer = new StringBuffer(UserLevelRenderer.INSTANCE
                .render(level, PlainContext.INSTANCE));
            int matching_samples = level.countMatchingSamples(_result);
            buffer.append(TextFactory.getText(
                "UserLevelSelectorEditor.N_samples",
                new Object[] { matching_samples }));
            _level_list.add(buffer.toString());
            total_samples_matched += matching_samples;
        }

        _remove_button.setEnabled(false);

        if (total_samples_matched > 0)
        {
            _listener.saveStateChanged(true, null);
        }
        else
        {
            _listener.saveStateChanged(false,
                TextFactory.getText("UserLevelSelectorEditor.message"));
        }
    }

    /**
     * The result always receives the selector, including null for automatic. The parent profile
     * receives it only when the save-settings checkbox is ticked at the moment of the call.
     */
    public void saveSettings()
    {
        _result.setUserLevelSelector(_selector);
        if (_save_settings_button.getSelection())
        {
            _result.getParentProfile().setUserLevelSelector(_selector);
        }
    }

    /**
     * Only the remove button depends on the selection; add stays enabled in every mode.
     */
    private void updateListButtonStates()
    {
        if (_level_list.getSelectionCount() == 0)
        {
            _remove_button.setEnabled(false);
        }
        else
        {
            _remove_button.setEnabled(true);
        }
    }

    /**
     * Switching to manual seeds the new manual selector with the levels currently shown, so
     * whatever automatic or interval mode produced becomes the editable starting list. An existing
     * manual selector is returned unchanged.
     */
    private ManualUserLevelSelector convertToManualList()
    {
        if (!(_selector instanceof ManualUserLevelSelector))
        {
            _selector = new ManualUserLevelSelector(_levels);
        }
        return (ManualUserLevelSelector) _selector;
    }

    /**
     * The constructor receives start, end, interval and range in that order, which differs from
     * the order the fields appear on screen. parseInt throws NumberFormatException on empty or
     * out-of-range text, and the caller catches it.
     */
    private IncrementalUserLevelSelector createIncrementalSelector()
    {
        return new IncrementalUserLevelSelector(Integer
            .parseInt(_interval_start_users.getText()), Integer
            .parseInt(_interval_end_users.getText()), Integer
            .parseInt(_interval_users.getText()), Integer
            .parseInt(_interval_range_users.getText()));
    }

    // SelectionListener //////////////////////////////////////////////////////

    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // SWT sends a selection event to a radio button both when it becomes selected and when it
        // is deselected, so each radio branch checks getSelection and ignores deselection.
        if (e.getSource() == _level_list)
        {
            updateListButtonStates();
        }
        else if (e.getSource() == _automatic_button)
        {
            if (_automatic_button.getSelection())
            {
                _selector = null;
                updateFields();
            }
        }
        else if (e.getSource() == _interval_button)
        {
            if (_interval_button.getSelection())
            {
                updateIncrementalSelector();
            }
        }
        else if (e.getSource() == _manual_button)
        {
            if (_manual_button.getSelection())
            {
                convertToManualList();
                updateFields();
            }
        }
        else if (e.getSource() == _remove_button)
        {
            // Removing from automatic or interval mode first converts the shown levels into a
            // manual list, so the Manual radio becomes selected after updateFields.
            ManualUserLevelSelector manual_selector = convertToManualList();
            int[] selection_indices = _level_list.getSelectionIndices();
            // Loop position of selected items in inverse order so that removing
            // each item doesn't mess up positions of items yet to be processed.
            for (int i = selection_indices.length - 1; i >= 0; i--)
            {
                manual_selector.removeLevelAt(selection_indices[i]);
            }

            updateFields();
        }
        else if (e.getSource() == _add_button)
        {
            // The dialog starts with empty text and is validated by attempting UserLevel.parse, so
            // the OK button is enabled only for text that parses.
            InputDialog dialog = new InputDialog(getShell(), TextFactory
                .getText("UserLevelSelectorEditor.add_dialog.title"),
                TextFactory
                    .getText("UserLevelSelectorEditor.add_dialog.prompt"), "",
                new IInputValidator()
                {
                    // Returning null tells JFace the input is valid; a non-null message is shown
                    // and blocks OK.
                    @Override
                    public String isValid(String new_text)
                    {
                        try
                        {
                            UserLevel.parse(new_text);
                            return null;
                        }
                        catch (IllegalArgumentException ex)
                        {
                            return TextFactory
                                .getText("UserLevelSelectorEditor.add_dialog.warning");
                        }
                    }
                });

            if (dialog.open() == Dialog.OK)
            {
                // Parsing again is needed because the validator discards its result. It cannot
                // fail here, since OK was only possible with valid text.
                UserLevel new_level = UserLevel.parse(dialog.getValue());
                ManualUserLevelSelector selector = convertToManualList();
                selector.add(new_level);
                updateFields();
            }
        }
    }

    // FocusListener ////////////////////////////////////////////////////////

    @Override
    public void focusGained(FocusEvent e)
    {
        // Only the interval fields register for focus events, so entering or leaving any of them
        // rebuilds the incremental selector and, if parsing succeeds, switches the radio buttons
        // to Intervals.
        updateIncrementalSelector();
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        updateIncrementalSelector();
    }

    /**
     * On a parse failure, the previous _selector and list are left as they were, and saving is
     * reported as not allowed.
     */
    private void updateIncrementalSelector()
    {
        try
        {
            _selector = createIncrementalSelector();
        }
        catch (NumberFormatException ex)
        {
            _listener.saveStateChanged(false,
                TextFactory.getText("UserLevelSelectorEditor.message"));
            return;
        }
        updateFields();
    }

    /**
     * Targets are added to the dispatcher that _listener comes from. A listener added here sees
     * only save-state changes reported after it was added.
     */
    public void addOkToSaveListener(OkToSaveListener listener)
    {
        _listener_manger.addTarget(listener);
    }

    public void removeOkToSaveListener(OkToSaveListener listener)
    {
        _listener_manger.removeTarget(listener);
    }

    /**
     * Field initializers run before the constructor body, so _listener exists by the time the
     * constructor's initFields call first reports save state.
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(
        OkToSaveListener.class);
    protected OkToSaveListener _listener = (OkToSaveListener) MethodDispatcher
        .getImplementation(_listener_manger);

    private LoadtestResult _result;
    /**
     * Null means automatic mode; otherwise it is the manual or incremental selector whose levels
     * are shown.
     */
    private UserLevelSelector _selector;

    // Widgets
    private Button _automatic_button;
    private Button _interval_button;
    private Button _manual_button;
    /**
     * The levels last shown in _level_list, in row order; this is also the list a manual selector
     * is seeded from on conversion.
     */
    private List<UserLevel> _levels;
    private org.eclipse.swt.widgets.List _level_list;
    private ImageButton _add_button;
    private ImageButton _remove_button;
    private ValidatedText _interval_start_users;
    private ValidatedText _interval_users;
    private ValidatedText _interval_range_users;
    private ValidatedText _interval_end_users;
    /**
     * Read only in saveSettings, to decide whether the choice is also stored on the parent
     * profile.
     */
    private Button _save_settings_button;
}
