/*
 * The single test every bandwidth rule implements, used both by the analysis and by the viewer
 * filters.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

/** Decides whether a recorded transaction qualifies for the bandwidth estimate. **/
interface TransactionFilter {
	boolean select(HttpTransaction txn);
}
