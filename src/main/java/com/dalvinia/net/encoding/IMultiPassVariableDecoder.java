package com.dalvinia.net.encoding;

/**
 * A decoder that can run as the last pass after a content decoder (HTML entities, JavaScript).
 */
public interface IMultiPassVariableDecoder extends IVariableDecoder
{
}
