package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

/** Filter out transactions that have any kind of network failure. **/
class NetworkFailureFilter implements TransactionFilter {
	@Override
	public boolean select(HttpTransaction txn) {
		// A status code of 0 is what rejects the transaction; every other code passes.
		return txn.getResponse().getStatusLine().getStatusCode() != 0;
	}
}
