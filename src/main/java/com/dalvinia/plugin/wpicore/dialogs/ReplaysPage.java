/*
 * Shows a test case's replays in a table where the user can rename or delete them and set a
 * retention limit, without changing the model until applySelections runs. The constructor copies
 * the test case's replays into _replays, which backs the table. Renames wait in _rename_table, and
 * the label provider shows them in place of the replay's own text. Delete removes from both the
 * copy and the viewer, and the selection size decides which actions are enabled. applySelections
 * writes back the pending names, the remaining list and the retention limit, in that order.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.TitleValidator;
import com.dalvinia.plugin.wpicore.replay.PlainReplayLabelProvider;
import com.dalvinia.plugin.wpicore.replay.ReplayRetentionLimitEditor;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

class ReplaysPage
	{
	public ReplaysPage(Composite parent, HTTPTestCase roottc)
		{
    	_control = new Composite(parent, SWT.NONE);
    	_control.setLayout(new BorderLayout());
    	_replay_list_viewer = new TableViewer(_control, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		_replay_list_viewer.setContentProvider(ArrayContentProvider.getInstance());
    	_replay_list_viewer.setLabelProvider(
    		new PlainReplayLabelProvider()
    			{
				@Override
    			public String getText(Object element)
    				{
    				// The pending rename wins over the label the base provider computes, so a
    				// renamed replay shows its new name even though its test case still carries
    				// the old one.
    				String rename = _rename_table.get(element);
    				if (rename != null) return rename;
    				return super.getText(element);
    				}
    			});
    	_replay_list_viewer.getControl().setLayoutData(BorderLayout.CENTER);
		_retention_limit = new ReplayRetentionLimitEditor(_control);
    	_retention_limit.setContext(roottc);
    	_retention_limit.getControl().setLayoutData(BorderLayout.SOUTH);
    	// createButtonBar builds on _control and adds a listener to _replay_list_viewer, so both
    	// fields must be assigned before this call.
    	createButtonBar(_control).setLayoutData(BorderLayout.EAST);
    	_testcase = roottc;
    	// The page works on its own list, so deletions reach the test case only when
    	// applySelections calls setReplays.
    	_replays = new ArrayList<HTTPTestCaseReplay>(_testcase.getReplays());
    	_replay_list_viewer.setInput(_replays);
		}
	
	private Control createButtonBar(Composite parent)
		{
		// The bar is parented to _control rather than to the parameter; the constructor passes
		// _control anyway, so both are the same here.
		Composite buttonbar = new Composite(_control, SWT.NONE);
    	RowLayout buttonlayout = new RowLayout(SWT.VERTICAL);
    	buttonlayout.fill = true;
    	buttonbar.setLayout(buttonlayout);
		
		final IAction rename =
			new Action(TextFactory.getText("Rename"))
				{
				@Override
				public void run()
					{
					IStructuredSelection selection = (IStructuredSelection)_replay_list_viewer.getSelection();
					// Rename is enabled only when exactly one replay is selected, so the first
					// element is the replay to rename.
					HTTPTestCaseReplay replay = (HTTPTestCaseReplay)selection.getFirstElement();
					String oldname = replay.getName();
					InputDialog dialog = new InputDialog(
						_control.getShell(),
						TextFactory.getText("ReplaysPage.rename.title"),
						TextFactory.getText("ReplaysPage.rename.message", new Object[]{oldname}),
						oldname,
						new TitleValidator());
					if (dialog.open() != InputDialog.OK) return;
					// Renaming the same replay again overwrites its earlier entry, since the table
					// is keyed by replay.
					String newname = dialog.getValue().trim();
					_rename_table.put(replay, newname);
					// Passing null properties makes the viewer ask the label provider again, which
					// now returns the stored name.
					_replay_list_viewer.update(replay, null);
					}
				};
		WPImageCache wpimages = WPImageCache.getInstance();
		rename.setImageDescriptor(wpimages.getImageDescriptor("case_rename.gif"));
		// Both actions start disabled because the table opens with nothing selected; the selection
		// listener below turns them on.
		rename.setEnabled(false);
		
		final IAction delete =
			new Action(TextFactory.getText("Delete"))
				{
				@Override
				public void run()
					{
					IStructuredSelection selection = (IStructuredSelection)_replay_list_viewer.getSelection();
					// A pending rename for a deleted replay stays in the table here;
					// applySelections drops it before applying names.
					_replays.removeAll(selection.toList());
					_replay_list_viewer.remove(selection.toArray());
					}
				};
		ISharedImages wbimages = PlatformUI.getWorkbench().getSharedImages();
		delete.setImageDescriptor(wbimages.getImageDescriptor(ISharedImages.IMG_ETOOL_DELETE));
		delete.setDisabledImageDescriptor(wbimages.getImageDescriptor(ISharedImages.IMG_ETOOL_DELETE_DISABLED));
		delete.setEnabled(false);
		
		addAsButton(buttonbar, rename);
		addAsButton(buttonbar, delete);
		
		_replay_list_viewer.addSelectionChangedListener(
			new ISelectionChangedListener()
				{
				@Override
				public void selectionChanged(SelectionChangedEvent event)
					{
					IStructuredSelection ss = (IStructuredSelection)event.getSelection();
					int size = ss.size();
					// For example, selecting three replays enables Delete but disables Rename, and
					// clearing the selection disables both.
					delete.setEnabled(size > 0);
					rename.setEnabled(size == 1);
					}
				});
		
		return buttonbar;
		}
	
	private static void addAsButton(Composite parent, IAction action)
		{
		// this really seems like there should be a convenience method in ActionFactory, or an immediate convenience to get back the button
		ActionContributionItem item = new ActionContributionItem(action);
		// MODE_FORCE_TEXT makes the button show the action's text as well as its image.
		item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		item.fill(parent);
		}
	
	public Control getControl()
		{ return _control; }
	
	public void applySelections()
		{
		// Only renames of replays still in the list are applied, so a replay that was renamed and
		// then deleted is left untouched.
		_rename_table.keySet().retainAll(_replays);
		for (Map.Entry<HTTPTestCaseReplay, String> me : _rename_table.entrySet())
			me.getKey().getTestcase().setName(me.getValue());
		_testcase.setReplays(_replays);
		_retention_limit.applySelection();
		}
	
	final Composite _control;
	final TableViewer _replay_list_viewer;
	private final ReplayRetentionLimitEditor _retention_limit;
	private final HTTPTestCase _testcase;
	final List<HTTPTestCaseReplay> _replays;
	final Map<HTTPTestCaseReplay, String> _rename_table = new HashMap<HTTPTestCaseReplay, String>();
	}
