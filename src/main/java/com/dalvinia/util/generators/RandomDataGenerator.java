/*
 * Makes random strings: each value gets a length drawn from the inclusive range, then that many
 * characters are drawn one by one from the character set.
 */
package com.dalvinia.util.generators;

import java.util.Random;

/**
 * Random strings of characters from a given set, with a length picked evenly between a minimum
 * and a maximum.
 */
public class RandomDataGenerator extends DataGenerator
{
    private static final long serialVersionUID = 1L;

    public static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String DIGITS = "0123456789";
    public static final String ALPHANUMERIC = LETTERS + DIGITS;

    public RandomDataGenerator(String characters, int min_length, int max_length)
    {
        // These checks keep both nextInt bounds in generateValue positive.
        if (characters.isEmpty() || min_length < 0 || max_length < min_length)
            throw new IllegalArgumentException("characters must not be empty and 0 <= min_length <= max_length");
        _characters = characters;
        _min_length = min_length;
        _max_length = max_length;
    }

    public String getCharacters()
    {
        return _characters;
    }

    public int getMinLength()
    {
        return _min_length;
    }

    public int getMaxLength()
    {
        return _max_length;
    }

    @Override
    protected String generateValue(int index, Random random)
    {
        // nextInt excludes its bound, hence the +1: for lengths 3 to 5, nextInt(3) gives 0 to 2,
        // so the length is 3 to 5. Equal bounds give a fixed length.
        int length = _min_length + random.nextInt(_max_length - _min_length + 1);
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(_characters.charAt(random.nextInt(_characters.length())));
        return sb.toString();
    }

    private final String _characters;
    private final int _min_length;
    private final int _max_length;
}
