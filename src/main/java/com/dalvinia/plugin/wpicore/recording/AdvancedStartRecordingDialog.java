/*
 * Start-recording dialog in which the user picks a repository file, a simulated bandwidth and a
 * browser from a table of recording-capable browsers. okPressed opens the repository at the chosen
 * path and synthesizes a test case name. It then copies the selected browser and speed into the
 * result object that getResult hands back. A repository passed to the constructor only pre-fills
 * the file picker. If the chosen path can't be opened, the dialog stays open.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.NoBrowser;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.plugin.wpicore.image.FileSystemImages;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedCombo;
import com.dalvinia.plugin.wpicore.widgets.FilePicker;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AdvancedStartRecordingDialog extends Dialog implements IStartRecordingDialog
	{
	protected AdvancedStartRecordingDialog(Shell parentShell, Repository repository) 
		{
		super(parentShell);
		// _result is created by its field initializer before the constructor body runs, so this
		// assignment has an object to fill.
		_result.repository = repository;
		}
	
	@Override
	protected Control createDialogArea(Composite parent)
		{
		getShell().setText(TextFactory.getText("Start_Recording"));
		
		_base = new Composite(parent, SWT.NONE);
		_base.setLayout(new GridLayout(1, true));
		
		// createOptionsSection also assigns _options itself; this line stores the same composite.
		_options = createOptionsSection();
		GridData options_data = new GridData(SWT.FILL, SWT.FILL, true, false);
		_options.setLayoutData(options_data);
		
		Control browsers = createBrowsersSection();
		browsers.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		return _base;
		}

	protected void okPressed()
		{
		// The repository is reopened from whatever path the picker now holds, replacing any
		// repository given to the constructor.
		_result.repository = RepositoryManager.getInstance().openRepository(_picker.getPath());

		// Returning before super.okPressed keeps the dialog open, but _result.repository is left
		// null.
		if (_result.repository == null)
			return;
		
		_result.testcase_name = NameManager.synthesizeName(_result.repository);
		
		// getFirstElement gives null when no row is selected.
		_result.browser = (Browser) ((StructuredSelection) _browsers.getSelection()).getFirstElement();
		_result.network_speed_setting = _bandwidth.getSelection();
		
		super.okPressed();
		}
	
	private Composite createOptionsSection()
		{
		_options = new Composite(_base, SWT.NONE);
		_options.setLayout(new GridLayout(2, false));
		
		Label label = new Label(_options, SWT.NONE);
		label.setText(TextFactory.getText("Project_File:"));
		
		_picker = new FilePicker();
		_picker.createControl(_options);
		_picker.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		label = new Label(_options, SWT.NONE);
		label.setText(TextFactory.getText("Simulated_Bandwidth:"));
		
		_bandwidth = new NetworkSpeedCombo(_options, NetworkSpeedSettingManager.getSimpleInstance());
		// Bandwidth defaults to unlimited until the user changes it.
		_bandwidth.setSelection(NetworkSpeedSettingManager.UNLIMITED);
		
		// Pre-fills the path from the given repository, or falls back to the default repository
		// name.
		if (_result.repository != null)
			_picker.setPath(_result.repository.getFilePath());
		else
			_picker.setPath(RepositoryManager.getInstance().getDefaultRepositoryName());

		return _options;
		}
	
	private Control createBrowsersSection()
		{
		Composite browsers = new Composite(_base, 32);
		browsers.setLayout(new FillLayout());
		
		_browsers = new TableViewer(browsers, SWT.FULL_SELECTION | SWT.BORDER);
		
		_browsers.setContentProvider(createContentProvider());
		_browsers.setLabelProvider(createLabelProvider());
		_browsers.setSorter(createSorter());
		// The manager itself is the input; the content provider turns it into the filtered browser
		// list.
		_browsers.setInput(BrowserConfigurationManager.getInstance());
		
		// Preselects the configured default browser so OK works without touching the table.
		_browsers.setSelection(new StructuredSelection(
			BrowserConfigurationManager.getInstance().getDefaultBrowser()));
		
		return browsers;
		}
	
	/**
	 * A tree provider used as a flat list: the table asks only getElements, and every element has
	 * no children and no parent.
	 */
	private ITreeContentProvider createContentProvider()
		{
		return new ITreeContentProvider()
			{
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
				{				
				}
			
			public void dispose()
				{
				}

			public boolean hasChildren(Object element) 
				{
				return getChildren(element).length != 0;
				}

			public Object getParent(Object element) 
				{
				return null;
				}

			@Override
			public Object[] getElements(Object inputElement) 
				{
				// Only browsers that support recording are listed; any other input yields an empty
				// table.
				if (inputElement instanceof BrowserConfigurationManager)
					{
					List<Browser> recording_browsers = new ArrayList<Browser>();
					
					for (Browser browser : ((BrowserConfigurationManager) inputElement).getBrowsers())
						if (browser.isRecordingSupported())
							recording_browsers.add(browser);
					
					return recording_browsers.toArray();
					}
				else
					{
					return new Object[0];
					}
				}

			public Object[] getChildren(Object parentElement) 
				{
				return new Object[0];
				}
			};
		}
	
	private StyledCellLabelProvider createLabelProvider()
		{
		return new StyledCellLabelProvider()
			{
			@Override
			public void update(ViewerCell cell) 
				{
				Object element = cell.getElement();
				// Cells for non-Browser elements are left unchanged.
				if (!(element instanceof Browser)) return;
				Browser browser = (Browser) element;
				
				StyledString string = new StyledString();
				
				string.append(browser.getName());
				
				// A non-empty version is appended in qualifier style, e.g. "Name 3.6" with "3.6"
				// styled as a qualifier.
				if (browser.getVersion() != null && browser.getVersion().length() > 0)
					{
					string.append(" ");
					string.append(browser.getVersion(), StyledString.QUALIFIER_STYLER);
					}
				
				// The icon comes from the executable file when a path is known. Otherwise it is a
				// system-settings icon or the wireless icon.
				if (browser.getPath() != null)
					cell.setImage(FileSystemImages.getFileSystemImage(new File(browser.getPath())));
				else if (browser.getUseSystemSettings())
					cell.setImage(WPImageCache.getInstance().getImage("computer-with-monitor.png"));
				else
					cell.setImage(WPImageCache.getInstance().getImage("wireless.png"));

				cell.setText(string.getString());
				cell.setStyleRanges(string.getStyleRanges());			
				}
			};
		}
	
	private ViewerSorter createSorter()
		{
		return new ViewerSorter()
			{
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) 
				{
				// NoBrowser entries sort after real browsers, and between two of them the first
				// one's system-settings flag decides. Real browsers are ordered by natural
				// comparison of name. Version and then path break ties, each only when both values
				// are non-null.
				if (e1 instanceof Browser && e2 instanceof Browser)
					{
					Browser b1 = (Browser) e1;
					Browser b2 = (Browser) e2;
					
					if (b1 instanceof NoBrowser && b2 instanceof NoBrowser)
						return b1.getUseSystemSettings() ? -1 : 1;
					else if (b1 instanceof NoBrowser)
						return 1;
					else if (b2 instanceof NoBrowser)
						return -1;
					
					int result = StringUtils.naturalCompare(b1.getName(), b2.getName());
					
					if (result == 0 && b1.getVersion() != null && b2.getVersion() != null)
						result = StringUtils.naturalCompare(b1.getVersion(), b2.getVersion());
					
					if (result == 0 && b1.getPath() != null && b2.getPath() != null)
						result = StringUtils.naturalCompare(b1.getPath(), b2.getPath());
					
					return result;
					}
				else
					{
					// Anything other than two browsers falls back to the default viewer ordering.
					return super.compare(viewer, e1, e2);
					}
				}
			};
		}

	public StartRecordingDialogResult getResult()
		{
		return _result;
		}
	
	/**
	 * Filled in by the constructor and okPressed, then read by callers through getResult.
	 */
	private StartRecordingDialogResult _result = new StartRecordingDialogResult();
	private TableViewer _browsers;
	private Composite _options;
	private Composite _base;
	private FilePicker _picker;
	private NetworkSpeedCombo _bandwidth;
	}
