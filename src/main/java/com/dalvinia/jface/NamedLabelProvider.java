/*
 * Labels elements by reflection: a public no-argument getName returning String supplies the text.
 * A missing method, or a failure while looking it up or calling it, falls back to the
 * LabelProvider default text.
 */
package com.dalvinia.jface;

import java.lang.reflect.Method;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels elements by their public getName() when they have one, otherwise by toString.
 */
public class NamedLabelProvider extends LabelProvider
{
    @Override
    public String getText(Object element)
    {
        if (element != null)
        {
            try
            {
                Method m = element.getClass().getMethod("getName");
                // A getName that returns null gives a null label, not the toString fallback.
                if (m.getReturnType() == String.class)
                    return (String) m.invoke(element);
            }
            catch (ReflectiveOperationException e)
            {
                // no usable name: fall back to toString
            }
        }
        return super.getText(element);
    }
}
