/*
 * Lets the user search the HTTP content of a selected test case, web page or transaction for a
 * text, showing progress and results in a read-only area. showSelection records the supported
 * selection, labels it, and enables Start unless a search is running. Pressing Start with
 * non-blank text runs doSearch, which saves the text and target choice, builds SearchSettings from
 * the combo index and calls the SearchResult.search overload matching the selection, passing this
 * view as listener. progressUpdate and searchComplete push text through AsyncUpdater, and
 * searchComplete clears the running flag and re-enables Start.
 */
package com.dalvinia.plugin.wpicore.view.search;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.search.SearchProgressListener;
import com.webperfcenter.trainer.model.search.SearchResult;
import com.webperfcenter.trainer.model.search.SearchSettings;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.LengthyOperationException;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SearchView extends WPSelectionView implements SelectionListener, SearchProgressListener
{
   public static final String ID = "com.dalvinia.plugin.wpicore.view.search.SearchView"; //$NON-NLS-1$
   private Label _selection_label;
   private Text _input_field;
   private Text _output_area;
   /**
    * Last supported selection seen; an unsupported selection does not clear it, it only disables
    * Start.
    */
   private Object _selection; 
   private static final String SETTINGS = "SearchView";
   private static final String SEARCH_TEXT_SETTING = "search_text";
   private static final String SEARCH_TARGET_SETTING = "search_target";
   private Button _start_button;
   /**
    * Item index drives the switch in doSearch (0 everything, 1 request body, 2 response body, 3
    * request headers, 4 response headers, 5 URLs), so the add order below must stay aligned with
    * it.
    */
   private Combo _search_target;
   /**
    * Set by doSearch and cleared by searchComplete; showSelection reads it so a new selection
    * cannot re-enable Start during a search.
    */
   private volatile boolean _searching;

   @Override
   public String getToolTipForTitle()
   {
      return TextFactory.getText("SearchView.tooltip");
   }
   
   @Override
   public String getHelpContextId()
   {
      return "com.dalvinia.analyzer.help.search_view";
   }
   
   public void setFocus()
   {
      _input_field.setFocus();
   }

   public Control createView(Composite parent)
   {
      Composite body = new Composite(parent, SWT.NONE);
      // Five columns: row 2 uses one cell per widget, while rows 1 and 3 span all five.
      body.setLayout(new GridLayout(5, false));

      // Row 1: Selection display
      _selection_label = new Label(body, SWT.NONE);
      _selection_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 5, 1));
      
      // Row 2: Search target, search text and start button
      Label label = new Label(body, SWT.NONE);
      label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
      label.setText(TextFactory.getText("Search"));
      
      _search_target = new Combo(body, SWT.READ_ONLY);
      _search_target.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
      _search_target.setToolTipText(TextFactory.getText("SearchView.search_target.tip"));
      _search_target.add(TextFactory.getText("everything"));
      _search_target.add(TextFactory.getText("request_content"));
      _search_target.add(TextFactory.getText("response_content"));
      _search_target.add(TextFactory.getText("request_headers"));
      _search_target.add(TextFactory.getText("response_headers"));
      _search_target.add(TextFactory.getText("URLs"));
      try
      {
         // A stored value that does not parse as an int makes getInt throw NumberFormatException,
         // and the first entry ("everything") is used instead.
         _search_target.select(WpiCore.getDefault().getSettings(SETTINGS).getInt(SEARCH_TARGET_SETTING)); 
      }
      catch(NumberFormatException exception)
      {
         _search_target.select(0);
      }
      
      label = new Label(body, SWT.NONE);
      label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
      label.setText(TextFactory.getText("for"));
      
      _input_field = new Text(body, SWT.BORDER);
      _input_field.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
      _input_field.setToolTipText(TextFactory.getText("SearchView.search_text.tip"));
      String saved_options = WpiCore.getDefault().getSettings(SETTINGS).get(SEARCH_TEXT_SETTING);
      // A null value means no text was saved, so the field stays empty.
      if (saved_options != null) _input_field.setText(saved_options);
      
      _start_button = new Button(body, SWT.PUSH);
      _start_button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
      _start_button.setText(TextFactory.getText("Start"));
      _start_button.addSelectionListener(this);
      // Stays disabled until showSelection receives a supported selection.
      _start_button.setEnabled(false);
      
      // Row 3: search output
      _output_area = new Text(body, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY | SWT.BORDER);
      _output_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
      _output_area.setBackground(_output_area.getDisplay().getSystemColor(SWT.COLOR_WHITE));
      
      return body;
   }

   @Override
   public String getUpdatePendingMessage()
   {
      return TextFactory.getText("searching...");
   }
   
   @Override
   public boolean showSelection(Object selection) throws LengthyOperationException
   {
      if (selection instanceof TestcaseSelection)
      {
         TestcaseSelection testcase_selection = (TestcaseSelection)selection;
         _selection = testcase_selection;
         HTTPTestCase testcase = testcase_selection.getRootOrReplayTestcase();
         
         _selection_label.setText(TextFactory.getText("SearchView.selection.testcase") + " " + testcase.getName());
         
         _start_button.setEnabled(!_searching);
      }
      else if (selection instanceof WebPageSelection)
      {
         WebPageSelection webpage_selection = (WebPageSelection)selection;
         _selection = webpage_selection; 
         WebPage page = webpage_selection.getWebPage();
         _selection_label.setText(TextFactory.getText("SearchView.selection.page") + " " + webpage_selection.getRootOrReplayTestcase().getTitle(page));
         _start_button.setEnabled(!_searching);
      }
      else if (selection instanceof TransactionSelection)
      {
         TransactionSelection transaction_selection = (TransactionSelection)selection;
         _selection = transaction_selection;
         HttpTransaction txn = transaction_selection.getTransaction();
         _selection_label.setText(TextFactory.getText("SearchView.selection.txn") + " " + transaction_selection.getRootOrReplayTestcase().getTitle(txn));         
         _start_button.setEnabled(!_searching);
      }
      else
      {
         // Start is disabled here, so the stale _selection cannot be searched through the button.
         _selection_label.setText(TextFactory.getText("SearchView.noselection"));
         _start_button.setEnabled(false);
      }
      
      return true;
   }

   /**
    * The same three types that showSelection handles in its branches.
    */
   public static ClassSet<ISelection> getSupportedSelections()
   {
      ClassSet<ISelection> selections = new ClassSet<ISelection>();
      selections.add(TestcaseSelection.class);
      selections.add(WebPageSelection.class);
      selections.add(TransactionSelection.class);
      return selections;
   }
   
   private void doSearch()
   {
      // Null only until a first supported selection has arrived.
      if (_selection == null)
      {
         _output_area.setText(TextFactory.getText("No_testcase_selected"));
         return;
      }
      
      // Saved before searching so createView restores the same text and target the next time the
      // view is built.
      WpiCore.getDefault().getSettings(SETTINGS).put(SEARCH_TEXT_SETTING, _input_field.getText());
      WpiCore.getDefault().getSettings(SETTINGS).put(SEARCH_TARGET_SETTING, _search_target.getSelectionIndex());
      
      // Disabled and flagged before the search starts; only searchComplete turns both back.
      _start_button.setEnabled(false);
      _searching = true;

      SearchSettings settings;
      // Index 0 uses the constructor taking true. Every other index starts from the text-only
      // constructor and sets exactly one target flag; for example, index 3 sets only
      // _search_request_headers.
      if (_search_target.getSelectionIndex() == 0)
      {
         settings = new SearchSettings(_input_field.getText(), true);
      }
      else
      {
         settings = new SearchSettings(_input_field.getText());
         switch(_search_target.getSelectionIndex())
         {
            case 1:
               settings._search_request_body = true;
               break;
            case 2:
               settings._search_response_body = true;
               break;
            case 3:
               settings._search_request_headers = true;
               break;
            case 4:
               settings._search_response_headers = true;
               break;
            case 5:
               settings._search_urls = true;
               break;
            default:
               break;
         }
      }
      // The scope narrows with the selection: a test case searches the whole test case, a page
      // adds its WebPage, and a transaction adds both its page and the transaction itself.
      if (_selection instanceof TestcaseSelection)
      {
         TestcaseSelection selection = (TestcaseSelection)_selection;
         SearchResult.search(selection.getRootOrReplayTestcase(), settings, this);
      }
      else if (_selection instanceof WebPageSelection)
      {
         WebPageSelection selection = (WebPageSelection)_selection;
         SearchResult.search(selection.getRootOrReplayTestcase(), selection.getWebPage(), settings, this);
      }
      else if (_selection instanceof TransactionSelection)
      {
         TransactionSelection selection = (TransactionSelection)_selection;
         SearchResult.search(selection.getRootOrReplayTestcase(), selection.getWebPage(), selection.getTransaction(), settings, this);
      }
   }

   @Override
   public String getNoDisplayMessage()
   {
      return TextFactory.getText("SearchView.noselection");
   }
   
   /**
    * Default selection on the push button is ignored; only widgetSelected starts a search.
    */
   public void widgetDefaultSelected(SelectionEvent e)
   {

   }

   public void widgetSelected(SelectionEvent e)
   {
      // Blank or whitespace-only input does nothing, so no settings are saved and the button stays
      // enabled.
      if (_input_field.getText().trim().length() > 0) doSearch();   
   }

   public void progressUpdate(int complete, int total)
   {
      // Both counts are passed as message arguments; for example, complete 3 and total 10 fill the
      // localized progress pattern.
      AsyncUpdater.getInstance().updateText(_output_area, TextFactory.getText("SearchView.progress", new Object[] { complete, total }));
   }

   public void searchComplete(SearchResult result)
   {
      // The result text replaces the last progress message.
      AsyncUpdater.getInstance().updateText(_output_area, result.toString());
      // Cleared before Start is re-enabled, so a later showSelection will enable the button again.
      _searching = false;
      AsyncUpdater.getInstance().updateEnabledState(_start_button, true);
   }
}
