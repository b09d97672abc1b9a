/*
 * Represents one multipart part that carries a file name. It is a form field with two byte-range
 * children: the file name and the content.
 */
package com.dalvinia.trainer.playback.fields;

/**
 * A file sent in a multipart form: the part's file name and its content.
 */
public class FileUploadFieldFacade extends BaseBinaryFieldFacade
{
    FileUploadFieldFacade(HttpMessageFieldFacade root, FieldFacade parent, String name, String identity, int offset, int length,
        int[] filename, int[] content)
    {
        super(root, parent, name, identity, offset, length, false, FieldType.FileUpload, FieldType.FormField);
        // filename and content are {offset, length} pairs into the recorded bytes. The children's
        // identities append /filename and /value without a counter, since each upload has exactly
        // one of each.
        _filename = new BaseBinaryFieldFacade(root, this, "filename", identity + "/filename", filename[0], filename[1], false, FieldType.Name);
        _value = new BaseBinaryFieldFacade(root, this, NameValueFieldFacade.NAME_OF_VALUE, identity + "/value", content[0], content[1], false,
            FieldType.Value);
    }

    public FieldFacade getFilename()
    {
        return _filename;
    }

    public BaseBinaryFieldFacade getValue()
    {
        return _value;
    }

    @Override
    public java.util.List<? extends FieldFacade> getChildren()
    {
        return java.util.Arrays.asList(_filename, _value);
    }

    private final BaseBinaryFieldFacade _filename;
    private final BaseBinaryFieldFacade _value;
}
