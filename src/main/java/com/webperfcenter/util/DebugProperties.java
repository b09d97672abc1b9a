/*
 * Keeps the set of active debug flags and can push a flag's state into a static boolean field that
 * it names by reflection. getDebugState reads the set; activateSettings and deactivateSettings
 * update the set and try the matching field. The set is concurrent, so flags can be read and
 * changed from any thread.
 */
package com.webperfcenter.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named debug flags (such as "ColumnManager.progress"). Classes read a flag's state into a static
 * field when they load. A flag may also name such a static boolean field directly
 * ("com.dalvinia.swt.ColumnManager._debug_progress"), which changes it in the loaded class.
 */
public class DebugProperties
{
    /**
     * @return whether the named debug flag is active.
     */
    public static boolean getDebugState(String name)
    {
        // A lookup in the shared set only; a static field set through setField is not consulted
        // here.
        return _active.contains(name);
    }

    /**
     * Activates the flags.
     * @return the number of flags whose state changed.
     */
    public static int activateSettings(Collection<String> flags, ClassLoader loader)
    {
        return setSettings(flags, loader, true);
    }

    /**
     * Deactivates the flags.
     * @return the number of flags whose state changed.
     */
    public static int deactivateSettings(Collection<String> flags, ClassLoader loader)
    {
        return setSettings(flags, loader, false);
    }

    private static int setSettings(Collection<String> flags, ClassLoader loader, boolean state)
    {
        int changed = 0;
        for (String flag : flags)
        {
            // add and remove report whether the set really changed, so a flag that is already in
            // the wanted state, or is listed twice, counts only once.
            boolean flag_changed = state ? _active.add(flag) : _active.remove(flag);
            // The field is tried even when the set did not change, so a field out of step with the
            // set is still corrected and counted.
            if (setField(flag, loader, state))
                flag_changed = true;
            if (flag_changed)
                changed++;
        }
        return changed;
    }

    /**
     * Sets the static boolean field a flag of the form "package.Class.field" names.
     * @return true when the field existed and its value changed.
     */
    private static boolean setField(String flag, ClassLoader loader, boolean state)
    {
        int dot = flag.lastIndexOf('.');
        // A name with no dot, or one that starts with a dot, can't name a class and a field. A
        // name such as "ColumnManager.progress" passes this check but fails in Class.forName,
        // which also gives false.
        if (dot <= 0 || loader == null)
            return false;
        try
        {
            // With initialize set to true, the class's static initializer runs before the field is
            // written, so a value the class reads at load time is overwritten here rather than the
            // other way round.
            Class<?> type = Class.forName(flag.substring(0, dot), true, loader);
            Field field = type.getDeclaredField(flag.substring(dot + 1));
            // Only non-final static boolean fields are written; any other field counts as no
            // match.
            if (field.getType() != boolean.class || !Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
                return false;
            field.setAccessible(true);
            if (field.getBoolean(null) == state)
                return false;
            field.setBoolean(null, state);
            return true;
        }
        catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | LinkageError | RuntimeException e)
        {
            return false;
        }
    }

    private static final Set<String> _active = ConcurrentHashMap.newKeySet();
}
