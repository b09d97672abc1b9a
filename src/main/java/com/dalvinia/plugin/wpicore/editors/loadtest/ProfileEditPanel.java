/*
 * Panel for adding and removing testcases in a load profile. It uses a six-column grid: the top
 * row holds a testcase combo, add and delete buttons, a warning image, a warning label and a help
 * link, and a ProfileEditTable fills the second row. The combo lists a prompt entry at index 0,
 * followed by the repository's regular testcases and then its browser testcases. Add takes the
 * chosen name into the table, and delete removes the table selection. Both report PROFILE_TESTCASE
 * to the EditPanelUser, and both are enabled only when something is chosen and the user may
 * modify. setWarning drives the warning row and the help link.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * ProfileEditPanel is the parent SWT widget for the panel used to add/edit/remove
 * testcases from a profile.
 */
public class ProfileEditPanel extends Composite implements SelectionListener {

    public static final String ID = "ProfileEditPanel";

    public static final int WEIGHT = 0;
    public static final int SPEED = 1;
    public static final int THINK_TIME = 2;
    public static final int VU_START = 3;
    public static final int DELAY = 4;

    public static final int REDIRECT = 5;
    public static final int TESTCASE = 6;
    public static final int REPEATS = 7;

    private Repository _repository;
    private CCombo _testcase_selector;
    private Label _warningImage; // Set by setWarning
    private Label _warningLabel; // Set via setWarning
    private ProfileEditTable _table;

    private ImageButton _add, _del;

    private EditPanelUser _user;

    private LoadProfile _profile;

    private ImageHyperlink _warning_help_button;
    private String _warning_help_file;

