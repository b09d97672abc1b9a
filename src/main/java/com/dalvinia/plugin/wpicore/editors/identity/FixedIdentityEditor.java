/*
 * Wraps a group of three labelled text fields (user name, masked password and domain) and converts
 * between them and a FixedIdentity. setIdentity fills the fields, showing null values as empty,
 * and getIdentity reads them back. Listeners added here are attached to all three fields at once.
 */
package com.dalvinia.plugin.wpicore.editors.identity;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a fixed user name, password and domain, as typed by the user.
 */
public class FixedIdentityEditor
{
    public FixedIdentityEditor(Composite parent, String label)
    {
        _group = new Group(parent, SWT.NONE);
        _group.setText(label);
        _group.setLayout(new GridLayout(2, false));
        _username = createField("FixedIdentityEditor.username", SWT.BORDER);
        _password = createField("FixedIdentityEditor.password", SWT.BORDER | SWT.PASSWORD);
        _domain = createField("FixedIdentityEditor.domain", SWT.BORDER);
    }

    private Text createField(String key, int style)
    {
        // Each label is created before its text field, so the two-column grid puts the label on
        // the left and the field on the right.
        new Label(_group, SWT.NONE).setText(TextFactory.getText(key));
        Text text = new Text(_group, style);
        // The fields stretch horizontally to fill the group's second column.
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    public Control getControl()
    {
        return _group;
    }

    /** @return the identity typed, or null while no user name is given. */
    public FixedIdentity getIdentity()
    {
        String username = _username.getText();
        // An empty user name means no identity, whatever the password and domain hold.
        if (username.length() == 0)
            return null;
        String domain = _domain.getText();
        // An empty domain is passed as null rather than as an empty string, while the password is
        // passed as typed, even when it is empty.
        return new FixedIdentity(username, _password.getText(), domain.length() == 0 ? null : domain, null);
    }

    public void setIdentity(FixedIdentity identity)
    {
        // A null identity, or any null part of one, empties the matching field.
        _username.setText(identity == null || identity.getUsername() == null ? "" : identity.getUsername());
        _password.setText(identity == null || identity.getPassword() == null ? "" : identity.getPassword());
        _domain.setText(identity == null || identity.getDomain() == null ? "" : identity.getDomain());
    }

    public void clear()
    {
        setIdentity(null);
    }

    public void clearPassword()
    {
        // Only the password is emptied; the user name and domain stay as they are.
        _password.setText("");
    }

    public void setEnabled(boolean enabled)
    {
        // Labels are disabled along with the fields, since all of them are children of the group.
        for (Control child : _group.getChildren())
            child.setEnabled(enabled);
    }

    public void addModifyListener(ModifyListener listener)
    {
        _username.addModifyListener(listener);
        _password.addModifyListener(listener);
        _domain.addModifyListener(listener);
    }

    /** Told when Enter is pressed in a field. */
    public void addSelectionListener(SelectionListener listener)
    {
        _username.addSelectionListener(listener);
        _password.addSelectionListener(listener);
        _domain.addSelectionListener(listener);
    }

    private final Group _group;
    private final Text _username;
    private final Text _password;
    private final Text _domain;
}
