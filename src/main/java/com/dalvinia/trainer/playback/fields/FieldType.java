/*
 * Enumerates the roles a field can have; a field may carry several at once.
 */
package com.dalvinia.trainer.playback.fields;

/**
 * What a field is in its message.
 */
public enum FieldType
{
    HostPort, UrlPathSegment, QueryParameter, Header, FormField, MessageBody, JSON, XML, UserDefined, FileUpload,
    NameValuePair, Name, Value, Attributes
}
