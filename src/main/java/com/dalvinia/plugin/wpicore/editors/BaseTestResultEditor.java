/*
 * Repository editor for one load-test result. Its content panel splits into a read-only summary
 * and an editable comment box, and each comment edit is stored in the input's "comments" property.
 * After the base class reports the repository available, a new thread looks the result up by name.
 * That thread then hands either the summary or an error message to the display thread through
 * AsyncUpdater.displayExec. Rename events update the input, and removing the shown result object
 * from the repository closes the editor through ResultsClosedRunner.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.INavigatorRenameListener;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;

import org.apache.commons.collections.ListObserver;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class BaseTestResultEditor
	extends
	BaseRepositoryEditor
	implements
	ModifyListener,
	ListObserver,
	INavigatorRenameListener
{
	public static final String ID="com.dalvinia.plugin.wpicore.editors.BaseTestResultEditor";

	//
	// UI
	//
	private Text _default_ui_output;
	/**
	 * Every edit is written through to the input's "comments" property, so the comment stays with
	 * the input.
	 */
	private Text _comment_field;
	
	//
	// Input
	//
	private BaseTestResultInput	_input;
	
	//
	// Test results
	//
	protected LoadtestResult _test_result;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		super.init(site, input);

		// A second, typed reference to the same input object the base class holds; the input must
		// be a BaseTestResultInput.
		_input = (BaseTestResultInput)input;
	}

    @Override
    public void resourceRenamed(NavigatorResource resource, String newname) {
    	updateInput();
    }

    @Override
    public void repositoryRenamed(Repository repo, String new_name) {
    	IRepositoryElementEditorInput input=(IRepositoryElementEditorInput) getEditorInput();
    	// The repository name is changed only when the renamed repository is the one this input
    	// refers to; updateInput runs in either case.
    	if (input.getRepositoryName().equals(repo.getFilePath())) {
    		input.setRepositoryName(new_name);
    	}
    	updateInput();
    }
    
	@Override
	protected void fillUserPanel(Composite user_panel)
	{
		user_panel.setLayout(new FillLayout());

		SashForm sash = new SashForm(user_panel,SWT.VERTICAL);
		
		_default_ui_output=new Text(sash,SWT.MULTI);
		// The summary is read-only; only the comment field takes edits.
		_default_ui_output.setEditable(false);
		
		_comment_field=new Text(sash,SWT.MULTI);
		_comment_field.addModifyListener(this);
	}
	
	@Override
	public void repositoryAvailable(final Repository repository)
	{
		// The base class runs first, so the repository listener is attached and the input updated
		// before the lookup starts.
		super.repositoryAvailable(repository);

		// The test result is looked up on a new thread. testresultsAvailable and showErrorMessage
		// then run on the display thread.
		new Thread(new Runnable() {
            @Override
            public void run()
            {
				// The lookup runs on the worker thread, keyed by the result name stored in the
				// input.
				LoadtestResult test_result = repository.getTestResult(_input.getTestResultName());
				if ( test_result != null ) {
					// Assigned before the display call is queued, because testresultsAvailable
					// reads _test_result rather than its argument.
					_test_result = test_result;
					AsyncUpdater.displayExec(() -> testresultsAvailable(test_result));
				} else {
					final String message = TextFactory.getText("BaseTestResultsEditor.message.not_found", new Object[] { _input.getTestResultName(),repository.getFilePath() });
					// the error label belongs to the display thread
					AsyncUpdater.displayExec(() -> showErrorMessage(message));
				}
            }
    	}).start();
	}
	
	public void testresultsAvailable(LoadtestResult test_result)
	{
		// The text is null until fillUserPanel has built the content panel, and then nothing is
		// filled or shown.
		if ( _default_ui_output != null ) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("Test results: ");
			buffer.append(_test_result.getName());
			buffer.append("\nTestcases:");
			for ( LoadProfileEntry entry : _test_result.getLoadProfile().getEntries() ) {
				buffer.append("\n  ");
				buffer.append(entry.getName());
			}
			buffer.append("\nStart time: ");
			buffer.append(DateUtil.toDurationString(_test_result.getStartTime(), 3));
			buffer.append("\nDuration = ");
			buffer.append(DateUtil.toDurationString(_test_result.getDuration(), 3));
			buffer.append("\nErrors = ");
			// The error count shown is the size of the result's error collection.
			buffer.append(_test_result.getErrors().size());
			_default_ui_output.setText(buffer.toString());
			
			// Restores the comment that modifyText saved into the input's properties.
			String comments=_input.getProperties().getString("comments");
			if (comments!=null){
				_comment_field.setText(comments);
			}
			showContentPanel();
		}
	}

	@Override
	public void dispose()
	{
		super.dispose();
		
		// Drops the result reference after the base class has detached its listeners.
		_test_result = null;
	}

	public void testResultsClosed() {
		getSite().getPage().closeEditor(this,false);
	}
	
	public LoadtestResult getTestResult()
	{
		return _test_result;
	}
	
	@Override
	public void updateInput()
	{
		((BaseTestResultInput)getEditorInput()).setTestResultName(_test_result.getName());
		// The result name is written into the input first, so the input already carries it when
		// super.updateInput runs.
		super.updateInput();
	}

	@Override
	public void modifyText(ModifyEvent e) {
		// Called on each modification, so the property always matches the field's current text.
		_input.getProperties().setString("comments", _comment_field.getText());
	}

	@Override
	public void itemRemoved(Repository repo, Object item) {
		// The identity check closes the editor only for the exact result object shown, not for
		// another object with the same name; the close is queued on the shell's display.
		if (item instanceof LoadtestResult) {
			if (item==_test_result) {
				getSite().getShell().getDisplay().asyncExec(new ResultsClosedRunner(this));
			}
		}
	}
}
