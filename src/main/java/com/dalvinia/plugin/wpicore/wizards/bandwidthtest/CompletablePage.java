/*
 * Contract for wizard pages that commit their choices when left and withdraw them when revisited.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

/**
 * A wizard page that hands its choices to the wizard when the user moves on, and takes them back
 * when the user returns to it.
 */
interface CompletablePage {
	void complete();

	void revert();
}
