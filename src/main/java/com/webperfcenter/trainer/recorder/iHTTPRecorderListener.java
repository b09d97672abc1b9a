/*
 * Callbacks for a recorder's life: start and stop, plus one call per finished HTTP transaction and
 * one per finished web page.
 */
package com.webperfcenter.trainer.recorder;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;

/**
 * Hears the {@link Recorder} start, record transactions and pages, and stop.
 */
public interface iHTTPRecorderListener
{
	void finishedCommand(HttpTransaction txn);

	void finishedWebPage(WebPage page);

	void started();

	void stopped();
}
