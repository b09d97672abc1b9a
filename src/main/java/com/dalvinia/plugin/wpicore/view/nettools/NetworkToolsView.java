/*
 * Hosts network diagnostic tools as tabs of a folder placed at the bottom. createView makes one
 * tab item per ToolTab, taking its text, tooltip, image and control from the tool, then selects
 * the first tab. The view shows content at startup and ignores workbench selections.
 */
package com.dalvinia.plugin.wpicore.view.nettools;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;
import com.dalvinia.plugin.wpicore.view.statistics.TestStatsPanel;
import com.dalvinia.util.LengthyOperationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class NetworkToolsView extends WPSelectionView
{
	//
	// Statics
	//
	public static final String ID = "com.dalvinia.plugin.wpicore.view.nettools.NetworkToolsView";

	//
	// Data Members..
	//
	private final String _title_tooltip = TextFactory.getText("NetworkToolsView.tooltip.title");
	public TestStatsPanel _test_stats_panel;
	private CTabFolder _folder;
	private ToolTab[] _tabs;

	@Override
	public boolean showContentAtStartup() { return true; }

	public String getToolTipForTitle()
	{
		return _title_tooltip;
	}

	public Control createView(Composite parent)
	{
		Composite body = new Composite(parent,SWT.NONE);
		body.setLayout(new FillLayout());
		
		_folder = new CTabFolder(body,SWT.BOTTOM);

		// Holds a single tool; a new tool needs a larger array and its own assignment before the
		// loop.
		_tabs = new ToolTab[1];
		
		_tabs[0] = new RouteFinderPanel();
		
		for (ToolTab tab : _tabs)
		{
			CTabItem item = new CTabItem(_folder,SWT.NONE);
			
			item.setText(tab.getName());
			item.setToolTipText(tab.getToolTip());
			item.setImage(tab.getImage());

			item.setControl(tab.createBody(_folder));
		}

		_folder.setSelection(0);

		
		return body;
	}
	
	@Override
	public String getUpdatePendingMessage() { return "<error>"; }

	/**
	 * Every selection is accepted and nothing is displayed for it, so selection changes never
	 * replace the tools with a message.
	 */
	@Override
	public boolean showSelection(Object selection) throws LengthyOperationException { return true; }

	@Override
	public String getNoDisplayMessage() { return "<error>"; }

	@Override
	public boolean validateId(Object selection) { return true; }

}
