package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.CenterLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Base for content viewers: a stack shows either the content control or a centred disabled
 * message.
 */
public abstract class TypedContentViewer
{

	private Composite _message_panel;
	private Control _content;
	private StackLayout _layout;
	private Composite _body;
	private Label _message;

	public TypedContentViewer()
	{
	}

	/**
	 * Initialize controls.
	 * 
	 * @param parent
	 *           parent composite of the viewer
	 * @param view
	 *           view hosting the viewer, passed on to
	 *           {@link #createContent(Composite, IContentView)}
	 * @return the top-level control of the viewer
	 */
	public Control createControl(Composite parent, IContentView view)
	{
		// The body is the control returned to callers; disposing it clears every control
		// reference.
		_body = new Composite(parent, SWT.NONE);
		_layout = new StackLayout();
		_body.setLayout(_layout);
		_body.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent evt)
			{
				handleViewerDisposed();
			}
		});

		_message_panel = new Composite(_body, SWT.NONE);
		CenterLayout layout = new CenterLayout();
		layout.setUseFullWidth(true);
		_message_panel.setLayout(layout);
		_message = new Label(_message_panel, SWT.CENTER);
		_message.setText(getDisabledMessage());
		// No top control is set here; nothing is shown until setEnabled picks one.
		_content = createContent(_body, view);

		return _body;
	}

	/**
	 * After this, setEnabled returns early because _layout is null.
	 */
	void handleViewerDisposed()
	{
		// Clear all references to the SWT controls once they are disposed.
		_body = null;
		_layout = null;
		_message_panel = null;
		_content = null;
		_message = null;
	}

	/**
	 * Invoked when the viewer is enabled or disabled based on whether or not it
	 * will display content.
	 * 
	 * @param enabled
	 *           true to show the content, false to show the disabled message
	 */
	public void setEnabled(boolean enabled)
	{
		if (_layout == null)
		{
			return;
		}

		if (enabled)
		{
			_layout.topControl = _content;
		}
		else
		{
			// The message text is fetched again each time in case getDisabledMessage has changed.
			_message.setText(getDisabledMessage());
			_layout.topControl = _message_panel;
		}

		// The stack layout only applies the new top control when the body is laid out again.
		_body.layout();
	}

	/**
	 * Indicate whether the response or request should be displayed
	 * 
	 * @param show
	 *           true means show response otherwise show request
	 */
	public void setShowResponse(boolean show)
	{
		_show_response = show;
	}

	/**
	 * Indicate the tab has been selected. Most viewers need not implement this
	 * method.
	 * 
	 * @param selected
	 *           whether the tab is selected
	 */
	public void setSelected(boolean selected)
	{
	}

	/**
	 * Reset the state of the viewer so that if selected again it will not
	 * display any information.
	 */
	public abstract void clearViewer();

	/**
	 * Set the content's representation zoom level displayed.
	 * 
	 * @param zoom
	 *           zoom factor
	 */
	public void setZoom(float zoom)
	{
	}

	/**
	 * Export the contents of this content viewer.
	 * 
	 * @param shell
	 *           shell for the export dialog
	 * @param selection
	 *           selection whose content is exported
	 */
	protected void exportContent(Shell shell, iTransactionSelection selection)
	{
		// Always uses the request's URL, even when the response is shown; the selection must have
		// a request.
		ContentExportAction.export(shell, new HttpMessageStorage(selection.getRequest()
			.getRequestLine().getUrl(), HttpMessageFilters.CONTENT, getMessage(selection)));
	}

	/**
	 * Create the control of the viewers contents.
	 * 
	 * @param parent
	 *           parent composite of the content
	 * @param view
	 *           Needed for {@link IContentView#getBeautifyAction()}.
	 * @return the content control
	 */
	protected abstract Control createContent(Composite parent, IContentView view);

	/**
	 * Whether this content viewer can be lazily created.
	 * 
	 * @return true if the viewer should be allowed to be lazily created.
	 */
	public boolean createOnSelect()
	{
		return false;
	}

	public String getDisabledMessage()
	{
		return TextFactory.getText("ContentViewer.disabled");
	}

	/**
	 * True iff this viewer should be considered preferred when determining
	 * which viewer should be used to display the given transaction selection.
	 * 
	 * @param selection
	 *           selection to check
	 * @return true if this viewer is preferred for the selection
	 */
	public abstract boolean isPreferred(iTransactionSelection selection);

	/**
	 * True iff something can be displayed for this selection.
	 * 
	 * @param selection
	 *           selection to check
	 * @return true if the selection can be displayed
	 */
	public abstract boolean isViewable(iTransactionSelection selection);

	/**
	 * Display the selection.
	 * 
	 * @param selection
	 *           selection to display
	 */
	public abstract void showContent(iTransactionSelection selection);

	/**
	 * Return the appropriate request or response for the given selection based
	 * on the value of {@link #_show_response}.
	 * 
	 * @param selection
	 *           selection to read the message from, may be null
	 * @return the message, or null if the selection is null
	 */
	protected BaseMessage getMessage(iTransactionSelection selection)
	{
		// A null selection yields null whichever side is chosen.
		if (selection == null)
		{
			return null;
		}
		if (_show_response)
		{
			return selection.getResponse();
		}
		else
		{
			return selection.getRequest();
		}
	}

	/**
	 * True iff the response should be displayed, otherwise the request.
	 */
	protected boolean _show_response = true;
}
