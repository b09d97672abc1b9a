/*
 * Models a field as a byte range of its message's recorded bytes. The field reaches those bytes,
 * and the message's data source, through the root message facade. Reading goes through
 * getRawBytes, URL-decoded by decode when the field is encoded. Writing goes through setSource:
 * constant values are URL-encoded at once, and other sources are wrapped in a
 * TransformedDataSource. getCurrentSource undoes either form when asked for the decoded source.
 * Every source is read and written at the root by offset and length, so a field never holds a
 * source itself.
 */
package com.dalvinia.trainer.playback.fields;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

/**
 * A field that is a region [offset, offset+length) of its message's recorded bytes, possibly
 * URL-encoded there.
 */
public class BaseBinaryFieldFacade extends BaseFieldFacade
{
    /** The URL encoding of query and form field values (space as '+'). */
    public static final Transform URL_ENCODING = new Transform()
    {
        public String getName()
        {
            return "URL encoding";
        }

        public ByteBuffer transform(ByteBuffer value)
        {
            // Works on a duplicate so the caller's buffer position is left unchanged.
            ByteBuffer in = value.duplicate();
            // The capacity is only a starting guess of one and a half times the input; the stream
            // grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(in.remaining() * 3 / 2);
            while (in.hasRemaining())
            {
                int b = in.get() & 0xff;
                // Because && binds tighter than ||, only ASCII letters and digits pass through,
                // while Latin-1 letters from 128 up are escaped. For example "a b&" becomes
                // "a+b%26".
                if (Character.isLetterOrDigit(b) && b < 128 || b == '-' || b == '_' || b == '.' || b == '*')
                    out.write(b);
                else if (b == ' ')
                    out.write('+');
                else
                {
                    out.write('%');
                    // Writes the high nibble and then the low nibble as uppercase hex digits, so
                    // byte 0xE9 gives %E9.
                    out.write(Character.toUpperCase(Character.forDigit(b >> 4, 16)));
                    out.write(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
                }
            }
            return ByteBuffer.wrap(out.toByteArray());
        }

        @Override
        public String toString()
        {
            return getName();
        }

        // On deserialization this resolves to the shared instance, so the identity-based equals
        // check in getCurrentSource still recognizes it.
        private Object readResolve()
        {
            return URL_ENCODING;
        }

        private static final long serialVersionUID = 1L;
    };

    public BaseBinaryFieldFacade(HttpMessageFieldFacade root, FieldFacade parent, String name, String identity, int offset, int length,
        boolean url_encoded, FieldType... types)
    {
        super(parent, name, identity, types);
        // A null root means this object is the message root itself, which must then be an
        // HttpMessageFieldFacade or the cast fails.
        _root = root == null ? (HttpMessageFieldFacade)this : root;
        _offset = offset;
        _length = length;
        _url_encoded = url_encoded;
    }

    @Override
    public BaseBinaryFieldFacade asBinaryField()
    {
        return this;
    }

    public int getOffset()
    {
        return _offset;
    }

    public int getLength()
    {
        return _length;
    }

    public BinaryValueFieldData getField()
    {
        byte[] raw = getRawBytes();
        // An encoded field reports the decoded bytes as its value and keeps the bytes as sent
        // alongside them.
        return _url_encoded ? new EncodedBinaryFieldData(decode(raw), raw, URL_ENCODING) : new BinaryValueFieldData(raw);
    }

    public String getTextCharsetName()
    {
        return _root.getCharsetName();
    }

    public String getDisplayValue()
    {
        // Decodes before converting to text, whereas getStringValue converts the bytes as they
        // stand in the message.
        return new String(_url_encoded ? decode(getRawBytes()) : getRawBytes(), Charset.forName(getTextCharsetName()));
    }

    public String getStringValue()
    {
        return new String(getRawBytes(), Charset.forName(getTextCharsetName()));
    }

    @SuppressWarnings("rawtypes")
    public DataSource getCurrentSource(boolean decoded)
    {
        DataSource<Object> raw = _root.sourceAt(_offset, _length);
        // A null from sourceAt, meaning replacements cross the field's bounds, is passed straight
        // back, as is any source when no decoding is needed.
        if (!decoded || !_url_encoded || raw == null)
            return raw;
        // Unwraps the wrapper that setSource puts around non-constant sources and returns the
        // source that was given.
        if (raw instanceof TransformedDataSource && URL_ENCODING.equals(((TransformedDataSource)raw).getTransformation()))
            return ((TransformedDataSource)raw).getTransformedSource();
        // A constant encoded value is decoded into a new fixed source that keeps the original
        // author; any other source is returned still encoded.
        if (raw instanceof ConstantDataSource)
            return new FixedValueSource(DataSourceInitializer.createNewContext(DataSourceAnalyzer.getAuthor(raw)),
                decode(((ConstantDataSource<?>)raw).getBytes()), getTextCharsetName());
        return raw;
    }

    @SuppressWarnings("rawtypes")
    public DataSource getRecordedSource()
    {
        byte[] raw = getRawBytes();
        // Always authored as Recorded, whatever replacement the root currently holds.
        return new FixedValueSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), _url_encoded ? decode(raw) : raw,
            getTextCharsetName());
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void setSource(DataSource source, boolean disable_required_encoding, DataSourceReplacementConflictHandler handler)
    {
        DataSource<Object> value = source;
        // Encoding is skipped for unencoded fields, when the caller disables it, and for a null
        // source.
        if (_url_encoded && !disable_required_encoding && source != null)
        {
            // Constants are encoded once now, and other sources are encoded at replay through the
            // transform; getCurrentSource reverses both forms.
            if (source instanceof ConstantDataSource)
                value = new FixedValueSource(DataSourceInitializer.createNewContext(DataSourceAnalyzer.getAuthor(source)),
                    urlEncode(((ConstantDataSource<?>)source).getBytes()), getTextCharsetName());
            else
                value = new TransformedDataSource(DataSourceInitializer.createNewContext(DataSourceAnalyzer.getAuthor(source)), source,
                    URL_ENCODING);
        }
        _root.setSourceAt(_offset, _length, value, handler);
    }

