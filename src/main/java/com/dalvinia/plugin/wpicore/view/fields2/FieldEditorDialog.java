/*
 * A dialog that edits the datasource, required encoding and parser preference of the fields picked
 * in a field viewer. Each edit is written straight onto the owning HTTP transactions as the user
 * makes it. Picking fields in the left viewer reaches processFieldSelection, which fills the
 * Datasource, Encoding and Parsing tabs from a FieldSelectionContext built over those fields.
 * Before a transaction's first datasource or parser change, its request datasource or parser
 * preferences are saved in backup maps so that cancel can put them back. Each touched field gets a
 * FieldChange entry, which callers read through getFieldChanges once the dialog closes.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.dialogs.InternalSoftwareErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.editors.testcase.PrettyTestcaseSelectionBorder;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceConflictResolutionPrompt;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditListener;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.SelectableDatasourceEditor;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictRegionException;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.management.RecordedValueToUserConfiguredConverter;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.ParserConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Edits one or more fields.
 */
public class FieldEditorDialog extends WpiTitleAreaDialog
  implements DatasourceEditListener, FieldViewerListener
{
  /**
   * Stores the selection to show, the test case context and the read-only flag. No widgets exist
   * until createDialogAreaControl runs, so setServiceLocator and addCustomDatasourceEditors must
   * be called before then to take effect.
   */
  public FieldEditorDialog(Shell parentShell, IStructuredSelection selection, ISingleTestcaseElementSelection tcselection, boolean readonly)
  {
    super(parentShell);
    _initial_selection = selection;
    _testcase_selection = tcselection;
    _readonly = readonly;
  }

  @Override
  protected Control createDialogAreaControl(Composite parent)
  {
    // The border wraps everything in a fixed test case selection, and its control rather than body
    // is returned as the dialog area.
    PrettyTestcaseSelectionBorder border = new PrettyTestcaseSelectionBorder(parent, SelectionAttachment.fixedSelection(_testcase_selection), false);
    Composite body = new Composite(border.getComposite(), SWT.NULL);
    body.setLayout(new BorderLayout());
    // Left side is the field viewer
    LiveSashForm sash = new LiveSashForm(body, SWT.NULL);
    sash.setLayoutData(BorderLayout.CENTER);
    Composite left_side = new Composite(sash, SWT.NULL);
    left_side.setLayout(new GridLayout(1, false));
    left_side.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
    FieldViewerContext context = new FieldViewerContext(true, true, false);
    context.setShowEditMenu(false);
    _viewer = new FieldViewer(left_side, context, _service_locator, "FieldEditor");
    _viewer.addFieldViewerListener(this);
    // Double-click editing is turned off in the viewer, so fields here are changed only through
    // the tabs on the right.
    _viewer.setEditFieldOnDoubleclick(false);
    _viewer.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
    _viewer.setReadOnly(_readonly);
    // To the right, the tabs
    TabFolder right_side = new TabFolder(sash, SWT.NULL);
    right_side.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
    createDatasourceTab(right_side);
    createEncodingTab(right_side);
    createParsingTab(right_side);
    // With any initial selection the sash gives the viewer one third of the width and the tabs two
    // thirds. With an empty selection the weights 0 and 1 collapse the viewer and give the tabs
    // the whole width.
    if(_initial_selection.size() > 0 || (_initial_selection.getFirstElement() instanceof NameValueFieldFacade))
      sash.setWeights(new int[] { 1, 2 });
    else
      sash.setWeights(new int[] { 0, 1 });
    // The viewer callbacks run processFieldSelection, which dereferences _editor and the encoding
    // and parsing widgets, so all three tabs must already exist here.
    _viewer.show(_initial_selection, _initial_selection); // Have to do this after the tabs, since that's what
                                                          // listens for selection events.
    _warning_label = new Label(body, SWT.NULL);
    _warning_label.setLayoutData(BorderLayout.SOUTH);
    _warning_label.setForeground(_warning_label.getDisplay().getSystemColor(SWT.COLOR_RED));
    // In read-only mode the label shows the read-only message from the start; otherwise it starts
    // empty.
    updateWarningLabel();
    return border.getControl();
  }

  @Override
  protected void setInitialButtonState()
  {
    super.setInitialButtonState();
    // OK starts disabled. Only a successful datasource change, encoding change or parser
    // assignment enables it.
    setOkEnabled(false);
  }

  @Override
  protected Point getInitialSize()
  {
    return new Point(800, 600);
  }

  /**
   * The text depends only on _readonly, so recalling this after a datasource change leaves the
   * label unchanged.
   */
  private void updateWarningLabel()
  {
    if(_readonly)
      _warning_label.setText(TextFactory.getText("FieldEditorDialog.readonly.messasge"));
    else
      _warning_label.setText("");
  }

  /**
   * Builds the editor list. Custom editors are inserted at index 0 and then the recorded-value
   * editor at index 0. With two custom entries C1, C2 and standard entries S1, S2, a writable
   * dialog therefore ends up with Recorded, C1, C2, S1, S2.
   */
  private void createDatasourceTab(TabFolder parent)
  {
    Composite body = new Composite(parent, SWT.NULL);
    body.setLayout(new GridLayout(2, false));
    Label label = new Label(body, SWT.NULL);
    label.setText(TextFactory.getText("Recorded_Value"));
    label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
    _recorded_value = new Text(body, SWT.BORDER | SWT.READ_ONLY);
    _recorded_value.setTextLimit(1000);
    _recorded_value.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
    _recorded_value.setEditable(false);
    DataSourceEditorEntry[] standardeditors = DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS, DataSourceEditorEntry.Attribute.HTTP_REQUEST_FIELD, DataSourceEditorEntry.Attribute.HTTP).createEntries();
    if(_custom_editors != null)
      standardeditors = ArrayUtils.insert(standardeditors, _custom_editors, 0);
    if(!_readonly)
      standardeditors = ArrayUtils.insert(standardeditors, RecordedDatasourceEditor.createRecordedEntry(), 0);
    _editor = new SelectableDatasourceEditor(new DatasourceEditorInitializationContext(_testcase_selection.getRepository(), _testcase_selection.getRootOrReplayTestcase(),
        DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS, DataSourceEditorEntry.Attribute.HTTP, DataSourceEditorEntry.Attribute.HTTP_REQUEST_FIELD), _readonly), body, standardeditors, true);
    _editor.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
    // A read-only dialog never registers as listener, so datasourceChanged is not reached from the
    // editor; it also checks _readonly itself.
    if(!_readonly)
      _editor.addDatasourceEditListener(this);
    TabItem datasource_tab = new TabItem(parent, SWT.NULL);
    datasource_tab.setText(TextFactory.getText("Datasource"));
    datasource_tab.setControl(body);
  }

  /**
   * The Encoding tab shows the required encoder name and two radio buttons that turn required
   * encoding on or off for every active field.
   */
  private void createEncodingTab(TabFolder parent)
  {
    Composite body = new Composite(parent, SWT.NULL);
    body.setLayout(new GridLayout(4, false));
    Label label = new Label(body, SWT.NULL);
    label.setText(TextFactory.getText("Required_Field_Encoding"));
    label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));

    _required_encoder = new Text(body, SWT.BORDER);
    _required_encoder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 3, 1));
    _required_encoder.setEditable(false);

    _required_encoding_enabled = new Button(body, SWT.RADIO);
    _required_encoding_enabled.setText(TextFactory.getText("Enabled"));
    // Both radios start selected. processFieldSelection later sets each one from the state of the
    // selected fields.
    _required_encoding_enabled.setSelection(true);
    _required_encoding_enabled.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 4, 1));
    _required_encoding_enabled.addSelectionListener(new SelectionListener()
    {
      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }

      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // SWT sends a selection event to the radio being deselected as well, so only the button
        // that is now selected acts.
        if(_required_encoding_enabled.getSelection())
          changeRequiredEncoding(true);
      }
    });

    _required_encoding_disabled = new Button(body, SWT.RADIO);
    _required_encoding_disabled.setText(TextFactory.getText("Disabled"));
    _required_encoding_disabled.setSelection(true);
    _required_encoding_disabled.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 4, 1));
    _required_encoding_disabled.addSelectionListener(new SelectionListener()
    {
      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }

      @Override
      public void widgetSelected(SelectionEvent e)
      {
        if(_required_encoding_disabled.getSelection())
        {
          // Disabling asks for confirmation first. If the answer is anything but OK, the current
          // fields are processed again, which reads their real encoding state back into the radios
          // and undoes the click.
          int result = new EncodingOverrideWarningDialog(getShell()).open();
          if(result != Window.OK)
          {
            processFieldSelection(new StructuredSelection(_actively_selected_fields.toArray()));
          }
          else
            changeRequiredEncoding(false);
        }
      }
    });
    TabItem encoding_tab = new TabItem(parent, SWT.NULL);
    encoding_tab.setText(TextFactory.getText("Encoding"));
    encoding_tab.setControl(body);
  }

  /**
   * The Parsing tab is a scrolled form. A parser combo sits above the configuration, result and
   * status sections, and the form's size is recomputed whenever the viewport resizes or a section
   * expands or collapses.
   */
  private void createParsingTab(TabFolder parent)
  {
    ScrolledComposite scrolled_body = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
    scrolled_body.setAlwaysShowScrollBars(true);
    Composite body = new Composite(scrolled_body, SWT.NULL);
    body.setLayout(new GridLayout(4, false));
    scrolled_body.setContent(body);
    Label label = new Label(body, SWT.NULL);
    label.setText(TextFactory.getText("FieldEditorDialog.Parse_Field_As"));
    label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
    _user_selected_parser = new Combo(body, SWT.BORDER | SWT.READ_ONLY);
    _user_selected_parser.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 3, 1));
    Set<Parser> parsers = ParserRegistry.userSelectableParsers();
    _user_selected_parser.add(TextFactory.getText("Default"));
    // Combo item i and _user_selected_parser_list entry i always describe the same choice. Index 0
    // is the Default entry, which wraps a null parser.
    _user_selected_parser_list.add(new ParserOption(null));
    for(Parser p: parsers)
    {
      ParserOption option = new ParserOption(p);
      _user_selected_parser.add(option.getName());
      _user_selected_parser_list.add(option);
    }
    _user_selected_parser.select(0);
    createParserConfigurationSection(body);
    createParserResultSection(body);
    createParserStatusSection(body);
    TabItem parsing_tab = new TabItem(parent, SWT.NULL);
    parsing_tab.setText(TextFactory.getText("Parsing"));
    parsing_tab.setControl(scrolled_body);
    // Kept so adjustParsingForm can resize the form after its layout changes.
    _parsing_form = body;
    _user_selected_parser.addSelectionListener(new SelectionListener()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Maps the combo index to its ParserOption. Index 0 yields null, which assigns the default
        // parser. A configurable option builds a new parser from its stored configuration on every
        // call.
        assignParser(_user_selected_parser_list.get(_user_selected_parser.getSelectionIndex()).getParser());
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }
    });
    scrolled_body.addControlListener(new ControlListener()
    {
      public void controlMoved(ControlEvent e)
      {
      }

      public void controlResized(ControlEvent e)
      {
        adjustParsingForm();
      }
    });
  }

  /**
   * A second viewer, with the recorded column shown, displays the parse tree of the first active
   * field. generateParsingSummary refreshes it after every selection or parser change.
   */
  private void createParserResultSection(Composite body)
  {
    Section section = new Section(body, Section.TWISTIE | Section.EXPANDED | Section.DESCRIPTION);
    section.setText(TextFactory.getText("Result"));
    section.setDescription(TextFactory.getText("FieldEditorDialog.result_explanation"));
    relayoutSection(section);
    GridData gd = new GridData(GridData.FILL, GridData.BEGINNING, true, false, 4, 1);
    section.setLayoutData(gd);
    Composite parent = new Composite(section, SWT.NULL);
    parent.setLayout(new GridLayout(1, false));
    FieldViewerContext context = new FieldViewerContext(false, true, false);
    context.setShowEditMenu(false);
    context.setColumnVisible("recorded", true);
    context.setExpandAll(false);
    _result_viewer = new FieldViewer(parent, context, _service_locator, "FieldEditor");
    _result_viewer.setEditFieldOnDoubleclick(false);
    _result_viewer.getControl().setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 1, 1));
    _result_viewer.setReadOnly(_readonly);
    section.setClient(parent);
  }

  /**
   * Edits in the configuration pane arrive as a newly built parser, which assignParser applies to
   * all active fields just like a combo choice.
   */
  private void createParserConfigurationSection(Composite body)
  {
    Section section = new Section(body, Section.TWISTIE | Section.EXPANDED | Section.DESCRIPTION);
    section.setText(TextFactory.getText("Configuration"));
    section.setDescription(TextFactory.getText("FieldEditorDialog.configuration_explanation"));
    section.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 4, 1));
    relayoutSection(section);
    Composite parent = new Composite(section, SWT.NULL);
    parent.setLayout(new GridLayout(1, false));
    _parser_config_edit_pane = new ParserConfigurationEditPane(parent, SWT.NULL);
    _parser_config_edit_pane.setLayoutData(new GridData(SWT.FILL, GridData.FILL, true, true, 1, 1));
    _parser_config_edit_pane.setListener(new ParserConfigurationEditPane.ParserConfigurationEditListener()
    {
      @Override
      public void parserConfigurationEdited(Parser new_parser)
      {
        assignParser(new_parser);
      }
    });
    section.setClient(parent);
  }

  /**
   * Holds the read-only, multi-line summary that generateParsingSummary writes.
   */
  private void createParserStatusSection(Composite body)
  {
    Section section = new Section(body, Section.TWISTIE | Section.EXPANDED | Section.DESCRIPTION);
    section.setText(TextFactory.getText("Status"));
    section.setDescription(TextFactory.getText("FieldEditorDialog.status_explanation"));
    section.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 4, 1));
    relayoutSection(section);
    Composite parent = new Composite(section, SWT.NULL);
    parent.setLayout(new GridLayout(1, false));
    _parser_status = new Text(parent, SWT.BORDER | SWT.MULTI);
    _parser_status.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
    _parser_status.setEditable(false);
    section.setClient(parent);
  }

  /**
   * Expanding or collapsing a section changes the form's preferred height, so the listener resizes
   * the form to keep the scroll bars right.
   */
  private void relayoutSection(Section section)
  {
    section.addExpansionListener(new IExpansionListener()
    {

      public void expansionStateChanging(ExpansionEvent e)
      {
      }

      public void expansionStateChanged(ExpansionEvent e)
      {
        adjustParsingForm();
      }
    });
  }

  /**
   * Lays out the form at the viewport width and sizes it to the larger of the viewport and its
   * preferred size in each direction. For example, a 500x300 client area with a preferred size of
   * 480x700 gives 500x700, so only the vertical scroll bar has range.
   */
  private void adjustParsingForm()
  {
    _parsing_form.layout();
    Rectangle container_size = _parsing_form.getParent().getClientArea();
    Point preferred_size = _parsing_form.computeSize(container_size.width, SWT.DEFAULT);
    Point size = new Point(Math.max(container_size.width, preferred_size.x), Math.max(container_size.height, preferred_size.y));
    _parsing_form.setSize(size);
  }

  /**
   * Keeps only FieldElement entries, in selection order, and drops anything else. An empty
   * selection gives an empty list.
   */
  private static Collection<FieldFacade> getFields(IStructuredSelection selection)
  {
    Collection<FieldFacade> fields = new ArrayList<FieldFacade>(selection.size());
    for(Iterator<?> it = selection.iterator(); it.hasNext();)
    {
      Object o = it.next();
      if(o instanceof FieldElement)
        fields.add(((FieldElement)o).getField());
    }
    return fields;
  }

  /**
   * Replaces the active fields and refreshes every tab from a context over them. A null recorded
   * value or encoder name from the context is shown as the multiple-values text, with the box
   * greyed out.
   */
  private void processFieldSelection(IStructuredSelection selection)
  {
    _actively_selected_fields = getFields(selection);
    FieldSelectionContext context = new FieldSelectionContext(_actively_selected_fields);
    _editor.setSource(context);
    // Recorded Value
    String recorded_value = context.getRecordedValue();
    _recorded_value.setEnabled(recorded_value != null);
    if(recorded_value == null)
      recorded_value = TextFactory.getText("(multiple_values)");
    _recorded_value.setText(recorded_value);
    // Selected Encoder
    String encoder_name = context.getRequiredEncoderName();
    _required_encoder.setEnabled(encoder_name != null);
    if(encoder_name == null)
    {
      encoder_name = TextFactory.getText("(multiple_values)");
    }
    _required_encoder.setText(encoder_name);
    // Enabled/Disabled Required Encoding
    FieldSelectionContextRequiredEncodingDisabled required_encoding_disabled = context.getRequiredEncodingDisabled();
    // NOT_APPLICABLE greys out both radios. Because it equals neither ENABLED nor DISABLED, it
    // also clears both selections.
    _required_encoding_enabled.setEnabled(required_encoding_disabled != FieldSelectionContextRequiredEncodingDisabled.NOT_APPLICABLE);
    _required_encoding_enabled.setSelection(required_encoding_disabled == FieldSelectionContextRequiredEncodingDisabled.ENABLED);
    _required_encoding_disabled.setEnabled(required_encoding_disabled != FieldSelectionContextRequiredEncodingDisabled.NOT_APPLICABLE);
    _required_encoding_disabled.setSelection(required_encoding_disabled == FieldSelectionContextRequiredEncodingDisabled.DISABLED);
    updateSelectedParserCombo();
  }

  /**
   * Clears the combo first, so it shows no choice when the fields have zero or several distinct
   * parsers. With exactly one parser, a null parser selects Default; otherwise the configuration
   * pane gets the parser and the matching option is selected. The loop has no break, so the last
   * matching index wins.
   */
  private void updateSelectedParserCombo()
  {
    FieldSelectionContext context = new FieldSelectionContext(_actively_selected_fields);
    Collection<Parser> selected_parsers = context.getSelectedParsers();
    _user_selected_parser.deselectAll();
    if(selected_parsers.size() == 1)
    {
      Parser o = selected_parsers.iterator().next();
      _parser_config_edit_pane.setParser(o);
      if(o == null)
        _user_selected_parser.select(0);
      else
        for(int i = 1; i < _user_selected_parser_list.size(); ++i)
        {
          ParserOption p = _user_selected_parser_list.get(i);
          // matches may replace a configurable option's stored configuration with this field's, so
          // a later pick of the same option rebuilds the field's current settings.
          if(p.matches(o))
            _user_selected_parser.select(i);
        }
    }
    // The combo stays usable as long as the context reports any parser, even when several distinct
    // parsers leave it with no visible choice.
    _user_selected_parser.setEnabled(selected_parsers.size() > 0);
    generateParsingSummary();
  }

  /**
   * The dialog takes no action for this viewer callback.
   */
  @Override
  public void onShowInEditor(StructuredSelection selection, Repository repository, HTTPTestCase testcase)
  {
  }

  @Override
  public void displayComplete()
  {
  }

  @Override
  public void onSelection(StructuredSelection selection, Repository repository, HTTPTestCase testcase)
  {
    processFieldSelection(selection);
  }

  @Override
  public void onOpen(StructuredSelection selection, Repository repository, HTTPTestCase testcase)
  {
    processFieldSelection(selection);
  }

  /**
   * A null source counts as valid only when the recorded-value editor is active; in that case each
   * field returns to its own recorded source. OK is enabled or disabled to match validity. Every
   * attempt starts with REPLACE_EXACT_MATCH. A conflict lets the user pick another handler, and
   * all active fields are then tried again.
   */
  @Override
  public void datasourceChanged(DataSource new_source)
  {
    if(_readonly)
      return;
    DatasourceEditor active_editor = _editor.getActiveEditor();
    boolean validselection = new_source != null || active_editor instanceof RecordedDatasourceEditor;
    setOkEnabled(validselection);
    if(!validselection)
      return;
    try
    {
      Map<HttpTransaction, RequestDataSource> rollback_backup = new HashMap<HttpTransaction, RequestDataSource>();
      DataSourceReplacementConflictHandler conflict_handler = DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH;
      boolean success = false;
      do
        try
        {
          for(FieldFacade ff: _actively_selected_fields)
          {
            HttpTransaction txn = FieldFacades.getRequest(ff).getTransaction();
            if(!rollback_backup.containsKey(txn))
              rollback_backup.put(txn, txn.getRequestDataSource());
            // Each field gets its own serialized copy of the new source. Cloning null gives null,
            // and the cast below is then valid because validselection required the recorded editor
            // in that case.
            DataSource replacementsource = (DataSource)SerializationUtils.clone((Serializable)new_source);
            if(replacementsource == null)
            {
              replacementsource = ff.getRecordedSource();
              // The recorded editor can force the recorded source's recorded-value references to
              // be converted into user-configured ones before the source is set.
              if(((RecordedDatasourceEditor)active_editor).isForceUserConfiguredSet())
                replacementsource = replacementsource.replaceReferences(
                  new DataSourceReplacementContext(new RecordedValueToUserConfiguredConverter(), conflict_handler, null));
            }
            ff.setSource(replacementsource, false, conflict_handler);
          }
          success = true;
        }
        catch(DataSourceReplacementException conflictex)
        {
          // All handlers are offered. A null answer returns at once, and the finally block still
          // rolls back the transactions this attempt touched.
          conflict_handler = DataSourceConflictResolutionPrompt.promptForHandler(getShell(), conflictex, EnumSet.allOf(DataSourceReplacementConflictHandler.class), null);
          if(conflict_handler == null)
            return;
        }
        finally
        {
          // A failed attempt restores and clears rollback_backup, so the next attempt saves the
          // restored sources again.
          if(!success)
            restoreDatasources(rollback_backup);
        }
      while(!success);
      // Only transactions not already saved by an earlier edit are added. If A was saved during a
      // previous edit and B is new, only B is added, so cancel restores A to its source from
      // before the dialog changed it.
      rollback_backup.keySet().removeAll(_txn_source_backup.keySet());
      _txn_source_backup.putAll(rollback_backup);
      for(FieldFacade field: _actively_selected_fields)
      {
        // A datasource change records a plain FieldChange, and only when the field has no entry
        // yet, so an existing structural flag is kept.
        FieldChange change = _field_changes.get(field);
        if(change == null)
          _field_changes.put(field, new FieldChange(field));
      }
      updateWarningLabel();
    }
    catch(Exception ex)
    {
      // Any other exception leaves the retry loop after the finally block has rolled back this
      // attempt. It is then logged and reported in an error dialog.
      Debug.log.out("FieldEditorDialog.datasourceChanged()", ex);
      InternalSoftwareErrorDialog dialog = new InternalSoftwareErrorDialog(getShell(), TextFactory.getText("FieldEditorDialog.error"), _testcase_selection.getRootOrReplayTestcase());
      dialog.open();
    }
  }

  /**
   * Sets p, or the default when p is null, as the preferred parser of every active field in its
   * transaction's preferences. A copy of each transaction's preferences is taken on first touch,
   * because setPreferredParser changes them in place. Each field's FieldChange is marked
   * structural.
   */
  private void assignParser(Parser p)
  {
    for(FieldFacade field: _actively_selected_fields)
    {
      HttpTransaction txn = FieldFacades.getRequest(field).getTransaction();
      ParserPreferences prefs = txn.getParserPreferences();
      if(!_txn_parsers_backup.containsKey(txn))
        _txn_parsers_backup.put(txn, new ParserPreferences(prefs));
      prefs.setPreferredParser(field, p);
      FieldChange change = _field_changes.get(field);
      if(change == null)
        _field_changes.put(field, new FieldChange(field, true));
      else
        change.setStructural(true);
    }
    generateParsingSummary();
    setOkEnabled(true);
    // A parser change can reshape the field tree. The viewer is shown again with only the active
    // fields that can still be reached selected.
    scanAndCorrectUnreachableNodes();
  }

  /**
   * Works on a copy, so _actively_selected_fields is left as is even when some of its fields are
   * no longer reachable.
   */
  private void scanAndCorrectUnreachableNodes()
  {
    ArrayList<FieldFacade> ffs = new ArrayList<FieldFacade>(_actively_selected_fields);
    for(Iterator<FieldFacade> i = ffs.iterator(); i.hasNext();)
    {
      FieldFacade ff = i.next();
      if(!FieldFacades.isReachable(ff))
        i.remove();
    }
    _viewer.show(_initial_selection, new StructuredSelection(ffs));
  }

  /**
   * Fields that ignore parser preferences are counted but left out of the parse counts. A
   * respecting field counts as failed when getChildren returns null or throws, as empty when it
   * has no children, and as successful otherwise. When no field respects the preference, the whole
   * text is replaced by one message.
   */
  private void generateParsingSummary()
  {
    _parser_status.setText("");
    _parser_status.append(TextFactory.getText("FieldEditorDialog.fields_selected", _actively_selected_fields.size()) + "\n");
    Set<FieldFacade> respectful_fields = new LinkedHashSet<FieldFacade>();
    for(FieldFacade ff: _actively_selected_fields)
      if(ff.respectsParserPreferences())
        respectful_fields.add(ff);
    _parser_status.append(TextFactory.getText("FieldEditorDialog.fields_respect_parser_selection", respectful_fields.size()) + "\n");
    Set<FieldFacade> failed_parses = new LinkedHashSet<FieldFacade>();
    Set<FieldFacade> zero_child_parses = new LinkedHashSet<FieldFacade>();
    Set<FieldFacade> good_parses = new LinkedHashSet<FieldFacade>();
    for(FieldFacade ff: respectful_fields)
    {
      // Starting at null means a RuntimeException from getChildren puts the field in the failed
      // bucket.
      Collection<? extends FieldFacade> children = null;
      try
      {
        children = ff.getChildren();
      }
      catch(RuntimeException e)
      {
        Debug.log.out("FieldEditorDialog.generateParsingSummary - ", e);
      }
      if(children == null)
        failed_parses.add(ff);
      else if(children.size() == 0)
        zero_child_parses.add(ff);
      else
        good_parses.add(ff);
    }
    _parser_status.append("\n");
    _parser_status.append(TextFactory.getText("FieldEditorDialog.fields_parsed_successfully", good_parses.size())+"\n");
    _parser_status.append(TextFactory.getText("FieldEditorDialog.fields_parsed_with_an_empty_result", zero_child_parses.size())+"\n");
    _parser_status.append(TextFactory.getText("FieldEditorDialog.fields_failed_to_parse", failed_parses.size())+"\n");
    if(respectful_fields.size() == 0)
      _parser_status.setText(TextFactory.getText("FieldEditorDialog.no_fields_respect_parser_selection"));
    if(_actively_selected_fields.size() > 0)
    {
      // Only the first active field, in iteration order, is shown in the result viewer. With an
      // empty selection the viewer keeps its previous content.
      _result_viewer.show(new StructuredSelection(Collections.singletonList(_actively_selected_fields.iterator().next())), null);
      _result_viewer.expandAll();
    }
    // The status text's length changes the form's preferred height, so the form is resized
    // afterwards.
    adjustParsingForm();
  }

  /**
   * Sets each active field's current source again with the disabled flag set to !enabled. The
   * retry, rollback and backup merging work as in datasourceChanged, but only
   * DataSourceReplacementConflictRegionException leads to a handler prompt. Any other exception
   * leaves after rollback.
   */
  public void changeRequiredEncoding(boolean enabled)
  {
    Map<HttpTransaction, RequestDataSource> rollback_backup = new HashMap<HttpTransaction, RequestDataSource>();
    DataSourceReplacementConflictHandler conflict_handler = DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH;
    boolean success = false;
    do
      try
      {
        for(FieldFacade field: _actively_selected_fields)
        {
          HttpTransaction txn = FieldFacades.getRequest(field).getTransaction();
          if(!rollback_backup.containsKey(txn))
            rollback_backup.put(txn, txn.getRequestDataSource());
          field.setSource(field.getCurrentSource(true), !enabled, conflict_handler);
        }
        success = true;
      }
      catch(DataSourceReplacementConflictRegionException e)
      {
        conflict_handler = DataSourceConflictResolutionPrompt.promptForHandler(getShell(), e, EnumSet.allOf(DataSourceReplacementConflictHandler.class), null);
        if(conflict_handler == null)
          return;
      }
      finally
      {
        // OK is enabled only after every active field took the change; a failed or cancelled
        // attempt restores this attempt's transactions instead.
        if(success)
          setOkEnabled(true);
        else
          restoreDatasources(rollback_backup);
      }
    while(!success);
    // As in datasourceChanged, an earlier backup of a transaction is never overwritten, so cancel
    // goes back to the state from before the dialog.
    rollback_backup.keySet().removeAll(_txn_source_backup.keySet());
    _txn_source_backup.putAll(rollback_backup);
    for(FieldFacade field: _actively_selected_fields)
    {
      FieldChange change = _field_changes.get(field);
      if(change == null)
        _field_changes.put(field, new FieldChange(field));
    }
  }

  /**
   * Writes each saved source back and clears the map. Inside a retry loop, this lets the next
   * attempt start with an empty backup.
   */
  private static void restoreDatasources(Map<HttpTransaction, RequestDataSource> dsbackup)
  {
    for(Map.Entry<HttpTransaction, RequestDataSource> me: dsbackup.entrySet())
      me.getKey().setRequestDataSource(me.getValue());
    dsbackup.clear();
  }

  /**
   * Installs a fresh copy of each saved preference set, so the backup object itself is never
   * handed to a transaction.
   */
  private static void restoreParserPreferences(Map<HttpTransaction, ParserPreferences> parser_backup)
  {
    for(Map.Entry<HttpTransaction, ParserPreferences> me: parser_backup.entrySet())
      me.getKey().setParserPreferences(new ParserPreferences(me.getValue()));
    parser_backup.clear();
  }

  /**
   * Cancel undoes every datasource and parser change made while the dialog was open, using the
   * earliest backup of each transaction.
   */
  @Override
  protected void handleDialogCancelled()
  {
    restoreDatasources(_txn_source_backup);
    restoreParserPreferences(_txn_parsers_backup);
  }

  /**
   * The configure-field usage count goes up only when at least one saved transaction now has a
   * request datasource unequal to its backup; parser-only changes are not counted. A refresh is
   * scheduled before the dialog closes.
   */
  @Override
  protected void okPressed()
  {
    boolean field_edited = false;
    for(Map.Entry<HttpTransaction, RequestDataSource> me: _txn_source_backup.entrySet())
    {
      if(!me.getKey().getRequestDataSource().equals(me.getValue()))
      {
        field_edited = true;
        break;
      }
    }
    if(field_edited)
      UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CONFIGURE_FIELD);
    RefreshManager.getInstance().refreshSoon();
    super.okPressed();
  }

  /**
   * Returns the dialog's own map, keyed by field, holding an entry for each field edited while the
   * dialog was open.
   */
  public HashMap<FieldFacade, FieldChange> getFieldChanges()
  {
    return _field_changes;
  }

  /**
   * Read when the viewers are built in createDialogAreaControl, so it must be called before the
   * dialog area is created.
   */
  public void setServiceLocator(IServiceLocator servicelocator)
  {
    _service_locator = servicelocator;
  }

  /**
   * Set custom datasource editors. These will be added to the editor BEFORE the standard editors.
   * 
   * @param entries the custom entries.
   */
  public void addCustomDatasourceEditors(DataSourceEditorEntry... entries)
  {
    // Each call replaces the earlier array instead of adding to it. In a writable dialog the
    // recorded-value editor still comes before these entries.
    _custom_editors = entries;
  }

  /**
   * Empty until the first selection arrives, so handlers that loop over it do nothing before then.
   */
  private Collection<FieldFacade> _actively_selected_fields = Collections.emptySet();
  /**
   * Per transaction, the request datasource from before the dialog's first change to it. Cancel
   * restores these values, and OK compares against them.
   */
  private final HashMap<HttpTransaction, RequestDataSource> _txn_source_backup = new HashMap<HttpTransaction, RequestDataSource>();
  /**
   * Per transaction, a copy of the parser preferences from before the dialog's first parser
   * change.
   */
  private final HashMap<HttpTransaction, ParserPreferences> _txn_parsers_backup = new HashMap<HttpTransaction, ParserPreferences>();
  private final HashMap<FieldFacade, FieldChange> _field_changes = new HashMap<FieldFacade, FieldChange>();
  private SelectableDatasourceEditor _editor;
  private Text _recorded_value;
  private Text _required_encoder;
  private Button _required_encoding_enabled;
  private Button _required_encoding_disabled;
  private Combo _user_selected_parser;
  /**
   * Kept parallel to the combo items; see createParsingTab.
   */
  private ArrayList<ParserOption> _user_selected_parser_list = new ArrayList<ParserOption>();
  private Text _parser_status;
  private FieldViewer _viewer;
  private FieldViewer _result_viewer;
  private ParserConfigurationEditPane _parser_config_edit_pane;
  private Composite _parsing_form;
  private Label _warning_label;
  private IStructuredSelection _initial_selection;
  private ISingleTestcaseElementSelection _testcase_selection;
  /**
   * Defaults to the workbench unless setServiceLocator supplies another locator.
   */
  private IServiceLocator _service_locator = PlatformUI.getWorkbench();
  private DataSourceEditorEntry[] _custom_editors;
  private boolean _readonly;

  /**
   * One combo choice. A null parser means default, a parser without a configuration is kept as a
   * fixed instance, and a configurable parser is kept only as its configuration, from which
   * getParser builds a new parser.
   */
  private static final class ParserOption
  {
    public ParserOption(Parser p)
    {
      if(p == null)
      {
        _flexible_parser = null;
        _fixed_parser = null;
      }
      else if(p.getConfiguration() == null)
      {
        _flexible_parser = null;
        _fixed_parser = p;
      }
      else
      {
        _fixed_parser = null;
        _flexible_parser = p.getConfiguration();
      }
    }

    public String getName()
    {
      if(_fixed_parser != null)
        return _fixed_parser.getName();
      if(_flexible_parser != null)
        return _flexible_parser.getName();
      // Only the Default option has both parsers null, and its combo text comes from the Default
      // entry, so this name is not shown in the combo.
      return "null";
    }

    public Parser getParser()
    {
      if(_fixed_parser != null)
        return _fixed_parser;
      if(_flexible_parser != null)
        return _flexible_parser.construct();
      return null;
    }

    /**
     * Matches by identity or equality for a fixed parser. A configurable option matches any parser
     * whose configuration has the same class, and then takes over that configuration.
     */
    public boolean matches(Parser p)
    {
      if(p == _fixed_parser)
        return true;
      if(_fixed_parser != null && _fixed_parser.equals(p))
        return true;
      if(_flexible_parser != null && p.getConfiguration() != null && _flexible_parser.getClass().equals(p.getConfiguration().getClass()))
      {
        _flexible_parser = p.getConfiguration();
        return true;
      }
      return false;
    }

    private final Parser _fixed_parser;
    /**
     * Not final, because matches replaces it with the configuration of the parser it matched.
     */
    private ParserConfiguration _flexible_parser;
  }

}
