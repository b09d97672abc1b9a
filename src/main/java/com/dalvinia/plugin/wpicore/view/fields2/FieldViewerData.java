/*
 * Holds the type-filter settings carried by a field customization: the allowed FieldTypes, whether
 * filtering by type is on, whether unparsed bodies show, and the tree structure. getXml and
 * setFromXml round-trip the types, the filter flag and the structure as three XML tags. The
 * unparsed-bodies flag is not written, so a read-back object keeps that field's initial value.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.util.StringUtils;

import org.eclipse.nebula.widgets.xviewer.util.internal.XmlUtil;

/**
 * Extra data to be used for filtering.
 */
public class FieldViewerData
{
    // If true, then only fields of type in _types will be displayed
    public boolean isFilterByType()
    {
        return _filter_by_type;
    }

    public void setFilterByType(boolean filter_by_type)
    {
        _filter_by_type = filter_by_type;
    }

    // Only fields of these types will be displayed
    public FieldType[] getTypes()
    {
        return _types;
    }

    public void setTypes(FieldType[] types)
    {
        _types = types;
    }

    public void setShowUnparsedBodies(boolean show)
    {
        _show_unparsed_bodies = show;
    }

    public boolean isShowUnparsedBodies()
    {
        return _show_unparsed_bodies;
    }

    public FieldStructure getStructure()
    {
        return _structure;
    }

    public void setStructure(FieldStructure structure)
    {
        _structure = structure;
    }

    /**
     * Returns "" when no types are set, which also drops the filter flag and structure; reading
     * that back gives true and FLAT. With types {Header}, filtering on and FLAT, the output is a
     * FieldTypes tag holding the encoded names, then FilterByType true, then Structure FLAT.
     */
    public String getXml()
    {
        if (_types == null || _types.length == 0)
        {
            return "";
        }
        String[] names = new String[_types.length];
        for (int i = 0; i < _types.length; i++)
        {
            names[i] = _types[i].name();
        }
        StringBuffer sb = new StringBuffer("<");
        sb.append(FIELD_TYPES);
        sb.append(">");
        sb.append(StringUtils.encodeArray(names));
        sb.append("</");
        sb.append(FIELD_TYPES);
        sb.append(">");
        sb.append("<");
        sb.append(FILTER_BY_TYPE);
        sb.append(">");
        sb.append(Boolean.toString(_filter_by_type));
        sb.append("</");
        sb.append(FILTER_BY_TYPE);
        sb.append(">");
        sb.append("<");
        sb.append(STRUCTURE);
        sb.append(">");
        sb.append(_structure.name());
        sb.append("</");
        sb.append(STRUCTURE);
        sb.append(">");
        return sb.toString();
    }

    /**
     * Types are first decoded as ordinals into FieldType.values(). If that throws, including for
     * an out-of-range ordinal, they are decoded as enum names. The ordinal path depends on the
     * enum's declaration order. A missing or empty types tag leaves _types as it was.
     */
    public void setFromXml(String xml)
    {
        String types_string = XmlUtil.getTagData(xml, FIELD_TYPES);
        if (types_string != null && types_string.length() > 0)
        {
            try
            {                
                int[] ordinals = StringUtils.decodeIntegerArray(types_string);
                _types = new FieldType[ordinals.length];
                for (int i = 0; i < ordinals.length; i++)
                {
                    _types[i] = FieldType.values()[ordinals[i]];
                }
            }
            catch (Exception e)
            {
                String[] names = StringUtils.decodeArray(types_string);
                _types = new FieldType[names.length];
                for (int i = 0; i < names.length; i++)
                {
                    // An unknown name throws IllegalArgumentException from valueOf; nothing
                    // catches it here.
                    _types[i] = FieldType.valueOf(names[i]);
                }
            }
        }
        // Reset before parsing, so a missing tag means filtering is on rather than keeping the
        // previous value.
        _filter_by_type = true;
        String filter_by_type_string = XmlUtil.getTagData(xml, FILTER_BY_TYPE);
        if (filter_by_type_string != null && filter_by_type_string.length() > 0)
        {    
            _filter_by_type = Boolean.parseBoolean(filter_by_type_string);
        }
        _structure = FieldStructure.FLAT;
        String structure_string = XmlUtil.getTagData(xml, STRUCTURE);
        if (structure_string != null && structure_string.length() > 0)
        {
            // valueOf throws on a name that is not one of the three constants.
            _structure = FieldStructure.valueOf(structure_string);
        }
    }
    
    enum FieldStructure
    {
        // No children are shown
        FLAT,

        // All tree items have children.
        HIERARCHICAL,

        // Only the first level of children are shown.
        SHORT_HIERARCHY
    }

    /**
     * Null means no types were set, which makes getXml produce an empty string.
     */
    private FieldType[] _types = null;
    private boolean _filter_by_type = true;
    private boolean _show_unparsed_bodies = true;
    private FieldStructure _structure = FieldStructure.FLAT;
    private static final String FILTER_BY_TYPE = "FilterByType";
    private static final String FIELD_TYPES = "FieldTypes";
    private static final String STRUCTURE = "Structure";
}
