/*
 * Wraps a playback field as a node that the Eclipse compare framework can diff. Content comes from
 * the field's binary value. It uses the encoded bytes when the compare input's show-with-encoding
 * toggle is checked and the field has them, and the charset also comes from the field. Child nodes
 * are built lazily from the field's subfields and cached, and every child shares the same compare
 * input. Equality and hashing rest on the field's local identity alone, while hasEqualContent
 * compares encoded bytes.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.webperfcenter.io.ByteBufferInputStream;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BaseFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.EncodedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

public class FieldFacadeElement implements ITypedElement, IEncodedStreamContentAccessor, IStructureComparator, IMessageElement
{
    private final BaseBinaryFieldFacade _field;
    private final TransactionCompareInput _tc_input;
    
    private FieldFacadeElement[] _children;

    @SuppressWarnings("unchecked")
    public FieldFacadeElement( FieldFacade field, TransactionCompareInput tc_input )
    {
        // The facade is converted to its binary form once, and every later call reads that result,
        // so a facade that is not a BaseFieldFacade fails here with ClassCastException.
        _field = ((BaseFieldFacade)field).asBinaryField();
        _tc_input = tc_input;
    }
    
    public InputStream getContents() throws CoreException
    {
        // The toggle is read on every call, so flipping it and reading again yields the other form
        // without rebuilding the element.
        return new ByteBufferInputStream(getContentBuffer(_tc_input._show_with_encoding.isChecked()));
    }
    
    public String getCharset() throws CoreException
    {
        return _field.getTextCharsetName();
    }
    
    private ByteBuffer getContentBuffer( boolean encoded )
    {
        BinaryValueFieldData data = _field.getField();
        // When the encoded form is asked for but the data has none, this falls back to the plain
        // value, so a buffer is returned either way.
        if( encoded && data instanceof EncodedBinaryFieldData )
            return ((EncodedBinaryFieldData) data).getEncodedValue();
        return data.getValue();
    }
    
    @SuppressWarnings("unchecked")
    public Object[] getChildren()
    {
        // Built on the first call and then reused, so subfields added to the field later are not
        // picked up.
        if( _children == null )
        {
            Collection<? extends FieldFacade> subfields;
            // Name/value fields supply their natural children; every other field uses its plain
            // child collection.
            if( _field instanceof NameValueFieldFacade )
                subfields = ((NameValueFieldFacade)_field).getNaturalChildren();
            else
                subfields = _field.getChildren();
            
            // A null collection is treated as empty, so a leaf gets a zero-length array rather
            // than null.
            if( subfields == null )
                subfields = Collections.emptySet();
            
            _children = new FieldFacadeElement[ subfields.size() ];
            int i=0;
            for( FieldFacade child : subfields )
                _children[ i++ ] = new FieldFacadeElement( child, _tc_input );
        }
        return _children;
    }

    public List<FieldFacadeElement> getChildList()
    {
        // The cast holds because getChildren only ever returns the cached element array;
        // Arrays.asList wraps that array, so the list is fixed-size and backed by the cache.
        return Arrays.asList( (FieldFacadeElement[]) getChildren() );
    }

    public String getName()
    {
        if( _field instanceof NameValueFieldFacade )
        {
            // For name/value fields, the display value of the name subfield is preferred; the
            // field's display name is used when that subfield is null or the field is of another
            // kind.
            FieldFacade name = ((NameValueFieldFacade)_field).getName();
            if( name != null )
                return name.getDisplayValue();
        }
        return _field.getDisplayName();
    }

    public Image getImage()
    {
        return WPImageCache.getInstance().getImage( "formField.png" );
    }

    public String getType()
    {
        return ITypedElement.TEXT_TYPE;
    }

    public boolean hasEqualContent( IMessageElement me )
    {
        if( !(me instanceof FieldFacadeElement) )
            return false;
        FieldFacadeElement that = (FieldFacadeElement) me;
        // Both sides are always compared in encoded form, whatever the toggle says, so equal
        // decoded values with different encodings count as different; ByteBuffer.equals looks only
        // at the bytes between position and limit.
        return getContentBuffer( true ).equals( that.getContentBuffer(true) );
    }
    
    public boolean hasEncoding()
    {
        BinaryValueFieldData data = _field.getField();
        if( !(data instanceof EncodedBinaryFieldData) )
            return false;
        EncodedBinaryFieldData encoded = (EncodedBinaryFieldData) data;
        // A field counts as encoded only when its data type supports encoding and an encoding is
        // actually set.
        return encoded.getEncoding() != null;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof FieldFacadeElement) )
            return false;
        FieldFacadeElement that = (FieldFacadeElement) obj;
        // Equality ignores content: two elements for the same field identity are equal even if
        // their values differ, and the values are compared separately by hasEqualContent.
        return this.getId().equals( that.getId() );
    }

    @Override
    public int hashCode()
    {
        // Equal ids give equal hashes, which keeps this consistent with equals; the class hash is
        // folded in with XOR.
        return getId().hashCode() ^ getClass().hashCode();
    }

    private String getId()
    {
        return _field.getLocalIdentity();
    }
}
