/*
 * Exposes the fields of a message body's field map as child nodes for the Eclipse compare
 * framework, one FieldElement per field index. The child list is built lazily under the outer
 * element's lock and then cached; two map elements are equal when their child lists are equal.
 * Each inner FieldElement looks up its field in the outer map by index and takes its charset and
 * message from the outer element. It serves the raw bytes of its value region through getContents,
 * and display text through getDocumentContent, where URL decoding depends on the shared compare
 * input's encoding toggle.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.webperfcenter.util.ByteArrayUtils;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.URLDecoder;
import com.dalvinia.blockdata.ByteArrayBufferBlock;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.net.http.parsing.FileUploadField;
import com.dalvinia.net.http.parsing.FormField;
import com.dalvinia.net.http.parsing.PartField;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ISharedDocumentAdapter;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * An element representing a map of fields.  
 */
@Deprecated
public class FieldMapElement extends MessageContentElement implements IStructureComparator
{
    public FieldMapElement( HttpUrl url, BaseMessage message, BodyFieldMap map, TransactionCompareInput input )
    {
        super( url, message );
        // Rejects null with a NullPointerException that names the argument, because every child
        // element dereferences both the map and the input.
        if (map == null)
        {
            throw new NullPointerException("map");
        }
        _map = map;
        if (input == null)
        {
            throw new NullPointerException("input");
        }
        _input = input;
    }
    
    /**
     * Gets a cached copy of the list of elements in this map.
     * @return List of child fields in this map
     */
    public synchronized List< FieldElement > getFieldElementList()
    {
        // Synchronized so that concurrent callers build the list only once; the field count is
        // read only then, so later changes to the map are not reflected.
        if( _children == null )
        {
            int size = _map.getNumberFields();
            _children = new ArrayList< FieldElement >( size );
            for( int i = 0; i < size; i++ )
            {
                _children.add( new FieldElement(i) );
            }
        }
        return _children;
    }
    
    public Object[] getChildren()
    {
        // Copies the cached list into a new array on every call.
        return getFieldElementList().toArray();
    }
    
    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof FieldMapElement) )
            return false;
        // List equality compares element by element, so two maps match when they have the same
        // number of fields and each position has the same index and name.
        return getFieldElementList().equals( ((FieldMapElement)obj).getFieldElementList() );
    }

    @Override
    public int hashCode()
    {
        return getFieldElementList().hashCode() ^ FieldMapElement.class.hashCode();
    }

    /**
     * Stays null until the first call to getFieldElementList.
     */
    private List< FieldElement > _children = null;
    final BodyFieldMap _map;
    final TransactionCompareInput _input;
    
    public class FieldElement implements ITypedElement, IEncodedStreamContentAccessor, IStructureComparator, IAdaptable 
    {
        private final int _field_index;
        private final Field _field;
        
        FieldElement( int field )
        {
            _field_index = field;
            // The field is looked up once, by zero-based index.
            _field = _map.getFieldByIndex( _field_index );
        }
        
        public String getName()
        {
            String name = _map.getFieldName( _field_index );
            // Unnamed fields get a label from a text resource with a one-based number, so index 0
            // is shown as 1.
            if( name == null )
                name = TextFactory.getText( "FieldMapElement.anonymous_field_name", new Object[] { Integer.valueOf( _field_index + 1 ) } );
            return name;
        }

        public Image getImage()
        {
            String name;
            // Field kinds other than these three get no icon.
            if( _field instanceof FormField )
                name = "formField.png";
            else if( _field instanceof PartField )
                name = "partField.png";
            else if( _field instanceof FileUploadField )
                name = "fileField.png";
            else
                return null;
            return WPImageCache.getInstance().getImage( name );
        }

        public String getType()
        {
            return TEXT_TYPE;
        }
        
        public String getCharset() throws CoreException
        {
            return FieldMapElement.this.getCharset();
        }
        
        @Override
        public boolean equals( Object obj )
        {
            if( !(obj instanceof FieldElement) )
                return false;
            FieldElement that = (FieldElement) obj;
            // Equality depends only on position and name, not content; getName never returns null,
            // which keeps hashCode safe to call.
            return this._field_index == that._field_index && Utils.equal( this.getName(), that.getName() );
        }

        @Override
        public int hashCode()
        {
            return _field_index ^ getName().hashCode() ^ FieldElement.class.hashCode();
        }

        public Object[] getChildren()
        {
            // Null marks field elements as leaves of the structure tree.
            return null;
        }

        public InputStream getContents() throws CoreException
        {
            Point region = getValueRegion();
            // The region's x is the offset and y is the length, applied to the outer element's
            // full content.
            return ByteArrayBufferBlock.getInputStream( getFullContent(), region.x, region.y );
        }

        private Point getValueRegion()
        {
            int offset;
            int length;
            // A name/value pair exposes only its value span; any other field exposes its whole
            // span.
            if( _field.isFieldNameValuePair() )
            {
                offset = _field.getFieldValueStart();
                length = _field.getFieldValueLength();
            }
            else
            {
                offset = _field.getFieldStart();
                length = _field.getFieldLength();
            }
            return new Point( offset, length );
        }

        public String getDocumentContent()
        {
            Point region = getValueRegion();
            // Decodes the value region as text with no length cap.
            String content = ContentDecoder.decodeTextContent( getMessage(), region.x, region.y, Integer.MAX_VALUE );
            // Decodes only fields that require URL encoding, and only when the user has not chosen
            // to see the encoded form.
            if( requiresURLEncoding() && !_input._show_with_encoding.isChecked() )
            {
                try
                {
                    // If decoding fails, the toggle on the shared input is checked, which changes
                    // the view for every element using that input, and this call returns the
                    // undecoded text.
                    content = URLDecoder.decodeSequence( content ).toString();
                }
                catch( IllegalArgumentException iae )
                {
                    // The contents are not URL-decodable; switch to showing the encoded form.
                    _input._show_with_encoding.setChecked( true );
                }
            }
            return content;
        }
        
        public boolean requiresURLEncoding()
        {
            return _field.requiresUrlEncoding();
        }
        
        private HttpMessage getMessage()
        {
            return FieldMapElement.this.getMessage();
        }

        public boolean hasEqualContent( FieldElement that )
        {
            // Compares each field's whole span within its own message body, including the name
            // part of a name/value pair, which is wider than the value region getContents returns.
            return ByteArrayUtils.equals( 
                    getMessage().getBody().peekBytes(), 
                    this._field.getFieldStart(),
                    this._field.getFieldLength(),
                    that.getMessage().getBody().peekBytes(),
                    that._field.getFieldStart(),
                    that._field.getFieldLength() );
        }
        
        /**
         * Supplies the shared document adapter, or this element if it is of the requested type.
         */
        @SuppressWarnings("unchecked")
        public Object getAdapter( Class adapter )
        {
            // Matched by class identity, so only a request for exactly ISharedDocumentAdapter is
            // routed to the input.
            if( adapter == ISharedDocumentAdapter.class )
                return _input.getSharedDocumentAdapter();
            // Any type this element implements, such as ITypedElement, returns the element itself.
            if( adapter.isInstance( this ) )
                return this;
            
            return null;
        }
    }
    
}
