/*
 * Holds a text key and optional parameters; the text is looked up and filled in only when toString
 * is called.
 */
package com.webperfcenter.util;

/**
 * A text looked up by key, whose parameters are filled in later.
 */
public class TranslatableText
{
    TranslatableText(String key)
    {
        // Null parameters make TextFactory return the text unfilled.
        this(key, null);
    }

    private TranslatableText(String key, Object[] params)
    {
        _key = key;
        _params = params;
    }

    /**
     * @return this text with the parameters to fill it with.
     */
    public TranslatableText params(Object... params)
    {
        // Returns a new instance, so the receiver keeps its parameters and can be shared.
        return new TranslatableText(_key, params);
    }

    @Override
    public String toString()
    {
        // Looks the key up again on every call, so a missing key gives the missing-text marker.
        return TextFactory.getText(_key, _params);
    }

    private final String _key;
    private final Object[] _params;
}
