package com.dalvinia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Java serialization helpers.
 */
public class SerializationUtils
{
    /**
     * A deep copy made by serializing and reading back; throws IllegalArgumentException when
     * something in the object graph cannot be serialized.
     */
    public static Object copy(Serializable o)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(o, bytes);
            ClassLoader loader = o == null ? null : o.getClass().getClassLoader();
            return read(new ByteArrayInputStream(bytes.toByteArray()), loader);
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new IllegalArgumentException("cannot copy " + o, e);
        }
    }

    public static void serializeToFile(Serializable o, File file) throws IOException
    {
        write(o, new FileOutputStream(file));
    }

    /** Reads an object written by {@link #serializeToFile}, resolving classes with loader. */
    public static Object deserialize(File file, ClassLoader loader) throws IOException, ClassNotFoundException
    {
        return read(new FileInputStream(file), loader);
    }

    private static void write(Serializable o, OutputStream out) throws IOException
    {
        try (ObjectOutputStream oos = new ObjectOutputStream(out))
        {
            oos.writeObject(o);
        }
    }

    private static Object read(InputStream in, final ClassLoader loader) throws IOException, ClassNotFoundException
    {
        try (ObjectInputStream ois = new ObjectInputStream(in)
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                if (loader == null)
                    return super.resolveClass(desc);
                try
                {
                    return Class.forName(desc.getName(), false, loader);
                }
                catch (ClassNotFoundException e)
                {
                    return super.resolveClass(desc);
                }
            }
        })
        {
            return ois.readObject();
        }
    }
}
