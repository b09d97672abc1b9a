/*
 * Identifies a person author by name alone, so two instances with the same name are equal.
 */
package com.dalvinia.trainer.playback.datasource2;

/**
 * A person who configured a source in the user interface.
 */
public class HumanDataSourceAuthor implements DataSourceAuthor
{
    public HumanDataSourceAuthor(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and hash code both use only the name, so they stay consistent in hash sets and
        // maps; the initializer's empty default keeps the name non-null.
        return o instanceof HumanDataSourceAuthor && ((HumanDataSourceAuthor)o)._name.equals(_name);
    }

    @Override
    public int hashCode()
    {
        return _name.hashCode();
    }

    private final String _name;
    private static final long serialVersionUID = 1L;
}
