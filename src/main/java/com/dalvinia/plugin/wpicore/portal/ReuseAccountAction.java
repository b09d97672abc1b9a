/*
 * A dialog action that lets the user sign in with an existing portal account. createControl builds
 * email and password fields, filled in from an optional identity, plus a help text that links to
 * the portal website. isValid holds until both fields have text, and okPressed checks the
 * credentials by logging in through the dialog's portal operation. It stores them in
 * SystemProperties only when the portal accepts them. createControl must run before isValid or
 * okPressed, because it creates the two text fields they read.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.swt.FormHyperlinkFollower;
import com.dalvinia.swt.ResourceDisposer;
import com.dalvinia.swt.SwtUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormText;

class ReuseAccountAction
    extends AccountActionDialog.Action
{
    private Text _address;
    private Text _password;
    
    /**
     * Identity used to fill in the fields. It may be null, as with the no-argument constructor, in
     * which case the fields start empty.
     */
    private final FixedIdentity _initial_identity;
    
    public ReuseAccountAction() {
        this(null);
    }
    
    public ReuseAccountAction(FixedIdentity id) {
        super(TextFactory.getText("AccountActionDialog.reuse.title"));
        
        _initial_identity = id;
    }
    
    @Override
    protected Control createControl(Composite parent) {
        // Wraps the parent in a two-column grid composite, and that composite is what this method
        // returns.
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout(2, false));
        
        _address = createTextBlock(parent, "Email_Address", SWT.SINGLE|SWT.BORDER);
        _password = createTextBlock(parent, "Password:", SWT.PASSWORD|SWT.SINGLE|SWT.BORDER);
        
        // Each value is copied only when it is non-null, so an identity that has a username but no
        // password leaves the password field empty.
        if (_initial_identity != null) {
            initField(_address, _initial_identity.getUsername());
            initField(_password, _initial_identity.getPassword());
        }
        
        FormText helpmsg = new FormText(parent, SWT.NONE);
        // The portal host is passed as a message argument inside a URL. The two flags turn off tag
        // parsing and turn on URL expansion, so the link becomes a hyperlink that the follower
        // opens.
        helpmsg.setText(TextFactory.getText("AccountActionDialog.reuse.helpmessage", new Object[] { "http://" + SystemProperties.getInstance().getPortalWebsiteHost() + "/" }), false, true);
        helpmsg.addHyperlinkListener(FormHyperlinkFollower.INSTANCE);
        helpmsg.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        
        // Derives a font one size step below the help text's font. Tying it to the widget releases
        // it when the widget is disposed.
        Font smaller = SwtUtils.getLargerFont(helpmsg.getFont(), -1, parent.getDisplay());
        
        helpmsg.setFont(smaller);
        ResourceDisposer.disposeWithWidget(smaller, helpmsg);
        
        return parent;
    }
    
    private static void initField(Text widget, String value) {
        if (value != null) widget.setText(value);
    }
    
    @Override
    protected boolean okPressed(AccountActionDialog dialog) {
        final FixedIdentity id = new FixedIdentity(_address.getText(), _password.getText(), null, null);
        
        // The login call runs inside the dialog's portal operation, which hands in the database
        // client.
        Boolean result = dialog.runPortalOperation(new PortalOperation<Boolean>() {
            @Override
            public Boolean runPortalOperation(PortalServiceDatabase client) throws Exception {
                return client.login(id.getUsername(), id.getPassword());
            }
        });
        
        // A null result fails the action without setting the rejection message here.
        if (result == null) { return false; }
        
        final boolean accept = result.booleanValue();
        
        if (accept) {
            SystemProperties.getInstance().setPortalCredentials(id);
        }
        else {
            dialog.setErrorMessage(TextFactory.getText("AccountActionDialog.reuse.rejected"));
        }
        
        return accept;
    }
    
    @Override
    protected boolean isValid() {
        return (_address.getCharCount() > 0 && _password.getCharCount() > 0);
    }
}