    byte[] getRawBytes()
    {
        // Returns a copy, so callers cannot alter the recorded bytes. The range must lie within
        // them or copyOfRange throws.
        return Arrays.copyOfRange(_root.getRecordedBytes(), _offset, _offset + _length);
    }

    HttpMessageFieldFacade getRoot()
    {
        return _root;
    }

    private static byte[] urlEncode(byte[] value)
    {
        try
        {
            ByteBuffer buffer = URL_ENCODING.transform(ByteBuffer.wrap(value));
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        }
        catch (TransformationException e)
        {
            // The call goes through the Transform type, which declares the checked exception,
            // although URL_ENCODING's own implementation throws none.
            throw new IllegalStateException(e);
        }
    }

    /** Undoes URL encoding; a '%' not followed by two hex digits stays as it is. */
    static byte[] decode(byte[] raw)
    {
        // For example "a%2Fb+c" gives "a/b c", and "%41" gives 4<<4|1 = 65, that is 'A'.
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
        for (int i = 0; i < raw.length; i++)
        {
            int hi, lo;
            // A '%' needs two more bytes that are both hex digits; otherwise it is written as is,
            // as in "%zz" or a trailing "%4".
            if (raw[i] == '+')
                out.write(' ');
            else if (raw[i] == '%' && i + 2 < raw.length && (hi = Character.digit(raw[i + 1], 16)) >= 0
                && (lo = Character.digit(raw[i + 2], 16)) >= 0)
            {
                out.write(hi << 4 | lo);
                // Skips the two hex digits, and the loop's increment then moves past them.
                i += 2;
            }
            else
                out.write(raw[i]);
        }
        return out.toByteArray();
    }

    private final HttpMessageFieldFacade _root;
    private final int _offset;
    private final int _length;
    private final boolean _url_encoded;
}
