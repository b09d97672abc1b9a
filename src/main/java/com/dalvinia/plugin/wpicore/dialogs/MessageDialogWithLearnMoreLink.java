package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.HelpUtils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * MessageDialog with a "Learn more" link under the message that opens the help page given at
 * construction.
 */
public class MessageDialogWithLearnMoreLink extends MessageDialog
{
	public MessageDialogWithLearnMoreLink(Shell p_parentShell, String p_dialogTitle, Image p_dialogTitleImage, String p_dialogMessage, int p_dialogImageType, String[] p_dialogButtonLabels, int p_defaultIndex, int p_help_page_id)
	{
		super(p_parentShell, p_dialogTitle, p_dialogTitleImage, p_dialogMessage, p_dialogImageType, p_dialogButtonLabels, p_defaultIndex);
		_help_page_id = p_help_page_id;
	}

	@Override
	protected Control createContents(Composite p_parent)
	{
		Control control = super.createContents(p_parent);
		// Buttons exist only after super.createContents(), so the default button can be focused
		// only here.
		getButton(getDefaultButtonIndex()).setFocus();
		return control;
	}

	@Override
	protected Control createCustomArea(Composite p_parent)
	{
		Composite custom_area = new Composite(p_parent, SWT.NONE);
		custom_area.setLayout(new GridLayout(2, false));

		// Create a blank label just to reserve space for the image. We don't
		// really want the image there, but it will be visible if we don't do
		// this.
		Label spacer = new Label(custom_area, SWT.NONE);
		// Spanning two rows makes the first column as wide as the icon for both the link row and
		// the dead label row.
		spacer.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 1, 2));
		// The real image gives the hidden label the icon's size, so the link lines up under the
		// message text rather than under the icon.
		spacer.setImage(getImage());
		spacer.setVisible(false);

		Link help_link = new Link(custom_area, SWT.SINGLE);
		help_link.setText("<a>" + TextFactory.getText("Learn_more...") + "</a>");
		help_link.setCursor(new Cursor(p_parent.getDisplay(), SWT.CURSOR_HAND));
		help_link.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent p_evt)
			{
				HelpUtils.showHelp(_help_page_id);
			}
		});

		// Create a dead label to have everything in the same position as it
		// would be had we not added the help link, which involves creating a
		// second column.
		new Label(custom_area, SWT.NONE);

		return custom_area;
	}

	private int _help_page_id;
}
