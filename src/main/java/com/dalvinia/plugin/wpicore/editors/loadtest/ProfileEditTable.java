/*
 * Shows the entries of a load profile in an editable SWT table and writes cell edits back onto
 * those entries. setProfile stores the profile and repository, shows or hides the redirect column,
 * and copies the profile's entries into _input, which becomes the table's row list through the
 * TableManager. The inner provider answers the manager's callbacks for cell text, icon, tooltip,
 * colour, editability and combo choices. Its textModified parses edited text into the matching
 * entry setter, refreshes the viewer and notifies the EditPanelUser. setProfile must run before
 * rows are shown or edited, because cell text and editability read _profile and _repository.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.table.TableManagerListener;
import com.dalvinia.swt.text.NumberFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PartInitException;

public class ProfileEditTable extends Composite
{
    /**
     * Builds the table once. Profile data arrives later through setProfile, so the table starts
     * with no rows.
     */
    public  ProfileEditTable(Composite parent, EditPanelUser user)
    {
        super(parent, SWT.NONE);
        
        _parent = parent;
        _user = user;
        
        setLayout(new FillLayout());
        
        // compute table column widths
        GC gc = new GC(this);
        gc.setFont(getFont());
        FontMetrics fm = gc.getFontMetrics();
        // Each column width is a multiple of this unit: 1.2 times the font's average character
        // width, truncated. For example, an average width of 7 gives 8.4, truncated to 8, so the
        // testcase column starts at 240 pixels.
        int charSize = (int)(fm.getAverageCharWidth() * 1.2);
        gc.dispose();
        
        // The array has nine slots and is indexed by the COLUMN_ constants, so a column's position
        // here must match the constant that getText, isEditable and textModified switch on.
        ColumnData[] columns = new ColumnData[9];
        columns[COLUMN_CASE] = new ColumnData(TextFactory.getText("Testcase"), false, charSize * 30,
                false, false, true, SWT.LEFT, false, charSize * 30);
        columns[COLUMN_WEIGHT] = new ColumnData(TextFactory.getText("ProfileEditTable.column.weight"), false, charSize * 8, 
                false, false, true, SWT.RIGHT, true, charSize * 10);
        columns[COLUMN_PERCENT] = new ColumnData(TextFactory.getText("ProfileEditTable.column.percent"), false, charSize * 6,
                false, false, true, SWT.RIGHT, false, charSize * 5);
        columns[COLUMN_SPEED] = new ColumnData(TextFactory.getText("ProfileEditTable.column.speed"), false, charSize * 8, 
                false, false, true, SWT.RIGHT, true, charSize * 8);
        columns[COLUMN_PACING] = new ColumnData(TextFactory.getText("ProfileEditTable.column.pacing"), false, charSize * 10, 
                false, false, true, SWT.CENTER, true, charSize * 10);
        columns[COLUMN_RANDOM] = new ColumnData(TextFactory.getText("ProfileEditTable.column.random"), false, charSize * 10, 
                false, false, true, SWT.CENTER, true, charSize * 10);
        columns[COLUMN_DELAY] = new ColumnData(TextFactory.getText("ProfileEditTable.column.delay"), false, charSize * 7, 
                false, false, true, SWT.RIGHT, true, charSize * 10, false, true);
        columns[COLUMN_REPEATS] = new ColumnData(TextFactory.getText("ProfileEditTable.column.repeats"), false, charSize * 9, 
                false, false, true, SWT.RIGHT, true, charSize * 10, false, true);
        columns[COLUMN_REDIRECT] = new ColumnData(TextFactory.getText("ProfileEditTable.column.redirect"), true, charSize * 10,
                false, false, true, SWT.LEFT, true, charSize * 10);

        // The provider is created first because the TableManager takes it in its constructor and
        // calls it for every cell.
        _provider = new ProfileTableProvider();

        _table_manager = new TableManager(_provider);
        // These three columns are edited through pulldowns. They are the only columns for which
        // getComboItems returns choices.
        _table_manager.setPulldownColumns(new int[]
                                          { COLUMN_SPEED, COLUMN_PACING, COLUMN_RANDOM });
        _table_manager.setSettingsKey(PREFS_KEY);
        _table_manager.createTable(this, columns, SWT.FULL_SELECTION, false);
        _table_manager.redrawSizedComponent();

        // Assumes the manager's viewer is a TableViewer. Every later table access in this class
        // goes through this viewer.
        _viewer = (TableViewer)_table_manager.getViewer();
        _viewer.getTable().setLinesVisible(true);
        _viewer.getTable().setHeaderVisible(true);
        
        // A selection is passed up to the parent panel (see handleTableSelection). A double-click
        // may open the testcase editor.
        _viewer.getTable().addListener(SWT.Selection, new Listener()
                {
                    public void handleEvent(Event e)
                    {
                        handleTableSelection();
                    }
                });
        
        _viewer.getTable().addListener(SWT.MouseDoubleClick, new Listener()
                {
                    public void handleEvent(Event e)
                    {
                        tableItemSelected(e);
                    }
                });
    }

    /**
     * Sets the data source for every row. The repository is needed both for the deleted-testcase
     * check and for opening editors.
     */
    public void setProfile(LoadProfile profile, Repository repository)
    {
        _profile = profile;
        _repository = repository;
        
        // The redirect column is visible only when the user reports a legacy hostname redirect.
        // Its index and editing rules stay the same either way.
        if (_user.hasLegacyHostnameRedirect())
            _table_manager.getColumnManager().showColumns(new int[] { COLUMN_REDIRECT });
        else
            _table_manager.getColumnManager().hideColumns(new int[] { COLUMN_REDIRECT });
        
        setTableInput();
        _table_manager.redrawSizedComponent();
    }

    /**
     * Copies the profile's entries into a new list, so later changes to _input do not reorder the
     * profile's own list. setData assigns the same outer _input field, so the provider and the
     * table read one shared list.
     */
    private void setTableInput()
    {
        List<LoadProfileEntry> entries = _profile.getEntries();
        ListIterator<LoadProfileEntry> iter = entries.listIterator();
        _input = new ArrayList<LoadProfileEntry>();
        while (iter.hasNext())
        {
            _input.add(iter.next());
        }
        _provider.setData(_input);
        _table_manager.setInput(_input.toArray());
    }
    
    /**
     * Returns null when nothing is selected or when the first selected row does not hold a
     * LoadProfileEntry.
     */
    public ITestcase getSelection()
    {
        return _provider.getSelectedTestcase();
    }
    
    /**
     * Adds the entry to the profile first and then rebuilds every row from the profile. Redraw is
     * off during the rebuild so the table does not flicker while it is empty.
     */
    public void addItem(ITestcase testcase)
    {
        _viewer.getTable().setRedraw(false);
        _viewer.getTable().removeAll();
        _profile.add(new LoadProfileEntry(testcase));
        setTableInput();
        _viewer.refresh(true);
        _viewer.getTable().setRedraw(true);
    }
    
    /**
     * Works on the first selected row only. The profile is the source of truth, so removing the
     * entry from the profile is what keeps it out of the list that setTableInput rebuilds.
     */
    public void removeSelectedItem()
    {
        LoadProfileEntry entry = _provider.getSelectedEntry();
        _input.remove(entry);
        _profile.remove(entry);
        _viewer.getTable().setRedraw(false);
        _viewer.getTable().removeAll();
        setTableInput();
        _viewer.refresh(true);
        _viewer.getTable().setRedraw(true);
    }
    
    /**
     * Only a ProfileEditPanel parent is told about selection changes. With any other parent the
     * event is dropped.
     */
    private void handleTableSelection()
    {
        if (_parent instanceof ProfileEditPanel)
            ((ProfileEditPanel)_parent).handleTableSelection();
    }
    
    /**
     * Re-reads every cell. This is needed when a change to one entry alters other rows, such as
     * the percent column.
     */
    public void refreshTable()
    {
        _viewer.refresh();
    }
    
    /**
     * Uses the first selected row, not the row under the pointer, and acts only if the
     * double-click point lies inside that row's testcase cell.
     */
    private void tableItemSelected(Event event)
    {
        Table table = _viewer.getTable();
        TableItem[] ti = table.getSelection();
        if (ti.length == 0)
            return;
        TableItem item = ti[0];
        if (item.isDisposed())
            return;

        Point pt = new Point(event.x, event.y);
        Rectangle rect = item.getBounds(COLUMN_CASE);
        if (rect.contains(pt))
        {
            String tcName = item.getText(COLUMN_CASE);
            // Looks up the testcase by the text shown in the cell. When the repository returns
            // null, nothing opens.
            HTTPTestCase tc = _repository.getTestCase(tcName);
            try
            {
                if (tc != null)
                    EditorManager.getInstance().openTestcaseEditor(_repository, tc);
            }
            catch (PartInitException pie)
            {
                // A failure to open the editor is only logged. The table stays as it is.
                Debug.log.out("ProfileEditTable.tableItemSelected() - failed to open editor for testcase " + tcName);
            }
        }
    }

    /**
     * The current row list. setTableInput replaces it, and the provider's getElements reads it.
     */
    private ArrayList _input = new ArrayList();
    
    /**
     * Callback object the TableManager uses for rendering and editing. Its handlers read the outer
     * class's fields directly.
     */
    class ProfileTableProvider implements TableManagerListener
    {
        public void setData(ArrayList input)
        {
            _input = input;
        }
        
        public ITestcase getSelectedTestcase()
        {
            TableItem[] items = _viewer.getTable().getSelection();
            if (items.length == 0)
                return null;
            Object item = items[0].getData();
            if (item instanceof LoadProfileEntry)
                return ((LoadProfileEntry)item).getITestcase();
            return null;
        }

        /**
         * Same selection rule as getSelectedTestcase, but returns the entry itself so it can be
         * removed from both lists.
         */
        public LoadProfileEntry getSelectedEntry()
        {
            TableItem[] items = _viewer.getTable().getSelection();
            if (items.length == 0)
                return null;
            Object item = items[0].getData();
            if (item instanceof LoadProfileEntry)
                return (LoadProfileEntry)item;
            return null;
        }
        
        @Override
        public void initializeItem(Object element) {
        }

        @Override
        public void keyPressed(KeyEvent e, int row, int column, String text) {
        }

        @Override
        public void keyReleased(KeyEvent e, int row, int column, String text) {
        }

        /**
         * Gives each column a localized tooltip. The random column uses the start tooltip key, and
         * an unknown index gets an empty string.
         */
        @Override
        public String getTooltip(Object item, int columnIndex) {
            switch (columnIndex)
            {
            case COLUMN_CASE:
                return TextFactory.getText("ProfileEditTable.case_tooltip");
            case COLUMN_WEIGHT:
                return TextFactory.getText("ProfileEditTable.weight_tooltip");
            case COLUMN_PERCENT:
                return TextFactory.getText("ProfileEditTable.percent_tooltip");
            case COLUMN_SPEED:
                return TextFactory.getText("ProfileEditTable.speed_tooltip");
            case COLUMN_PACING:
                return TextFactory.getText("ProfileEditTable.pacing_tooltip");
            case COLUMN_RANDOM:
                return TextFactory.getText("ProfileEditTable.start_tooltip");
            case COLUMN_DELAY:
                return TextFactory.getText("ProfileEditTable.delay_tooltip");
            case COLUMN_REPEATS:
                return TextFactory.getText("ProfileEditTable.repeats_tooltip");
            case COLUMN_REDIRECT:
                return TextFactory.getText("ProfileEditTable.redirect_tooltip");
            }
            return "";
        }

        @Override
        public boolean validToSave() {
            return false;
        }

        /**
         * Only entries in the testcase column get an icon. Every other cell has none.
         */
        @Override
        public Image getImage(Object item, int columnIndex)
        {
            if (columnIndex != COLUMN_CASE)
                return null;

            if (!(item instanceof LoadProfileEntry))
                return null;
            
            return WPImageCache.getInstance().getImage("testcase.gif");
        }

        @Override
        public String getText(Object item, int columnIndex)
        {
            if (!(item instanceof LoadProfileEntry))
                return "";
            
            LoadProfileEntry entry = (LoadProfileEntry)item;
            
            switch (columnIndex)
            {
            // Adds a localized "deleted" suffix unless the testcase is still listed in the
            // repository. HTTP testcases are checked against the testcase list and browser
            // testcases against the browser list, and a testcase of any other type always gets the
            // suffix.
            case COLUMN_CASE:
                String name = entry.getITestcase().getName();
                if (!(entry.getITestcase() instanceof HTTPTestCase &&
                      _repository.getTestcaseList().contains(entry.getITestcase())) &&
                    !(entry.getITestcase() instanceof BrowserTestcase &&
                       _repository.getBrowserTestcaseList().contains(entry.getITestcase())))
                    name += " " + TextFactory.getText("ProfileEditTable.deleted");
                return name;
            case COLUMN_WEIGHT:
                String weight = String.valueOf(entry.getWeight());
                if(weight == null)
                    return "";
                else
                    return weight;
            // Each row's share is its weight times 100, divided by the sum of all weights using
            // integer division. For example, weights 1, 1 and 1 give 100/3 = 33 on each row, so
            // the shares can add up to less than 100. A total of zero shows an empty cell instead
            // of dividing by zero.
            case COLUMN_PERCENT:
                List<LoadProfileEntry> entries = _profile.getEntries();
                int total = 0;
                ListIterator<LoadProfileEntry> iter = entries.listIterator();
                while (iter.hasNext())
                {
                    LoadProfileEntry lpe = iter.next();
                    total += lpe.getWeight();
                }
                if (total == 0)
                    return "";
                String result = NumberFormatter.formatAsPercentage(String.valueOf(entry.getWeight() * 100 / total));
                if (result == null)
                    return "";
                else
                    return result;
            case COLUMN_SPEED:
                name = entry.getSpeed().getName();
                if (name == null)
                    return "";
                else
                    return name;
            case COLUMN_PACING:
                name = entry.getThinkTimeGenerator().toString();
                if (name == null)
                    return "";
                else
                    return name;
            case COLUMN_RANDOM:
                name = entry.getStartMode().toString();
                if (name == null)
                    return "";
                else
                    return name;
            // The delay is stored in milliseconds and shown in whole seconds, with the fraction
            // dropped. For example, 2500 ms shows as "2".
            case COLUMN_DELAY:
                int delay = entry.getIterationDelayMs();
               return String.valueOf(delay / 1000);
            case COLUMN_REPEATS:
                // Under a fixed-duration test configuration, repeats show as n/a. isEditable
                // blocks editing in the same case.
                if (_profile.getTestDurationConfiguration() instanceof FixedDurationConfiguration)
                    return TextFactory.getText("n/a");
                return Integer.toString(entry.getMaximumRepeats());
            case COLUMN_REDIRECT:
                String redirect = entry.getRedirectHost();
                if (redirect == null)
                    return "";
                else
                    return entry.getRedirectHost();
            default:
                return "";
            }
        }

        @Override
        public Object[] getElements()
        {
            return _input.toArray();
        }

        @Override
        public void handleEvent(Event e)
        {
        }

        @Override
        public RGB getBackground(Object element, int column)
        {
            return null;
        }

        /**
         * Only the redirect column gets a fixed colour, red (200, 0, 0). The table's default
         * colour is used everywhere else.
         */
        @Override
        public RGB getForeground(Object element, int column) {
            switch (column) {
                case COLUMN_REDIRECT: return REDIRECT_COLUMN_FOREGROUND;
                default: return null;
            }
        }

        /**
         * Most columns are editable exactly when the user reports the profile as modifiable. The
         * testcase and percent columns are never editable, and repeats is also locked under a
         * fixed duration.
         */
        @Override
        public boolean isEditable(Object item, int columnIndex)
        {
            switch (columnIndex)
            {
            case COLUMN_WEIGHT:
            case COLUMN_SPEED:
            case COLUMN_PACING:
            case COLUMN_RANDOM:
            case COLUMN_DELAY:
            case COLUMN_REDIRECT:
                return _user.isModifiable();
            case COLUMN_REPEATS:
                if (_profile.getTestDurationConfiguration() instanceof FixedDurationConfiguration)
                    return false;
                else
                    return _user.isModifiable();
            }
            return false;
        }

        /**
         * Each case turns the edited text into an entry setter call. The user is notified only
         * when a value was actually set.
         */
        @Override
        public void textModified(Object item, int rowIndex, int columnIndex, String newText)
        {
            if (!(item instanceof LoadProfileEntry))
                return;
            
            LoadProfileEntry entry = (LoadProfileEntry)item;

            switch (columnIndex)
            {
            case COLUMN_WEIGHT:
                // Keeps digits and ISO control characters and drops everything else. For example,
                // "1a2" becomes "12" and sets weight 12. If no characters are kept, the weight
                // stays unchanged.
                char[] chars = newText.toCharArray();
                String weight = "";
                for (int i = 0; i < chars.length; i++)
                {
                    if (Character.isISOControl(chars[i]))
                        weight += chars[i];
                    else if (Character.isDigit(chars[i]))
                        weight += chars[i];
                }
                if (!weight.equals(""))
                {
                    int value = Integer.parseInt(weight);
                    entry.setWeight(value);
                    // Refreshes the whole viewer, not just this row, because every row's percent
                    // depends on the total weight.
                    _viewer.refresh();
                    _user.handleEvent(EditPanelUser.EventSource.PROFILE_ENTRY);
                }
                break;
            case COLUMN_SPEED:
                // The typed name is passed straight to the speed manager's name lookup, and the
                // row is then redrawn.
                entry.setSpeed(NetworkSpeedSettingManager.getInstance().getSettingForName(newText));
                _viewer.refresh(entry);
                _user.handleEvent(EditPanelUser.EventSource.PROFILE_ENTRY);
                break;
            case COLUMN_PACING:
                // Matches the text against each generator's toString. Text that matches no
                // generator leaves the entry unchanged and sends no event.
                List<ThinkTimeGenerator> generators = ThinkTimeGenerator.getGenerators();
                for (int i = 0; i < generators.size(); i++)
                {
                    if (newText.equals(generators.get(i).toString()))
                    {
                        entry.setThinkTimeGenerator(generators.get(i));
                        _user.handleEvent(EditPanelUser.EventSource.PROFILE_ENTRY);
                        break;
                    }
                }
                break;
            case COLUMN_RANDOM:
                // Start modes are matched by their toString, the same strings that getComboItems
                // offers. Unmatched text changes nothing.
                LoadProfileEntry.StartMode[] values = LoadProfileEntry.StartMode.values();
                for (int i = 0; i < values.length; i++)
                {
                    if (newText.equals(values[i].toString()))
                    {
                        entry.setStartMode(values[i]);
                        _user.handleEvent(EditPanelUser.EventSource.PROFILE_ENTRY);
                        break;
                    }
                }
                break;
            case COLUMN_DELAY:
                // Seconds typed by the user are stored as milliseconds. For example, 5 becomes
                // 5000. Text that is not a whole number keeps the old value.
                int delay;
                try
                {
                    delay = Integer.parseInt(newText) * 1000;
                }
                catch (NumberFormatException nfe)
                {
                    _viewer.refresh(entry);
                    break;
                }
                entry.setDelayMs(delay);
                _viewer.refresh(entry);
                _user.handleEvent(EditPanelUser.EventSource.PROFILE_ENTRY);
                break;
            case COLUMN_REPEATS:
                // Empty text sets nothing, but the row is still refreshed so it shows the stored
                // value again.
                if (newText.length() > 0) {
                    entry.setMaximumRepeats(Integer.parseInt(newText));
                    _user.handleEvent(EditPanelUser.EventSource.PROFILE_ENTRY);
                }
                _viewer.refresh(entry);
                break;
            case COLUMN_REDIRECT:
                // The text is stored exactly as typed, and an empty string is stored as is.
                entry.setRedirectHost(newText);
                _viewer.refresh(entry);
                _user.handleEvent(EditPanelUser.EventSource.PROFILE_ENTRY);
                break;
            }
        }

        @Override
        public void columnSelected(int columnIndex)
        {
        }

        @Override
        public void columnModified(String text, Object item, int column)
        {
        }

        @Override
        public Object getEmptyRowItem()
        {
            return null;
        }

        @Override
        public void editCompleted() {
        }

        @Override
        public void editStarted() {
        }

        /**
         * Builds the pulldown list for the three pulldown columns and pre-selects the row entry's
         * current value, found by row index.
         */
        @Override
        public ComboData getComboItems(int column, int row)
        {
            switch (column)
            {
            case COLUMN_SPEED:
                // The speed names appear in the order the manager's collection returns them.
                Collection<NetworkSpeedSetting> settings = NetworkSpeedSettingManager.getInstance().getSettings();
                String[] items = new String[settings.size()];
                int i = 0;
                for (NetworkSpeedSetting nss : settings) {
                    items[i++] = nss.getName();
                }
                return new ComboData(items, getItemForRow(row).getSpeed().getName());
            case COLUMN_PACING:
                List<ThinkTimeGenerator> generators = ThinkTimeGenerator.getGenerators();
                items = new String[generators.size()];
                for (i = 0; i < generators.size(); i++)
                {
                    items[i] = generators.get(i).toString();
                }
                return new ComboData(items, getItemForRow(row).getThinkTimeGenerator().toString());
            case COLUMN_RANDOM:
                LoadProfileEntry.StartMode[] values = LoadProfileEntry.StartMode.values();
                items = new String[values.length];
                for (i = 0; i < values.length; i++)
                {
                    items[i] = values[i].toString();
                }
                return new ComboData(items, getItemForRow(row).getStartMode().toString());
            }
            // Any column without a pulldown ends up here. The call is logged, and null means no
            // choices.
            Debug.log.out("ProfileEditTable.getComboItems() - invalid column");
            return null;
        }

        @Override
        public Listener getColumnListener(int column) {
            return null;
        }
        
        /**
         * Assumes the table row at this index holds a LoadProfileEntry. Any other data type would
         * fail the cast.
         */
        private LoadProfileEntry getItemForRow(int row) {
            return (LoadProfileEntry) _viewer.getTable().getItem(row).getData();
        }
    }
    
    /**
     * Taken from the TableManager in the constructor and used for all selection, refresh and
     * redraw calls.
     */
    private TableViewer _viewer;
    private TableManager _table_manager;
    private ProfileTableProvider _provider;
    private LoadProfile _profile;
    private Repository _repository;
    private EditPanelUser _user;
    /**
     * Kept so selection changes can be passed on when the parent is a ProfileEditPanel.
     */
    private Composite _parent;

    /**
     * Column indexes 0 to 8 index the ColumnData array of length 9 and drive every switch in the
     * provider, so they must stay unique and inside that range.
     */
    public static final int COLUMN_CASE = 0;
    public static final int COLUMN_WEIGHT = 1;
    public static final int COLUMN_PERCENT = 2;
    public static final int COLUMN_SPEED = 3;
    public static final int COLUMN_PACING = 4;
    public static final int COLUMN_RANDOM = 5;
    public static final int COLUMN_DELAY = 6;
    public static final int COLUMN_REPEATS = 7;
    public static final int COLUMN_REDIRECT = 8;

    static final RGB REDIRECT_COLUMN_FOREGROUND = new RGB(200, 0, 0);
    
    /**
     * Passed to TableManager.setSettingsKey so the manager can keep this table's settings under
     * its own key.
     */
    private static final String PREFS_KEY = "ProfileEditTable.SETTINGS";

}
