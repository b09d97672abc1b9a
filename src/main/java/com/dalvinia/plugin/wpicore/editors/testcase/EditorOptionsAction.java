/*
 * Builds the testcase editor's "Options" drop-down. It contains a View submenu of viewer selection
 * actions and the transaction visibility toggles, the column chooser, expand/collapse and
 * open-report commands, and three selection-dependent actions. Those three action instances are
 * created once and reused by every menu build. Selection changes are forwarded to all three so
 * they keep their enablement current. The constructor pushes the editor's current selection
 * through the same path so they start in a correct state before any change arrives.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContributionFactory;
import com.dalvinia.plugin.wpicore.dialogs.MassEditSSLDialog;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.wizards.configurator.ConfigureTestcaseOptions;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

class EditorOptionsAction extends ContributionFactory implements ISelectionChangedListener
{
	/**
	 * Package-private so the inner MassEditSslAction can reach the editor's control and shell.
	 */
	final TestcaseEditorPane _editor;
	private final PromoteReplayAction _promote_replay;
	private final ConfigureTestcaseOptions _configure_testcase;
	private final MassEditSslAction _mass_edit_ssl;
	
	EditorOptionsAction(TestcaseEditorPane editor)
	{
		super( TextFactory.getText("Options"),WPImageCache.getInstance().getImageDescriptor( "wrench.gif" ) );
		_editor = editor;
		_promote_replay = new PromoteReplayAction(_editor);
		_configure_testcase = new ConfigureTestcaseOptions();
		_mass_edit_ssl = new MassEditSslAction();
		ISelectionProvider element_selection_provider = _editor.getSelectionProvider();
		selectionChanged( new SelectionChangedEvent(element_selection_provider,element_selection_provider.getSelection()) );
	}
	/**
	 * Builds a push-style command item on the editor's site; a null text key or image leaves that
	 * parameter unset.
	 */
	private ContributionItem createContribution(String command,String txtkey,String image)
	{
	    CommandContributionItemParameter params = new CommandContributionItemParameter(_editor.getEditor().getSite(),null,command,CommandContributionItem.STYLE_PUSH);
	    if( txtkey != null )
	    {
	    	params.label = TextFactory.getText(txtkey);
	    }
	    if( image != null )
	    {
	    	params.icon = WPImageCache.getInstance().getImageDescriptor(image);
	    }
	    return new CommandContributionItem(params);		
	}

	/**
	 * Items are rebuilt on each call, but the action items wrap the long-lived action fields, so
	 * enablement computed in selectionChanged is reflected in every build.
	 */
	protected List<? extends IContributionItem> createContributionItems()
	{
		List<IContributionItem> items = new ArrayList<IContributionItem>();
		
		MenuManager view = new MenuManager(TextFactory.getText("View"));
		for( IAction action: _editor.getSelectableViewer().getSelectionActions() )
		{
			view.add(new ActionContributionItem(action));
		}
		view.add(new Separator());
		view.add(new ActionContributionItem(_editor._show_can_transactions));
		view.add(new ActionContributionItem(_editor._show_pending_transactions));
		items.add(view);

		items.add( _editor.getEditor().getPreferenceManager().getColumnHandler().createColumnSelections() );
		
		items.add( new Separator() );

		items.add( createContribution("org.eclipse.ui.navigate.expandAll","Expand_all_Pages","tree_expand.gif") );
		items.add( createContribution("org.eclipse.ui.navigate.collapseAll","Collapse_all_Pages","tree_collapse.gif") );
		items.add( new Separator() );

		// Add Open Report selection
	    CommandContributionItemParameter open_report_params = new CommandContributionItemParameter(_editor.getEditor().getSite(),null,"com.dalvinia.plugin.wpicore.workbench.commands.OpenReport",CommandContributionItem.STYLE_PUSH);
	    open_report_params.label = TextFactory.getText("Open_Testcase_Report");
	    items.add( new CommandContributionItem(open_report_params) );
		
		items.add( new ActionContributionItem(_promote_replay) );
		
		items.add( new ActionContributionItem(_configure_testcase.getAction()) );
		items.add(new ActionContributionItem(_mass_edit_ssl));
		return items;
	}
	public void selectionChanged(SelectionChangedEvent event)
	{
		_promote_replay.selectionChanged(event);
		_mass_edit_ssl.selectionChanged(event);
		_configure_testcase.selectionChanged(event);
	}
	class MassEditSslAction extends BaseSelectionListenerAction
	{
		MassEditSslAction()
		{
			super(TextFactory.getText("Mass_Edit_SSL"));
		}
		public void run()
		{
			Shell shell = _editor.getControl().getShell();
			MassEditSSLDialog dialog = new MassEditSSLDialog(shell,_selected_testcase);
			dialog.open();
			if( dialog.isTestcaseModified() )
			{
				RefreshManager.getInstance().refreshSoon();
			}
		}
		/**
		 * Enabled only when every selected element belongs to one and the same non-replay
		 * testcase, compared by reference; any replay element or a second distinct testcase clears
		 * the choice and disables it, as do empty or other selection types.
		 */
		protected boolean updateSelection(IStructuredSelection selection)
		{
			_selected_testcase = null;
			if( selection instanceof IMultipleTestcasesMultipleElementsSelection )
			{
				for( ISingleTestcaseElementSelection tes : ((IMultipleTestcasesMultipleElementsSelection)selection).getSelectedElements() )
				{
					if( tes.isReplay() )
					{
						// Reset because earlier elements in the loop may already have stored a
						// testcase.
						_selected_testcase = null;
						return false;
					}
					HTTPTestCase tc = tes.getRootOrReplayTestcase();
					if( _selected_testcase == null )
					{
						_selected_testcase = tc;
					}
					else if( _selected_testcase != tc )
					{
						_selected_testcase = null;
						return false;
					}
				}
			}
			return _selected_testcase != null;
		}
		/**
		 * Non-null exactly when the last updateSelection returned true; run passes it to the
		 * dialog.
		 */
		private HTTPTestCase _selected_testcase;
	}
}
