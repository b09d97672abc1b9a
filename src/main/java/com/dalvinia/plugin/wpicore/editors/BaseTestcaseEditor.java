/*
 * Repository editor for one HTTP test case. Its content panel splits into a read-only list of the
 * case's page URLs and a comment box whose text is written to the input's "comments" property. The
 * test case is looked up directly inside repositoryAvailable, after the base class has attached to
 * the repository and updated the input. A missing test case shows the error panel instead of the
 * content.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;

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

public class BaseTestcaseEditor
	extends
	BaseRepositoryEditor
	implements
	ModifyListener
{
	//
	// Constants
	//
	public static final String ID="com.dalvinia.plugin.wpicore.editors.BaseTestcaseEditor";

	//
	// UI
	//
	private Text _default_ui_output;
	private Text _comment_field;

	//
	// Input
	//
	private BaseTestcaseInput	_input;

	//
	// Testcase
	//
	private HTTPTestCase _testcase;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		super.init(site, input);

		// A second, typed reference to the input the base class holds; the input must be a
		// BaseTestcaseInput.
		_input = (BaseTestcaseInput)input;
	}

	@Override
	protected void fillUserPanel(Composite user_panel)
	{
		user_panel.setLayout(new FillLayout());

		
		SashForm sash = new SashForm(user_panel,SWT.VERTICAL);
		
		_default_ui_output=new Text(sash,SWT.MULTI);
		// The URL list is read-only; only the comment field takes edits.
		_default_ui_output.setEditable(false);
		
		_comment_field=new Text(sash,SWT.MULTI);
		_comment_field.addModifyListener(this);

	}

	@Override
	public void repositoryAvailable(Repository repository)
	{
		super.repositoryAvailable(repository);

		// Looked up by the name stored in the input; null leads to the error panel naming the test
		// case and the repository path.
		HTTPTestCase testcase = repository.getTestCase(_input.getTestcaseName());
		if ( testcase != null ) {
			testcaseAvailable(testcase);
		} else {
			showErrorMessage(TextFactory.getText("BaseTestcaseEditor.message.not_found",new Object[] { _input.getTestcaseName(),repository.getFilePath() } ));
		}
	}

	public void testcaseAvailable(HTTPTestCase testcase)
	{
		// Stored before the UI check, so getTestcase returns it even when no content panel was
		// built.
		_testcase = testcase;
		
		if ( _default_ui_output != null ) {
			StringBuffer buffer = new StringBuffer();
			// Each child is cast to WebPage, and a newline goes only between entries, so two pages
			// give "urlA\nurlB" with no trailing newline.
			for ( int i = 0; i < testcase.getCompositeSize(); ++i ) {				
				WebPage page = (WebPage)testcase.childAt(i);
				if ( i != 0 ) {
					buffer.append('\n');
				}
				buffer.append(page.getURL());
			}
			_default_ui_output.setText(buffer.toString());
			
			// Restores the comment that modifyText saved into the input's properties.
			String comments=_input.getProperties().getString("comments");
			if (comments!=null){
				_comment_field.setText(comments);
			}
			showContentPanel();
		}
	}

	public HTTPTestCase getTestcase()
	{
		return _testcase;
	}

	@Override
	public BaseTestcaseInput getInput()
	{
		// Narrows the return type to the typed input stored in init.
		return _input;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		// Called on each modification, so the property always matches the field's current text.
		_input.getProperties().setString("comments", _comment_field.getText());
	}
}
