/*
 * Builds one page of the viewer's customize dialog where the user turns type filtering on, picks
 * which field types pass, and chooses whether unparsed bodies are shown. createSection must run
 * first, because it creates the checkboxes that readFromCustomData fills from a
 * FieldViewerCustomizeData and that saveToCustomData copies back into it. The array of offered
 * types and the array of checkboxes are parallel and share indexes, so a type's checkbox is found
 * by its position. Ticking or unticking the master checkbox calls enableButtons, which enables or
 * greys out all type checkboxes to match it.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * Displays checkboxes for filtering the field tree by type
 */
public class FieldTypeUISection implements CustomizeDialogUISection, SelectionListener
  {
    @Override
    public String getName()
      {
        return TextFactory.getText("Field_Types");
      }

    @Override
    public Control createSection(Composite parent)
      {
        //Create main composite
        Composite body = new Composite(parent, SWT.NONE);
        body.setLayout(new GridLayout(1, false));
        // Fills the parent horizontally and takes spare width, but not spare height.
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        // The master checkbox; this section is its selection listener, so the type checkboxes
        // follow its state as the user toggles it.
        _enabled = new Button(body, SWT.CHECK);
        _enabled.setText(TextFactory.getText("FieldTypeUISection.Filter_fields_by_type")); //$NON-NLS-1$
        _enabled.addSelectionListener(this);

        //Create group
        Group type_group = new Group(body, SWT.SHADOW_ETCHED_IN);
        type_group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Four equal-width columns, so the ten offered types lay out as rows of 4, 4 and 2.
        type_group.setLayout(new GridLayout(4, true));
        type_group.setText(TextFactory.getText("FieldTypeUISection.Field_types")); //$NON-NLS-1$

        //Create buttons
        _buttons = new Button[_types.length];
        // One checkbox per entry of _types at the same index, labelled with the type's toString;
        // getButton and saveToCustomData depend on this index match.
        for (int i = 0; i < _types.length; i++)
          {
            _buttons[i] = new Button(type_group, SWT.CHECK);
            _buttons[i].setText(_types[i].toString());
          }
        
        // Created in the body rather than the group, so enableButtons never greys it out and it
        // works whether or not type filtering is on.
        _show_unparsed = new Button(body, SWT.CHECK);
        _show_unparsed.setText(TextFactory.getText("FieldTypeUISection.show_unparsed")); //$NON-NLS-1$
        
        return (body);
      }

    @Override
    public void columnVisibilityChanged(List<XViewerColumn> visible, List<XViewerColumn> hidden)
      {
      }

    @Override
    public void readFromCustomData(CustomizeData customData)
      {
        //Set the main button
        _enabled.setSelection(((FieldViewerCustomizeData)customData).getFieldData().isFilterByType());        
        
        //Get the field types from the customData
        FieldType[] types = ((FieldViewerCustomizeData)customData).getFieldData().getTypes();
        // Clears every type checkbox first, so types absent from the stored data end up unchecked;
        // a null or empty type array therefore leaves all of them unchecked.
        for (int i = 0; i < _buttons.length; i++)
          {
            _buttons[i].setSelection(false);
          }
        if ((types != null) && (types.length != 0))
          {
            //Iterate through and select checkbox if type appears in table
            for (int i = 0; i < types.length; i++)
              {
                // Ticks the checkbox whose position in _types matches the stored type.
                getButton(types[i]).setSelection(true);
              }
          }
        // Needed after loading because a programmatic setSelection does not fire the selection
        // listener, so the enabled state would otherwise not follow the restored master checkbox.
        enableButtons();
        _show_unparsed.setSelection(((FieldViewerCustomizeData)customData).getFieldData().isShowUnparsedBodies());
      }
    
    /**
     * Return the button for the given field type
     * @param type The type
     * @return The button
     */
    private Button getButton(FieldType type)
      {
        // Linear search with equals over the offered types; returns the checkbox at the matching
        // index, or null when the type is not one of those offered.
        for (int i = 0; i < _types.length; i++)
          {
            if (type.equals(_types[i]))
              {
                return _buttons[i];
              }
          }
        return null;
      }

    @Override
    public void widgetDefaultSelected(SelectionEvent e)
      {
      }

    @Override
    public void widgetSelected(SelectionEvent e)
      {
        //Enable the checkboxes if the filtering is enabled
        enableButtons();
      }
    
    /**
     * Enable or disable the checkboxes depending on the value of the constraint checkbox
     */
    private void enableButtons()
      {
        for (Button button : _buttons)
          {
            // Every type checkbox takes the master checkbox's state: disabled while filtering is
            // off, though its ticked state is kept.
            button.setEnabled(_enabled.getSelection());
          }
      }

    @Override
    public void saveToCustomData(CustomizeData customData)
      {
        //Build filter(s)
        List<FieldType> selected_types = new ArrayList<>();
        // Collects the ticked types in _types order; ticking Header and JSON, for example, stores
        // [Header, JSON]. The ticks are saved even when filtering is off, alongside the flag that
        // says whether they apply.
        for (int i = 0; i < _buttons.length; i++)
          {
            if (_buttons[i].getSelection())
              {
                selected_types.add(_types[i]);
              }
          }
        
        //Set the types in the customData object
        ((FieldViewerCustomizeData)customData).getFieldData().setTypes(selected_types.toArray(new FieldType[selected_types.size()]));
        //Set the filtering flag
        ((FieldViewerCustomizeData)customData).getFieldData().setFilterByType(_enabled.getSelection());
        //Set whether to show unparsed bodies
        ((FieldViewerCustomizeData)customData).getFieldData().setShowUnparsedBodies(_show_unparsed.getSelection());
      }

    private Button _enabled;
    /**
     * Types offered as checkboxes, in display order; parallel to _buttons.
     */
    private FieldType[] _types = 
      {
          FieldType.FormField,
          FieldType.QueryParameter,
          FieldType.UserDefined,
          FieldType.FileUpload,
          FieldType.MessageBody,
          FieldType.UrlPathSegment,
          FieldType.Header,
          FieldType.HostPort,
          FieldType.JSON,
          FieldType.XML,
      };
    /**
     * Created by createSection with the same length and order as _types.
     */
    private Button[] _buttons;
    /** Whether to show unparsed bodies */
    private Button _show_unparsed;
  }
