package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.events.SectionLayoutCollapser;
import com.dalvinia.swt.helpers.SetEditorTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Section;

public abstract class HelperControls
{
  /**
   * Creates a section holding a single-column table for editing a list of items, with a button
   * bar beside it.
   *
   * @param list The list being edited
   * @param column The column data for the table's single column
   * @param parent The parent control for the generated Section
   * @param button_factory A factory used to build the button bar, or null, in which case the default
   *   ButtonBarFactory configuration is used
   * @param text_key The base of the text key to use when looking up section texts, where we use
   *   text_key + "_title" for title, "_description" for description and "_type" for the button bar type
   * @param section_style The style of the section; the description is only set if it includes
   *   Section.DESCRIPTION
   *
   * @return The fully constructed section, already added to its parent
   */
  public static Section createSectionFor(
      SetEditorTable list, ColumnData column, Composite parent, ButtonBarFactory button_factory,
      String text_key, int section_style)
  {
    Section sec = new Section(parent, section_style);
    sec.setText(TextFactory.getText(text_key + "_title"));
    // Texts are looked up as text_key plus "_title", "_description" and "_type".
    if ((section_style & Section.DESCRIPTION) == Section.DESCRIPTION)
    {
      sec.setDescription(TextFactory.getText(text_key + "_description"));
    }
    // Only a GridLayout parent gets layout data here, because GridData suits no other layout.
    if (parent.getLayout() instanceof GridLayout)
    {
      // In a grid layout, let the section fill the available space and relayout the parent
      // when it is expanded or collapsed
      sec.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      sec.addExpansionListener(SectionLayoutCollapser.INSTANCE);
    }
    // From here parent is the section's client composite, which must be a child of the section.
    parent = new Composite(sec, SWT.NONE);
    parent.setLayout(new BorderLayout());
    list._table_manager.createTable(parent, new ColumnData[] {column}, SWT.BORDER | SWT.MULTI,
        false).setLayoutData(BorderLayout.CENTER);
    // The table is filled only after it has been created.
    list.updateElements();
    if (button_factory == null)
    {
      button_factory = new ButtonBarFactory();
    }
    // The type is always set from text_key, even on a factory passed in by the caller.
    button_factory.setType(TextFactory.getText(text_key + "_type"));
    button_factory.setEditableList(list);
    button_factory.createButtonBar(parent).setLayoutData(BorderLayout.EAST);
    sec.setClient(parent);
    return sec;
  }
}
