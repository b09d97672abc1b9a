/*
 * Values for a new dataset field, given as byte arrays one per row.
 */
package com.dalvinia.plugin.wpicore.wizards.dataset;

/**
 * The values of a new dataset field, one per row; size() tells how many the iterator gives.
 */
public interface DatasetFieldCreator extends Iterable<byte[]> {
	int size();
}
