package com.dalvinia.net.http.extractor;

import java.util.List;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;

/**
 * Takes values out of a response into a virtual user's variables.
 */
public interface HttpExtractor extends Actor
{
	/** The variables the extractor sets. */
	List<String> getUserVariableNames();

	/**
	 * Sets the variables from the response.
	 *
	 * @throws ExtractorSourceNotFoundException when the response lacks the part the extractor reads
	 * @throws com.webperfcenter.param.OutOfDataError when the value is not in that part
	 */
	void extract(HttpResponse response, UserState state) throws ExtractorSourceNotFoundException;
}
