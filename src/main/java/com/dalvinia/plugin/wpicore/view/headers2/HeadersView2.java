/*
 * Shows the HTTP headers behind the current selection, with request headers in one panel and
 * response headers in another, side by side in a sash below a title row. showSelection handles
 * four kinds of selection: transaction, web page, replay error and playback error. For each it
 * sets the repository and modifiable flag, fills the title label and tooltip, rebuilds the chooser
 * of intercepted transactions, and hands the selection to both panels before refreshing the
 * read-only marker. Picking an entry in the chooser bypasses showSelection and sends a fresh
 * TransactionSelection straight to both panels.
 */
package com.dalvinia.plugin.wpicore.view.headers2;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.net.WebPageGrouper;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.view.fields2.FieldViewerContext;
import com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class HeadersView2 extends TestcaseSelectionView implements SelectionListener
{
	public String getToolTipForTitle() { return TextFactory.getText("FieldsView.tooltip"); }
	
	@Override protected boolean shouldUseSelectionBorder() { return true; }

	/**
	 * The body uses a BorderLayout: the title row is placed NORTH and the sash CENTER, so the sash
	 * receives all remaining space.
	 */
	public Control createView(Composite parent)
	{
		Composite body = new Composite(parent,SWT.NONE);
		BorderLayout body_layout = new BorderLayout(0,2);
		body_layout.setInsets(0, 5, 5, 5);
		body.setLayout(body_layout);
		
		_title_area = new Composite(body,SWT.NONE);
		// The three columns hold the main label, the read-only marker and the chooser; only the
		// marker column grabs spare width, which pushes the chooser to the right edge.
		GridLayout title_layout = new GridLayout(3,false);
		title_layout.marginHeight = 0;
		_title_area.setLayout(title_layout);
		_title_area.setLayoutData(BorderLayout.NORTH);
		
		_main_label = new Label(_title_area,SWT.NONE);
		_main_label.setText("");
		_main_label.setText(TextFactory.getText("HeadersView.noselection"));
		_main_label.setLayoutData(new GridData(GridData.BEGINNING,GridData.CENTER,false,false,1,1));
		
		_read_only = new Label(_title_area,SWT.NONE);
		_read_only.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false,1,1));
		_read_only.setForeground(ColorCache.RED);
		
		_txn_chooser = new Combo(_title_area,SWT.DROP_DOWN | SWT.READ_ONLY);
		_txn_chooser.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,false,false,1,1));
		_txn_chooser.setToolTipText(TextFactory.getText("HeadersView.hidden_transaction_tip"));
		_txn_chooser.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			// Combo indexes map directly onto _txn_list because setupHiddenTransactionControl adds
			// items to both in the same order; index 0 is the summarized transaction. The new
			// selection reuses the view's current testcase and repository and passes null for the
			// other two arguments.
			public void widgetSelected(SelectionEvent e)
			{
				HttpTransaction txn = _txn_list.get(_txn_chooser.getSelectionIndex());
				_request_panel.setSelection(new TransactionSelection(txn,null,_selected_testcase,_selected_repository,null));
				_response_panel.setSelection(new TransactionSelection(txn,null,_selected_testcase,_selected_repository,null));
			}
		});
		

		// Create a sash to show the field containers side by side.
		LiveSashForm sash = new LiveSashForm(body,SWT.NONE);
		sash.setLayoutData(BorderLayout.CENTER);
		
		// The request panel shows headers only, with only the name column plus the datasource and
		// recorded columns re-enabled.
		FieldViewerContext settings = new FieldViewerContext(false,false,false);
		settings.setShowOnlyHeaders(true);
		settings.showOnlyColumn("name");
		settings.setColumnVisible("datasource", true);
		settings.setColumnVisible("recorded", true);
		_request_panel = new HeadersViewMessagePanel(sash, settings, getSite(), true);
		_request_panel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
		sash.setChildBorder(_request_panel, 16);
		
		// The response panel hides the request side, has no datasource column and is made
		// read-only once here; showSelection never changes that.
		settings = new FieldViewerContext(false,false,false);
		settings.showRequest( false);
		settings.setShowOnlyHeaders(true);
		settings.showOnlyColumn("name");
		settings.setColumnVisible("recorded", true);
		_response_panel = new HeadersViewMessagePanel(sash, settings, getSite(), false);
		_response_panel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
		_response_panel.setReadOnly(true);
		sash.setChildBorder(_response_panel, 16);

		return body;
	}
	
	public String getHelpContextId() { return "com.dalvinia.analyzer.help.headers_view"; }
	
	/**
	 * The marker shows the read_only text only while _modifiable is false and is blanked
	 * otherwise. The title area is then laid out again because the marker's width changes.
	 */
	public void updateLabels()
	{
		if (_modifiable == false)
			{ AsyncUpdater.getInstance().updateLabel(_read_only, TextFactory.getText("read_only")); }
		else
			{ AsyncUpdater.getInstance().updateLabel(_read_only, ""); }
		
		AsyncUpdater.getInstance().layout(_title_area);
	}
	
	
	/**
	 * Returns true once a selection is shown. It returns false for any other type, and for a
	 * playback error without detailed page information, leaving the current display untouched.
	 */
	protected boolean showSelection(Object selection)
	{
		if (selection instanceof TransactionSelection)
		{			
			TransactionSelection txn_selection = (TransactionSelection)selection;
			HttpTransaction txn = txn_selection._transaction;
			_selected_repository = txn_selection._repository;
			
			//
			// Only modifiable when the repository is write-enabled, and when not a replay.
			//
			_modifiable =  (_selected_repository.isWriteEnabled() && txn_selection._replay == null);

			String tooltip = txn.getRequest().getFullURL(txn.isSecure());
			
			// A redirection response gets a placeholder title instead of the testcase's title for
			// the transaction; the tooltip is the full URL either way.
			if (WebPageGrouper.isRedirection(txn.getResponse()))
			{
				_main_label.setText(TextFactory.getText("HeadersView.title", new Object[]{TextFactory.getText("<forward>")}));
				_main_label.setToolTipText(tooltip);
			}
			else
			{
				_main_label.setText(TextFactory.getText("HeadersView.title", new Object[]{txn_selection.getRootOrReplayTestcase().getTitle(txn)}));
				_main_label.setToolTipText(tooltip);
			}
			
			setupHiddenTransactionControl(txn_selection.getTransaction());
			
			_request_panel.setSelection(txn_selection);
			// The request panel is read-only when the repository is not write-enabled, or when the
			// root-or-replay testcase differs from the root testcase. This is judged separately
			// from _modifiable, which checks the replay field instead.
			_request_panel.setReadOnly(txn_selection.getRepository().isWriteEnabled() ==false || txn_selection.getRootOrReplayTestcase() != txn_selection.getRootTestcase());
			
			_response_panel.setSelection(txn_selection);
			
			updateLabels();

			return true;
		}
		else if (selection instanceof WebPageSelection)
		{
			WebPageSelection page_selection = (WebPageSelection)selection;
			_selected_repository = page_selection._repository;
			
			WebPage page = page_selection._webpage;
			// For a page the tooltip is the page URL, and the chooser is built from the
			// selection's transaction.
			_main_label.setText(TextFactory.getText("HeadersView.title", new Object[]{page_selection.getRootOrReplayTestcase().getTitle(page)}));
			_main_label.setToolTipText(page.getURL());
			_modifiable =  (_selected_repository.isWriteEnabled() && page_selection._replay == null);


			setupHiddenTransactionControl(page_selection.getTransaction());

			_request_panel.setSelection(page_selection);
			_request_panel.setReadOnly(page_selection.getRepository().isWriteEnabled() ==false || page_selection.getRootOrReplayTestcase() != page_selection.getRootTestcase());
			
			_response_panel.setSelection(page_selection);

			updateLabels();

			return true;
		}
		else if ((selection instanceof ReplayErrorSelection))
		{
			ReplayErrorSelection error_selection = (ReplayErrorSelection)selection;
			_selected_repository = error_selection._repository;
			// Replay errors are never modifiable, and the request panel is forced read-only
			// whatever the repository allows.
			_modifiable = false;

			HttpTransaction transaction = error_selection.getTransaction();
			
			_main_label.setText(TextFactory.getText("HeadersView.error_txn", new Object[]{error_selection.getRootOrReplayTestcase().getTitle(error_selection.getTransaction())}));
			_main_label.setToolTipText(transaction.getRequest().getFullURL(transaction.isSecure()));

			
			setupHiddenTransactionControl(transaction);

			
			_request_panel.setSelection(error_selection);
			_request_panel.setReadOnly(true);
			
			_response_panel.setSelection(error_selection);
			
			updateLabels();
	
			return true;
		}
		else if (selection instanceof PlaybackErrorSelection)
		{
			PlaybackErrorSelection error_selection = (PlaybackErrorSelection)selection;
			// Checked before any field or label changes, so a rejected error leaves the previous
			// repository, flags and panels in place.
			if (error_selection._error.hasDetailedPageInformation() == false)
				return false;
			
			_selected_repository = error_selection._repository;
			_modifiable = false;
			// The title uses getTransaction(), while the tooltip and chooser use
			// getErrorTransaction(). The tooltip is null when that transaction has no request.
			_main_label.setText(TextFactory.getText("HeadersView.error_txn", new Object[]{error_selection.getRootOrReplayTestcase().getTitle(error_selection.getTransaction())}));
			HttpTransaction transaction = ((PlaybackErrorSelection)selection).getErrorTransaction();
			String tooltip = null;
			if (transaction.getRequest() != null)
				tooltip = transaction.getRequest().getFullURL(transaction.isSecure());
			_main_label.setToolTipText(tooltip);
			
			setupHiddenTransactionControl(transaction);

			_request_panel.setSelection(error_selection);
			_request_panel.setReadOnly(true);
			
			_response_panel.setSelection(error_selection);
			
			updateLabels();
	
			return true;
		}
		else
			return false;
	}
	
	/**
	 * With two intercepted transactions t1 and t2, the combo gets [Summarized, Transaction 1,
	 * Transaction 2] and _txn_list gets [txn, t1, t2], and the first entry is selected. With none,
	 * or a null list, the combo is only hidden, and its items and _txn_list stay as they were.
	 */
	public void setupHiddenTransactionControl(HttpTransaction txn)
	{
		// Add the combo box entries for any hidden transactions.
		List<HttpTransaction> txn_list = txn.getInterceptedTransactions();
		if (txn_list != null && txn_list.size() != 0)
		{
			_txn_chooser.setVisible(true);
			_txn_list = new ArrayList<HttpTransaction>();
			_txn_list.add(txn);
			_txn_chooser.removeAll();
			_txn_chooser.add(TextFactory.getText("Summarized_Transaction"));
			for (int i = 0;  i < txn_list.size();  i++)
			{
				_txn_chooser.add(TextFactory.getText("Transaction_N", new Object[]{Integer.valueOf(i+1)}));
				_txn_list.add(txn_list.get(i));
			}
			_txn_chooser.select(0);
		}
		else
		{
			_txn_chooser.setVisible(false);
		}
	}
	
	public String getNoDisplayMessage() { return _no_show_message; }

	/**
	 * Clears both panels and blanks the title. The read-only marker and the chooser keep their
	 * last state.
	 */
	public void clearSel()
	{
		super.clearSel();
		_request_panel.clearSelection();
		_response_panel.clearSelection();
		AsyncUpdater.getInstance().updateLabel(_main_label, "");
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {}
	
	public void widgetSelected(SelectionEvent e)
	{
		Debug.log.out("HeadersView2.widgetSelected() - Edit It!");
	}
	

	
	// Data Members
	private String _no_show_message = TextFactory.getText("FieldsView.noselection");
	private Label _main_label;
	private Label _read_only;
	private Combo _txn_chooser;
	/**
	 * Kept parallel to the combo items; entry 0 is always the transaction that was selected.
	 */
	private List<HttpTransaction> _txn_list;

	private Composite _title_area;

	/**
	 * Starts true until a selection is shown. It drives only the read-only marker; the panels'
	 * read-only state is set separately.
	 */
	private boolean _modifiable = true;

	private HeadersViewMessagePanel _request_panel;
	private HeadersViewMessagePanel _response_panel;
	
	// Statics
	public static final String ID = "com.dalvinia.plugin.wpicore.headers.HeadersView";

}
