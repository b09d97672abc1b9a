/*
 * Lets the user pick which part of a load test result to show metrics for, using three read-only
 * drop-downs that narrow the choice: a main list (top-level metrics, profile entries, servers,
 * engines), the pages of the chosen entry, and the URLs (transactions) of the chosen page.
 * setTestStats must run first. It fills the main list and records where the server and engine
 * blocks start and end, and selectMain depends on those bounds. User picks arrive through
 * widgetSelected, become definitions, store the chosen set id for getSelectedSetId and are
 * reported to the TestItemChooserListener targets. The public select methods drive the same combos
 * from code; only selectTest, selectEngine and selectServer also notify.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.util.MethodDispatcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Chooser for the test item (summary, profile entry, page, URL, server or engine)
 * whose metrics statistics are shown.
 */
public class TestItemChooser extends Composite
        implements SelectionListener
{
    /**
     * The style argument only picks the arrangement. SWT.HORIZONTAL gives five columns so the main
     * combo, page label, page combo, URL label and URL combo share one row. Any other value gives
     * two columns of label and combo pairs. The composite itself is created with SWT.NONE in both
     * cases.
     */
    public TestItemChooser(Composite parent, int style)
    {
        super(parent, SWT.NONE);

        GridLayout layout;
        if(style == SWT.HORIZONTAL)
        {
            layout = new GridLayout(5, false);
        }
        else
        {
            layout = new GridLayout(2, false);
        }
        layout.marginBottom = 0;
        layout.marginTop = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        setLayout(layout);

        Label label;

        // Only the vertical form labels the main combo; without that label the horizontal row
        // holds exactly five widgets for its five columns.
        if(style == SWT.VERTICAL)
        {
            label = new Label(this, SWT.RIGHT);
            label.setText(TextFactory.getText("Category:"));
        }

        // The combos are read-only, so a selection index always points at an item added here. All
        // three report to this object's widgetSelected, which tells them apart by event source.
        _main_chooser = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
        _main_chooser.addSelectionListener(this);
        _main_chooser.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

        label = new Label(this, SWT.RIGHT);
        label.setText(TextFactory.getText("Page:"));

        _page_chooser = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
        _page_chooser.addSelectionListener(this);
        _page_chooser.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

        label = new Label(this, SWT.RIGHT);
        label.setText(TextFactory.getText("URL:"));

        _url_chooser = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
        _url_chooser.addSelectionListener(this);
        _url_chooser.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
    }

    /**
     * Drops the result and the chosen entry and page, but leaves the combo contents, the stored
     * set id and the server and engine bounds unchanged. The select methods read _results, so
     * setTestStats must run again before they are used.
     */
    public void clearSelection()
    {
       _results = null;
       _selected_entry = null;
       _selected_page = null;
    }

    /**
     * Rebuilds the main list in a fixed order: index 0 is the top-level item, 1 a separator, then
     * one item per profile entry, then an optional separator and the servers, then an optional
     * separator and the engines. With 3 entries, 2 servers and 1 engine: entries at 2 to 4,
     * separator 5, servers 6 and 7, separator 8, engine 9. The server bounds are then 6 and 7, and
     * both engine bounds are 9.
     */
    public void setTestStats(LoadtestResult results)
    {
        _results = results;

        _main_chooser.removeAll();
        _main_chooser.add(TextFactory.getText("Top-level_Metrics"));
        _main_chooser.add(CHOICE_SEPARATOR);
        int number = 1;

        {
            java.util.List<ProfileEntryMetricSetDefinition> entries = _results.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions();
            for(ProfileEntryMetricSetDefinition entry : entries)
            {
                // Each entry label carries its 1-based position, so entries with the same name
                // still read differently.
                _main_chooser.add(entry.getName() + " ("+number+")");
                number += 1;
            }
        }

        // Selecting from code sends no selection event, so no listener is called while the list is
        // filled.
        _main_chooser.select(0);

        {
            java.util.List<ServerMetricDefinition> servers = _results.getDefinition().getServerDefinition().getServerMetricDefinitions();

            if(servers.size() > 0)
            {
                _main_chooser.add(CHOICE_SEPARATOR);

                // The item count right after the separator is added is the index of the first
                // server.
                _first_server_index = _main_chooser.getItemCount();

                for(ServerMetricDefinition server : servers)
                {
                    _main_chooser.add(TextFactory.getText("Server")+" - "+server.getName());
                }

                _last_server_index = _main_chooser.getItemCount() - 1;
            }
            else
            {
                // Bounds of -1 mark an empty block; selectMain tests the first bound against zero
                // before treating the item in front of it as a separator.
                _first_server_index = -1;
                _last_server_index = -1;
            }
        }

        {
            java.util.List<EngineMetricSetDefinition> engines = _results.getDefinition().getEngineDefinition().getEngineList();

            if(engines.size() > 0)
            {

                _main_chooser.add(CHOICE_SEPARATOR);

                _first_engine_index = _main_chooser.getItemCount();

                for(EngineMetricSetDefinition engine : engines)
                {
                    _main_chooser.add(TextFactory.getText("Engine")+" - "+engine.getName());
                }

                _last_engine_index = _main_chooser.getItemCount() - 1;
            }
            else
            {
                _first_engine_index = -1;
                _last_engine_index = -1;
            }
        }

        // Lets the drop-down show every item at once instead of scrolling.
        _main_chooser.setVisibleItemCount(_main_chooser.getItemCount());

        // Page and URL combos go back to their placeholder and are disabled, matching the
        // top-level item selected above. The stored set id is not touched here.
        resetPages(false);
        resetURLs(false);
    }

    /**
     * Selects the top-level item and runs it through selectMain, which ends in summarySelected.
     */
    public void selectTest()
    {
        _main_chooser.select(0);
        selectMain();
    }

    /**
     * The engine's position in the engine definition is offset by the start of the engine block.
     * selectMain then reads that index back, sets the set id again and calls engineSelected. In
     * the example layout the engine at position 0 lands on index 9.
     */
    public void selectEngine(EngineMetricSetDefinition engine_def)
    {
        int index = _results.getDefinition().getEngineDefinition().getDefinitionIndex(engine_def);
        _main_chooser.select(_first_engine_index + index);
        _selected_set_id = engine_def.getSetId();
        selectMain();
    }

    public void selectServer(ServerMetricDefinition server_def)
    {
        int index = _results.getDefinition().getServerDefinition().getDefinitionIndex(server_def);
        _main_chooser.select(_first_server_index + index);
        _selected_set_id = server_def.getSetId();
        selectMain();
    }

    /**
     * Entries start at index 2, after the top-level item and separator. The page combo is filled,
     * but no listener is notified; selectPage and selectURL build on this the same way.
     */
    public void selectEntry(ProfileEntryMetricSetDefinition entry_def)
    {
        int index = _results.getDefinition().getTestSummaryDefinition().getDefinitionIndex(entry_def);
        _main_chooser.select(2+index);
        _selected_entry = entry_def;
        _selected_set_id = entry_def.getSetId();
        populatePages();
        _selected_page = null;
    }

    public void selectPage(PageMetricSetDefinition page_def)
    {
        // The page's parent definition is cast to a profile entry, so the page must belong to one.
        ProfileEntryMetricSetDefinition entry_def = (ProfileEntryMetricSetDefinition) _results.getDefinition().findDefinitionParent(page_def);
        selectEntry(entry_def);
        int index = entry_def.getDefinitionIndex(page_def);
        // Page items are shifted by one because index 0 holds the placeholder from resetPages.
        _page_chooser.select(1+index);
        _selected_page = page_def;
        _selected_set_id = page_def.getSetId();
        populateURLs();
    }

    public void selectURL(TransactionMetricSetDefinition txn_def)
    {
        // Selecting the page first fills the URL combo, so the transaction's index plus one, past
        // the placeholder, exists.
        PageMetricSetDefinition page_def = (PageMetricSetDefinition) _results.getDefinition().findDefinitionParent(txn_def);
        selectPage(page_def);
        int index = page_def.getDefinitionIndex(txn_def);
        _url_chooser.select(1+index);
        _selected_set_id = txn_def.getSetId();
    }

    /**
     * Maps the main selection index back to a definition using the layout from setTestStats. The
     * top-level item, the first separator and the separators in front of the engine and server
     * blocks all fall back to the summary. In the example layout, index 8 gives the summary, 7 the
     * second server and 3 the second profile entry.
     */
    private void selectMain()
    {
        // Cleared first so that notifyEntrySelection reports the summary unless the entry branch
        // sets it again.
        _selected_entry = null;
        int index = _main_chooser.getSelectionIndex();
        if(index == 0 || index == 1)
        {
            // Top-Level metrics
            selectSummary();
        }
        else if(_first_engine_index >= 0 && index == _first_engine_index-1)
        {
            // Top-level metrics
            selectSummary();
        }
        else if(index >= _first_engine_index && index <= _last_engine_index)
        {
            resetPages(false);
            resetURLs(false);

            int selected_engine_index = index - _first_engine_index;
            EngineMetricSetDefinition selected_engine = _results.getDefinition().getEngineDefinition().getEngineMetricDefinition(selected_engine_index);

            _selected_set_id = selected_engine.getSetId();

            _listener.engineSelected(selected_engine);
        }
        else if(_first_server_index >= 0 && index == _first_server_index-1)
        {
            // Top-level metrics
            selectSummary();
        }
        else if(index >= _first_server_index && index <= _last_server_index)
        {
            resetPages(false);
            resetURLs(false);

            int selected_server_index = index - _first_server_index;
            ServerMetricDefinition selected_server =
                    _results.getDefinition().getServerDefinition().getServerMetricDefinitions().get(selected_server_index);

            _selected_set_id = selected_server.getSetId();

            _listener.serverSelected(selected_server);
        }
        else
        {

            index -= 2; // Skip the top-level item and the separator
            // Any index not caught above lies in the entry block, so after subtracting 2 it is a
            // position in the profile entry list.
            _selected_entry = _results.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(index);
            _selected_set_id = _selected_entry.getSetId();
            populatePages();
            _selected_page = null;

            notifyEntrySelection();
        }
    }

    /**
     * Forces the combo back to index 0, so a picked separator snaps back to the top-level item.
     * summarySelected is reached only because every caller has already cleared _selected_entry.
     */
    private void selectSummary()
    {
        _main_chooser.select(0);
        _selected_set_id = _results.getDefinition().getTestSummaryDefinition().getSetId();
        resetPages(false);
        resetURLs(false);
        notifyEntrySelection();
    }

    /**
     * Needs _selected_entry set. The page combo is enabled with its placeholder and then one item
     * per page step in list order, so item n is page step n-1. The URL combo stays disabled until
     * a page is picked.
     */
    private void populatePages()
    {
        java.util.List<PageStepMetricSetDefinition> pages = _selected_entry.getPageStepMetricDefinitions();
        resetPages(true);
        for(PageStepMetricSetDefinition page : pages)
        {
            _page_chooser.add(page.getName());
        }
        resetURLs(false);
    }

    /**
     * A null entry means the top-level metrics are the current choice.
     */
    private void notifyEntrySelection()
    {
        if(_selected_entry == null)
        {
            _listener.summarySelected();
        }
        else
        {
            _listener.profileEntrySelected(_selected_entry);
        }
    }

    /**
     * Picking the placeholder at index 0 returns to the whole entry: the URL combo is disabled,
     * the set id becomes the entry's and listeners get profileEntrySelected. Otherwise item n is
     * page step n-1, and its URLs are loaded before pageSelected is sent.
     */
    private void selectPage()
    {
        int index = _page_chooser.getSelectionIndex();

        if(index == 0)
        {
            resetURLs(false);
            _selected_set_id = _selected_entry.getSetId();
            notifyEntrySelection();
            return;
        }
        index -= 1;

        _selected_page = _selected_entry.getPageStepMetricDefinitions().get(index);
        _selected_set_id = _selected_page.getSetId();

        populateURLs();
        notifyPageSelection();
    }

    private void notifyPageSelection()
    {
        _listener.pageSelected(_selected_page);
    }

    /**
     * The URL combo is enabled with its placeholder, but transactions are added only when the page
     * step is a PageMetricSetDefinition; other page step types leave the placeholder alone.
     */
    private void populateURLs()
    {
        resetURLs(true);

        if(_selected_page instanceof PageMetricSetDefinition)
        {
            for(TransactionMetricSetDefinition transaction : ((PageMetricSetDefinition) _selected_page).getTransactionDefinitions())
            {
                _url_chooser.add(transaction.getName());
            }
        }
    }

    /**
     * Index 0 is the placeholder and returns to the page's own metrics. Otherwise the page is cast
     * to PageMetricSetDefinition, which holds because URL items are only added for that type.
     */
    private void selectURL()
    {
        int index = _url_chooser.getSelectionIndex();

        if(index == 0)
        {
            _selected_set_id = _selected_page.getSetId();
            notifyPageSelection();
            return;
        }

        index -= 1;

        TransactionMetricSetDefinition selected_txn = ((PageMetricSetDefinition)_selected_page).getTransactionDefinitions().get(index);
        _selected_set_id = selected_txn.getSetId();

        _listener.transactionSelected(selected_txn);
    }

    /**
     * Also clears _selected_page, so the field is null whenever the page combo shows only its
     * placeholder.
     */
    private void resetPages(boolean enabled)
    {
        _page_chooser.removeAll();
        _page_chooser.add(TextFactory.getText("choose_page"));
        _page_chooser.select(0);
        _page_chooser.setEnabled(enabled);
        _selected_page = null;
    }

    /**
     * Unlike resetPages it clears no selection field, since no chosen transaction is kept in a
     * field.
     */
    private void resetURLs(boolean enabled)
    {
        _url_chooser.removeAll();
        _url_chooser.add(TextFactory.getText("choose_URL"));
        _url_chooser.select(0);
        _url_chooser.setEnabled(enabled);
    }

    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    public void widgetSelected(SelectionEvent e)
    {
        if (e.getSource() == _main_chooser)
        {
            selectMain();
        }
        else if (e.getSource() == _page_chooser)
        {
            selectPage();
        }
        else if (e.getSource() == _url_chooser)
        {
            selectURL();
        }
    }

    /**
     * Targets are registered on the dispatcher behind _listener, and every notification in this
     * class is sent through _listener.
     */
    public void addTestStatsChooserListener(TestItemChooserListener listener)
    {
        _listener_manger.addTarget(listener);
    }

    /**
     * This method returns id of set selected for the last time.
     *
     * @return test set id
     */
    public int getSelectedSetId()
    {
        return _selected_set_id;
    }

    private MethodDispatcher _listener_manger = new MethodDispatcher(TestItemChooserListener.class);
    protected TestItemChooserListener _listener = (TestItemChooserListener) MethodDispatcher.getImplementation(_listener_manger);

    private Combo _main_chooser;
    private Combo _page_chooser;
    private Combo _url_chooser;
    private LoadtestResult _results;
    private ProfileEntryMetricSetDefinition _selected_entry;
    private PageStepMetricSetDefinition _selected_page;
    /**
     * Stays -1 until a selection sets an id; setTestStats and clearSelection leave it unchanged.
     */
    private int _selected_set_id = -1;
    
    /**
     * Inclusive bounds of the engine and server blocks in the main combo, both -1 when a block is
     * empty; written only by setTestStats.
     */
    private int _first_engine_index;
    private int _last_engine_index;
    private int _first_server_index;
    private int _last_server_index;
    
    private static final String CHOICE_SEPARATOR = "---------------";
}
