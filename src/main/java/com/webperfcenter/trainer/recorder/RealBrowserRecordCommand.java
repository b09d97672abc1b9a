/*
 * Holds the name, repository, browser and start URL until execute. execute creates an empty
 * SteppedTestcase with that name, hands it to the shared RealBrowserRecorder, and then starts a
 * WebDriverEventCollector on the browser's path and the URL.
 */
package com.webperfcenter.trainer.recorder;

import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.realbrowsers.recording.WebDriverEventCollector;
import com.dalvinia.repository.Repository;
import com.webperfcenter.browser.Browser;

/**
 * Starts recording a new browser testcase of the repository and opens the browser at the URL,
 * driven so that the user's steps in it are recorded.
 */
public class RealBrowserRecordCommand
{
	public RealBrowserRecordCommand(String testcase_name, Repository repository, Browser browser, String url)
	{
		_name = testcase_name;
		_repository = repository;
		_browser = browser;
		_url = url;
	}

	public void execute() throws Exception
	{
		SteppedTestcase testcase = new SteppedTestcase();
		testcase.setName(_name);
		// Recording is started first; if it throws, execute ends and no collector is started.
		RealBrowserRecorder.getInstance().startRecording(testcase, _repository, _browser);
		// the browser is driven through chromedriver, which hears the user's steps in it
		new WebDriverEventCollector(_browser.getPath(), _url).start();
	}

	private final String _name;
	private final Repository _repository;
	private final Browser _browser;
	private final String _url;
}
