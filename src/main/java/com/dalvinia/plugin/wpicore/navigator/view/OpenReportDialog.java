/*
 * Lets the user choose a report source of one of three kinds from a repository and opens the
 * matching report editor. The int type, 0 to 2, indexes both the radio buttons and the switch
 * cases. Clicking a radio button changes the type and refills the list from the repository.
 * Clicking a list item records its index and enables OK. OK or a double-click then reads that
 * index from the same repository list and has the editor manager open the report.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.Spacer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;

public class OpenReportDialog extends WpiTitleAreaDialog implements SelectionListener, MouseListener
{
    /**
     * type must be 0, 1 or 2, because createDialogAreaControl uses it as an index into the three
     * radio buttons and any other value fails there.
     */
    public OpenReportDialog(Shell s, String prompt, int type, Repository repository)
    {
	super(s, "c.w.p.w.n.OpenReportDialog");
	setDefaultFormTitle(prompt);
	_type = type;
	_repository = repository;
    }
    
    protected String getDefaultWindowTitle()
    { return null; }

    protected Control createDialogAreaControl(Composite parent)
    {
        Composite body = new Composite(parent, SWT.NONE);
	body.setLayout(new GridLayout(2, false));
	// A button's array position equals its type code, which widgetSelected and both switch
	// statements rely on.
	_button = new Button[3];
	_button[0] = new Button(body, SWT.RADIO);
	_button[0].setText(TextFactory.getText("Testcase"));
	_button[0].setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 2, 1));
	_button[1] = new Button(body, SWT.RADIO);
	_button[1].setText(TextFactory.getText("Load_Configuration"));
	_button[1].setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 2, 1));
	_button[2] = new Button(body, SWT.RADIO | SWT.V_SCROLL);
	_button[2].setText(TextFactory.getText("Load_Test"));
	_button[2].setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 2, 1));
	_button[_type].setSelection(true);
	for (Button button : _button)
	    button.addSelectionListener(this);
	
	// The spacer fills the first of the two grid columns, so the list sits indented in the second.
	new Spacer(body, 20, 20);
	_selection = new List(body, SWT.BORDER);
	GridData data = new GridData(GridData.BEGINNING, GridData.FILL, false, true);
	data.widthHint = 300;
	_selection.setLayoutData(data);
	_selection.addSelectionListener(this);
	_selection.addMouseListener(this);
	
	// This call must come after _selection is created, because updateSelectionList clears and
	// fills it.
	updateSelectionList();
	return body;
    }

    /**
     * OK stays disabled until a list item is selected.
     */
    protected void setInitialButtonState()
    { setOkEnabled(false); }

    private void updateSelectionList()
    {
	// Names are added in repository order, so a list index is also an index into the repository
	// list that okPressed reads.
	_selection.removeAll();
	switch (_type)
	{
	case 0:
	    for (HTTPTestCase testcase : _repository.getTestcaseList())
		_selection.add(testcase.getName());
	    break;
	case 1:
	    for (LoadProfile profile : _repository.getProfileList())
		_selection.add(profile.getName());
	    break;
	case 2:
	    for (LoadtestResult result : _repository.getTestResultList())
		_selection.add(result.getName());
	    break;
	}
	// Refilling the list drops any selection, so OK is disabled again until the user picks an
	// item.
	setOkEnabled(false);
    }
    
    @Override
    protected void okPressed()
    {
	super.okPressed();
	try
	{
	    switch (_type)
	    {
	    case 0:
		// _selection_index comes from the last list click or double-click; picking the third name
		// gives index 2, which selects the third testcase.
		HTTPTestCase testcase = _repository.getTestcaseList().get(_selection_index);
		EditorManager.getInstance().openTestcaseReportEditor(_repository, testcase, null);
		break;
	    case 1:
		LoadProfile profile = _repository.getProfileList().get(_selection_index);
		EditorManager.getInstance().openBaselineReportEditor(_repository, profile);
		break;
	    case 2:
		LoadtestResult result = _repository.getTestResultList().get(_selection_index);
		EditorManager.getInstance().openLoadTestReportEditor(_repository, result);
		break;
	    }
	}
	catch (PartInitException e)
	{ Debug.log.out("OpenReportDialog.okPressed()", e); }
    }

    // implementation of SelectionListener
    public void widgetDefaultSelected(SelectionEvent e)
    {}
    
    public void widgetSelected(SelectionEvent e)
    {
	Object source = e.getSource();
	if (source == _selection)
	{
	    // getSelectionIndex gives -1 when nothing is selected, but OK is then disabled, so the OK
	    // button cannot reach okPressed with that index.
	    _selection_index = _selection.getSelectionIndex();
	    if (_selection.getSelectionCount() > 0)
	        setOkEnabled(true);
	    else
	        setOkEnabled(false);
	    return;
	}
	
	// A radio click maps its source button back to its type code and rebuilds the list for that
	// kind.
	if (source == _button[0])
	    _type = 0;
	else if (source == _button[1])
	    _type = 1;
	else if (source == _button[2])
	    _type = 2;	
	updateSelectionList();
    }
    
    // implementation of MouseListener
    public void mouseUp(MouseEvent e)
    {}
    
    public void mouseDown(MouseEvent e)
    {}
    
    public void mouseDoubleClick(MouseEvent e)
    {
	// A double-click on a selected item acts like OK, reading the index directly instead of
	// waiting for the button.
	if (e.getSource() == _selection && _selection.getSelectionCount() > 0)
	{
	    _selection_index = _selection.getSelectionIndex();
	    okPressed();
	}
    }

    /**
     * Report kind: 0 for testcases, 1 for load profiles, 2 for load test results.
     */
    private int _type;
    /**
     * Index of the chosen item in the current list, and so in the repository list of kind _type.
     */
    private int _selection_index;
    private Button[] _button;
    private List _selection;
    private Repository _repository;
}
