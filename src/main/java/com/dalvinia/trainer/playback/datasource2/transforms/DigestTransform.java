/*
 * Hashes a value with the MessageDigest named by the algorithm. availableDigests lists one
 * transform per digest algorithm that the installed providers offer. Equality and hash use the
 * algorithm name only, so two instances with the same name are interchangeable.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * The message digest (MD5, SHA-256...) of a value.
 */
public class DigestTransform implements Transform
{
    public DigestTransform(String algorithm)
    {
        _algorithm = algorithm;
    }

    /** One transform per digest algorithm of the installed security providers. */
    public static List<DigestTransform> availableDigests()
    {
        List<DigestTransform> digests = new ArrayList<DigestTransform>();
        // The TreeSet sorts the names and drops duplicates.
        for (String algorithm : new TreeSet<String>(Security.getAlgorithms("MessageDigest")))
            digests.add(new DigestTransform(algorithm));
        return digests;
    }

    public String getName()
    {
        return _algorithm;
    }

    public ByteBuffer transform(ByteBuffer value) throws TransformationException
    {
        try
        {
            // A new MessageDigest per call, so no digest state is shared between calls or threads;
            // an unknown name is only detected here, not in the constructor.
            MessageDigest digest = MessageDigest.getInstance(_algorithm);
            // Digests a duplicate, so the caller's buffer position stays as it was.
            digest.update(value.duplicate());
            // The output length is fixed by the algorithm, e.g. 16 bytes for MD5 and 32 for
            // SHA-256.
            return ByteBuffer.wrap(digest.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new TransformationException(e.getMessage());
        }
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof DigestTransform && ((DigestTransform)o)._algorithm.equals(_algorithm);
    }

    @Override
    public int hashCode()
    {
        return _algorithm.hashCode();
    }

    @Override
    public String toString()
    {
        return _algorithm;
    }

    private final String _algorithm;
    private static final long serialVersionUID = 1L;
}
