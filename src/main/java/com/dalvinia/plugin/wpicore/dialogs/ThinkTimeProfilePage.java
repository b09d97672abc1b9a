/*
 * Lets the user edit a test case's think times as text, one elapsed-time value per child page in
 * getChildren order. load fills the text from the pages' delays, and the Revert button calls load
 * again. validate and okPressed both parse the text as whitespace-separated duration tokens;
 * okPressed then writes the values back to the pages in order.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ThinkTimeProfilePage extends Composite {
	
	final Text _text_data;
	final HTTPTestCase _testcase;

	public ThinkTimeProfilePage(Composite parent, HTTPTestCase testcase) {
		super(parent, SWT.NONE);
		_testcase = testcase;
		
		setLayout(new GridLayout(1,false));
		
		Label lbl = new Label(this, SWT.NONE);
		lbl.setText(TextFactory.getText("ThinkTimeProfilePage.description"));

		_text_data = new Text(this, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL |
				SWT.V_SCROLL);
		_text_data.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite btns = new Composite(this, SWT.NONE);
		btns.setLayout(new GridLayout(2, false));
		Button restore = new Button(this,SWT.NONE);
		restore.setText(TextFactory.getText("Revert"));		
		restore.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				load();
			}
		});

		load();
	}
	
	/**
	 * A newline goes only between entries, so there is no trailing newline, and a test case with
	 * no pages gives empty text.
	 */
	private void load() {
		Enumeration e = _testcase.getChildren();
		String result = "";		
		while (e.hasMoreElements()) {
			result += DateUtil.toElapsedTimeString(
					((WebPage) e.nextElement()).getTimeDelay(),
					0);
			if (e.hasMoreElements()) {
				result = result + "\n";
			}
		}
		_text_data.setText(result);
	}
	
	/**
	 * Returns null when the text parses, otherwise the localized message that names the first bad
	 * token.
	 */
	public String validate() {
		try {
			parse();
			return null;
		}
		catch(NumberFormatException exception) {
			return exception.getMessage();
		}
	}
	
	private List<Long> parse() throws NumberFormatException {
		String data = _text_data.getText(); 
		String last_token = ""; // for error reporting
		List<Long> result = new ArrayList<Long>();
		
		// With default delimiters, any whitespace separates tokens, so several values may share a
		// line.
		StringTokenizer i = new StringTokenizer(data);
		try {
			while (i.hasMoreTokens()) {
				last_token = i.nextToken();
				result.add(DateUtil.parseDurationString(last_token));
			}
			return result;
		} catch (NumberFormatException e) {
			throw new NumberFormatException(TextFactory.getText("ThinkTimeProfilePage.unable_to_parse_time", 
					new Object[] {last_token}));
		}
	}
	
	/**
	 * Stops at whichever runs out first. For example, 3 values for 5 pages update the first three,
	 * and the last two keep their old delays.
	 */
	private void store(List<Long> profile) {		
		Enumeration e = _testcase.getChildren();
		Iterator<Long> i = profile.iterator(); 
		while(i.hasNext() && e.hasMoreElements()) 
			((WebPage)e.nextElement()).setTimeDelay(i.next());
	}

	/**
	 * parse runs before store, so one bad token throws NumberFormatException and no page is
	 * changed.
	 */
	public void okPressed() {
		store(parse());
	}
}
