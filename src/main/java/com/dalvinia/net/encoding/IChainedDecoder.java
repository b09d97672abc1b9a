/*
 * Exposes the next decoder so callers can walk a chain.
 */
package com.dalvinia.net.encoding;

/**
 * A decoder that hands its result to another decoder.
 */
public interface IChainedDecoder extends IVariableDecoder
{
	IVariableDecoder getSubDecoder();
}
