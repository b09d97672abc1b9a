package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.http.extractor.HttpMessageFilter;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

/**
 * What an extractor configuration panel reports to, and reads the displayed response from.
 */
public interface ExtractorConfigurationListener {

	/**
	 * The message part the extractor reads was changed to the given filter.
	 */
	public void updateHttpMessageFilter(HttpMessageFilter filter);

	/**
	 * @param message status text, may be null
	 * @param config_ok whether the configuration is complete
	 * @param result the value extracted from the recorded response, may be null
	 * @param annotation_positions where the extracted parts lie in the displayed response
	 */
	public void updateState(String message, boolean config_ok, CharSequence result, Position[] annotation_positions);

	/**
	 * The document showing the recorded response.
	 */
	public IDocument getResponseDisplayDocument();
}
