/*
 * Exposes CCombo's private drop-down list and dropDown method through reflection, resolved once in
 * a static block. The constructor and every dropDown call copy the current list field into the
 * public list. If the lookup failed, list stays null and dropDown only logs.
 */
package com.dalvinia.swt;

import com.webperfcenter.util.Debug;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * A CCombo for table cell editing that exposes its drop-down list and can open the drop-down
 * programmatically.
 */
public class WPCCombo extends CCombo
{
    public WPCCombo(Composite parent, int style)
    {
        super(parent, style);
        list = (List) read(LIST_FIELD);
    }

    /** Opens or closes the drop-down list. */
    public void dropDown(boolean drop)
    {
        try
        {
            DROP_DOWN.invoke(this, Boolean.valueOf(drop));
            // The field is re-read after each call so list follows the widget the combo holds now.
            list = (List) read(LIST_FIELD);
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            Debug.log.out("WPCCombo.dropDown() - ", e);
        }
    }

    /**
     * SWT rejects subclasses of its widgets unless checkSubclass is overridden; the empty body
     * allows this class.
     */
    @Override
    protected void checkSubclass()
    {
        // subclassing is intended here
    }

    private Object read(Field f)
    {
        try
        {
            // A null field, left when the static lookup failed, yields null instead of throwing.
            return f == null ? null : f.get(this);
        }
        catch (IllegalAccessException e)
        {
            return null;
        }
    }

    private static Field LIST_FIELD;
    private static Method DROP_DOWN;
    static
    {
        try
        {
            LIST_FIELD = CCombo.class.getDeclaredField("list");
            LIST_FIELD.setAccessible(true);
            DROP_DOWN = CCombo.class.getDeclaredMethod("dropDown", boolean.class);
            DROP_DOWN.setAccessible(true);
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            Debug.log.out("WPCCombo - CCombo internals unavailable", e);
        }
    }

    /** The drop-down list; null once the combo cannot reach it. */
    public List list;
}
