package com.dalvinia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.webperfcenter.util.iNamed;

/**
 * Helpers to name new items apart from existing ones.
 */
public class NameUtils
{
    /** The names of the items: an {@link iNamed} by its name, anything else by toString(). */
    public static List<String> getNames(Collection<?> items)
    {
        List<String> names = new ArrayList<String>(items.size());
        for (Object item : items)
            names.add(item instanceof iNamed ? ((iNamed) item).getName() : String.valueOf(item));
        return names;
    }

    public static String getNewItemName(String base, Collection<String> existing)
    {
        return NameManager.synthesizeName(base, existing);
    }

    public static String getItemName(String base, Collection<String> existing)
    {
        return NameManager.synthesizeName(base, existing);
    }
}