    public ProfileEditPanel(Composite parent, EditPanelUser user) {
        super(parent, SWT.NONE);

        // Six columns match the six widgets of the top row; the table below spans all six.
        setLayout(new GridLayout(6, false));

        _user = user;

        // ROW zero
        _testcase_selector = new CCombo(this, SWT.READ_ONLY | SWT.FLAT | SWT.BORDER);
        // The panel listens to its own combo too, so a combo change reaches widgetSelected, where
        // only enableButtons runs.
        _testcase_selector.addSelectionListener(this);
        _testcase_selector.add(TextFactory.getText("ProfileEditPanel.select_testcase"));
        _testcase_selector.layout();
        _testcase_selector.pack();
        _testcase_selector.redraw();
        _testcase_selector.setToolTipText(TextFactory.getText("ProfileEditPanel.select_tooltip"));

        _add = new ImageButton(this, WPImageCache.getInstance().getImage("add_button.gif"), WPImageCache
                .getInstance().getImage(
                        "add_button-disabled.gif"));
        _add.setToolTipText(TextFactory.getText("ProfileEditPanel.add_tooltip"));
        _del = new ImageButton(this, WPImageCache.getInstance().getImage("delete_button.gif"), WPImageCache
                .getInstance().getImage(
                        "delete_button-disabled.gif"));
        _del.setToolTipText(TextFactory.getText("ProfileEditPanel.del_tooltip"));

        _warningImage = new Label(this, SWT.NONE);
        // Grabbing horizontal space here pushes the image, label and help link to the right edge.
        _warningImage.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));

        _warningLabel = new Label(this, SWT.NONE);
        _warningLabel.setText("");

        _warningLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
        _warningLabel.setForeground(ColorCache.RED);

        _warning_help_button = new ImageHyperlink(this, SWT.NONE);
        _warning_help_button.setImage(WPImageCache.getInstance().getImage("help.gif"));
        _warning_help_button.addHyperlinkListener(new HyperlinkAdapter() {

            @Override
            public void linkActivated(HyperlinkEvent e) {
                if (_warning_help_file == null) {
                    return;
                }
                PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(WpiCore.getHelpHref(_warning_help_file));
            }
        });
        // Layout data must exist before setWarningHelpFile, which casts it to GridData to set
        // exclude.
        _warning_help_button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        setWarningHelpFile(null);

        // ROW one

        // Empty table on creation
        _table = new ProfileEditTable(this, _user);

        _table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));

        // Need to hook up listener for add and delete buttons
        fillFields();// Show that no testcase is selected
        // Button listeners are attached only after the table exists, because enableButtons reads
        // the table selection.
        _add.addSelectionListener(this);
        _del.addSelectionListener(this);
    }

    public void setProfile(LoadProfile profile, Repository repo) {
        _profile = profile;
        _repository = repo;
        // The table receives the profile before the combo is refilled from the new repository.
        _table.setProfile(profile, _repository);
        fillFields();
    }

    private void fillFields() {
        if (_repository == null)
            return;
        // The current text is kept so the same testcase stays chosen after the list is rebuilt.
        // For example, if "Login" was chosen and the repository still lists it, it is reselected;
        // if it was removed, the prompt at index 0 is selected and add becomes disabled.
        String item = _testcase_selector.getText();
        _testcase_selector.removeAll();
        _testcase_selector.add(TextFactory.getText("ProfileEditPanel.select_testcase"));
        for (ITestcase testcase : _repository.getTestcaseList()) {
            _testcase_selector.add(testcase.getName());
        }
        for (ITestcase testcase : _repository.getBrowserTestcaseList()) {
            _testcase_selector.add(testcase.getName());
        }
        // Keep the previous selection if it is still listed, otherwise select the prompt entry
        if (item == null || item.equals("") || _testcase_selector.indexOf(item) < 0)
            _testcase_selector.select(0);
        else
            _testcase_selector.select(_testcase_selector.indexOf(item));

        _testcase_selector.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        _testcase_selector.layout();
        _testcase_selector.pack();
        _testcase_selector.redraw();
        enableButtons();

        // When the text is updated in the combo; make sure everything is laid out correctly
        layout();
    }

    private void enableButtons() {
        // Index 0 is the prompt and -1 means no selection, so add needs a real testcase.
        if (_testcase_selector.getSelectionIndex() > 0)
            _add.setEnabled(_user.isModifiable());
        else
            _add.setEnabled(false);

        // Both buttons follow _user.isModifiable(), so a read-only user leaves them disabled
        // whatever is selected.
        if (_table.getSelection() != null)
            _del.setEnabled(_user.isModifiable());
        else
            _del.setEnabled(false);
    }

    public void handleTableSelection() {
        enableButtons();
    }

    /**
     * Since this class implements SelectionListener and has more than one widget; we need to
     * get the widget and handle it ourselves (don't use them in anonymous object)
     */
    public void widgetSelected(SelectionEvent e) {

        // The widget decides which action runs; combo events match neither branch.
        if (e.widget == _add) {

            // Add the selected testcase to the table
            ITestcase testcase = _repository.getTestCase(_testcase_selector.getItem(_testcase_selector
                    .getSelectionIndex()));
            if (testcase == null) {
                testcase = _repository.getBrowserTestcase(_testcase_selector.getItem(_testcase_selector
                        .getSelectionIndex()));
            }
            _table.addItem(testcase);
            _user.handleEvent(EditPanelUser.EventSource.PROFILE_TESTCASE);

        } else if (e.widget == _del) {
            _table.removeSelectedItem();
            _user.handleEvent(EditPanelUser.EventSource.PROFILE_TESTCASE);
        }
        // Recomputes button states after every event, since an add or delete can change the table
        // selection.
        enableButtons();
    }

    public void widgetDefaultSelected(SelectionEvent arg0) {
        // We're not interested, this is only required to implement SelectionListener
    }

    /**
     * Shows the given status message, or clears the warning when it is null.
     */
    public void setWarning(StatusMessage message) {
        // A null message clears the text, image and help link but leaves the label colour as it
        // was.
        String text = "";
        if (message != null)
            text = message.getText();

        String tooltip = text;
        Image image = null;
        if (message != null) {
            image = message.getImage();
            if (image != null)
                text = "  " + text;
        }

        _warningLabel.setText(text);

        _warningLabel.setToolTipText(tooltip);
        _warningImage.setImage(image);
        if (message != null) {
            if (message.isWarning())
                _warningLabel.setForeground(ColorCache.RED);
            else
                _warningLabel.setForeground(ColorCache.BLACK);
        }
        String help = null; // Clear help for no message (or message w/o help)
        if (message != null)
            help = message.getHelpFile();
        setWarningHelpFile(help);
        layout();
    }

    public String getWarning() {
        // Trimming removes the image padding, so the example above returns "No testcases".
        return _warningLabel.getText().trim();

    }

    public void rebuildTestcases() {
        // Refreshes the combo from the repository, then the table, so testcases added or removed
        // elsewhere appear in both.
        fillFields();
        _table.refreshTable();
    }

    public void refreshTable() {
        _table.refreshTable();
    }

    public void updateModifyItems(boolean modifiable) {
        // Only the combo takes the flag directly; enableButtons rereads _user.isModifiable() for
        // the buttons.
        _testcase_selector.setEnabled(modifiable);
        enableButtons();
    }

    private void setWarningHelpFile(String helpfile) {
        _warning_help_file = helpfile;
        boolean visible = helpfile != null;
        // Excluding the hidden link from the grid stops it reserving an empty cell in the top row.
        _warning_help_button.setVisible(visible);
        ((GridData) _warning_help_button.getLayoutData()).exclude = !visible;

    }

}
