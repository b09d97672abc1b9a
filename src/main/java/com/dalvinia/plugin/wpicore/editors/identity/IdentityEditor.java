/*
 * Builds a group holding a label and an editable drop-down for each IdentityField, each list
 * offering every column of every dataset in the repository. Text that exactly matches a listed
 * entry becomes a DatasetParameterSource for that column, and any other nonempty text becomes a
 * FixedValueSource. _params holds the columns in the same order as every list's entries, so a list
 * index is also an index into _params. setIdentity and getIdentity convert between these widgets
 * and an Identity.
 */
package com.dalvinia.plugin.wpicore.editors.identity;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Edits a testcase's identity: each field is either typed text or, picked from its list, a
 * column of one of the repository's datasets (a different value for each virtual user).
 */
public class IdentityEditor
{
    public IdentityEditor(Composite parent, Repository repository, HTTPTestCase testcase)
    {
        _group = new Group(parent, SWT.NONE);
        _group.setText(TextFactory.getText("IdentityEditor.title"));
        _group.setLayout(new GridLayout(2, false));
        // Columns are gathered once, at construction, so datasets added to the repository later
        // are not offered.
        for (DataSet dataset : repository.getDatasetList())
            for (String column : dataset.getFieldNames())
                _params.add(new ParamID(dataset.getName(), column));
        for (IdentityField field : IdentityField.values())
        {
            // The label's text key is built from the field's enum name.
            new Label(_group, SWT.NONE).setText(TextFactory.getText("IdentityEditor." + field.name()));
            Combo combo = new Combo(_group, SWT.DROP_DOWN | SWT.BORDER);
            combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // Entries are added in _params order, which getIdentity relies on to map a list index
            // back to a column.
            for (ParamID param : _params)
                combo.add(label(param));
            _fields.put(field, combo);
        }
    }

    private static String label(ParamID param)
    {
        return TextFactory.getText("IdentityEditor.dataset_field", new Object[]{param.getDataset(), param.getField()});
    }

    public Control getControl()
    {
        return _group;
    }

    public void setIdentity(Identity identity)
    {
        Map<IdentityField, DataSource> sources = IdentityField.mapFields(identity);
        for (Map.Entry<IdentityField, Combo> entry : _fields.entrySet())
        {
            // A field with no source shows empty. A dataset source shows its list entry, so
            // getIdentity maps it back to the same column. Any other source shows its toString.
            Object source = sources.get(entry.getKey());
            if (source instanceof DatasetParameterSource)
                entry.getValue().setText(label(((DatasetParameterSource) source).getParamID()));
            else
                entry.getValue().setText(source == null ? "" : source.toString());
        }
    }

    /** @return the identity as edited, or null when every field is empty. */
    public Identity getIdentity()
    {
        EnumMap<IdentityField, DataSource> sources =
            new EnumMap<IdentityField, DataSource>(IdentityField.class);
        for (Map.Entry<IdentityField, Combo> entry : _fields.entrySet())
        {
            Combo combo = entry.getValue();
            String text = combo.getText();
            // Empty fields are left out of the map, so they get no source at all.
            if (text.length() == 0)
                continue;
            // Matching is by exact text. If two columns produce the same label, indexOf returns
            // the first, so the first of them is chosen.
            int index = combo.indexOf(text);
            if (index >= 0)
                sources.put(entry.getKey(), new DatasetParameterSource(DataSourceInitializer.createUserInitiatedContext(), _params.get(index)));
            else
                sources.put(entry.getKey(), new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), text));
        }
        return sources.isEmpty() ? null : new SimpleIdentity(sources);
    }

    /** Told of every edit of a field. */
    public void addEditListener(Listener listener)
    {
        // Modify fires on typing, on picking from the list, and on setText in code.
        for (Combo combo : _fields.values())
            combo.addListener(SWT.Modify, listener);
    }

    private final Group _group;
    /** The dataset columns offered, in the order of every field's list. */
    private final List<ParamID> _params = new ArrayList<ParamID>();
    private final EnumMap<IdentityField, Combo> _fields = new EnumMap<IdentityField, Combo>(IdentityField.class);
}
