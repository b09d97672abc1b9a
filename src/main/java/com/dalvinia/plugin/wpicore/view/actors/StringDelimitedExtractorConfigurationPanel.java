/*
 * Builds an SWT panel for configuring a string-delimited extractor against a displayed HTTP
 * response. The panel holds prefix and suffix anchor fields, each of which can be replaced by a
 * line-boundary checkbox, plus an instance spinner, a variable name and two decoder choices. Each
 * edit calls checkConfiguration, which finds both anchors in the listener's response document,
 * takes the text between them, decodes it and reports the message, validity, value and positions
 * back to the listener. Found positions are cached in _positions and cleared from an anchor onward
 * when it changes, because the suffix search starts after the prefix. The position listeners exist
 * only once setExtractorData has run, so checkConfiguration depends on that call coming first.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.util.ByteBufferUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.URLDecoder;
import com.webperfcenter.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IMultiPassVariableDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;
import com.dalvinia.net.encoding.MultiStageBufferedVariableDecoder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpHeaderMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.plugin.wpicore.ColorCache;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Configuration overlay panel for StringDelimitedExtractor objects.
 * 
 */
public class StringDelimitedExtractorConfigurationPanel extends AbstractExtractorConfigurationPanel
{
	/**
	 * 
	 * @param parent
	 *            the parent control for this panel
	 * @param result_listener
	 *            the listener object for the results of the user's configuration actions
	 * @param response
	 *            the HTTP message being examined
	 */
	public StringDelimitedExtractorConfigurationPanel(Composite parent, ExtractorConfigurationListener result_listener,
	                                                  HttpResponse response)
	{
		super(parent, SWT.NONE);
		// The response charset both encodes anchor text to bytes in getAnchor and decodes stored
		// anchor bytes to text in convertAnchor.
		_charset = response.getContentTextCharset();
		_config_listener = result_listener;
		setLayout(new GridLayout(2, false));
		
		_message_filter_picker = new HttpMessageFilterPicker(HttpMessageFilters.getAllFilters(response));
		_message_filter_picker.createControl(this);
		_message_filter_picker.getControl().setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		
		Label l = new Label(this, SWT.LEFT | SWT.WRAP);
		l.setText(TextFactory.getText("StringDelimitedExtractorConfigurationPanel.description")); //$NON-NLS-1$
		l.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 2, 1));
		
		Group g = new Group(this, 0);
		g.setText(TextFactory.getText("Prefix")); //$NON-NLS-1$
		g.setLayout(new GridLayout(2, false));
		g.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));
		
		Text prefix_anchor = new Text(g, SWT.BORDER);
		prefix_anchor.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));
		// Index 0 is the prefix and index 1 the suffix; _anchors, _newline_boundary and _positions
		// all share this indexing.
		_anchors[0] = prefix_anchor;
		
		_newline_boundary[0] = new Button(g, SWT.CHECK);
		_newline_boundary[0].setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false, 2, 1));
		_newline_boundary[0].setText(TextFactory.getText("ExtractorConfigurationPanel.start_of_line")); //$NON-NLS-1$
		
		g = new Group(this, 0);
		g.setText(TextFactory.getText("Suffix")); //$NON-NLS-1$
		g.setLayout(new GridLayout(2, false));
		g.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));
		
		Text suffix_anchor = new Text(g, SWT.BORDER);
		suffix_anchor.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));
		_anchors[1] = suffix_anchor;
		
		_newline_boundary[1] = new Button(g, SWT.CHECK);
		_newline_boundary[1].setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false, 2, 1));
		_newline_boundary[1].setText(TextFactory.getText("ExtractorConfigurationPanel.end_of_line")); //$NON-NLS-1$
		
		l = new Label(this, SWT.RIGHT);
		l.setText(TextFactory.getText("ExtractorConfigurationPanel.instance_count")); //$NON-NLS-1$
		l.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		
		_instance_counter = new Spinner(this, SWT.BORDER);
		// Counts are 1-based, so a value of N selects the Nth occurrence of the prefix.
		_instance_counter.setMinimum(1);
		_instance_counter.setMaximum(Integer.MAX_VALUE);
		_instance_counter.setDigits(0);
		_instance_counter.setSelection(1);
		_instance_counter.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));
		
		l = new Label(this, SWT.RIGHT);
		l.setText(TextFactory.getText("ExtractorConfigurationPanel.variable_name")); //$NON-NLS-1$
		l.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));
		
		_variable_name = new Combo(this, SWT.BORDER);
		_variable_name.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		
		l = new Label(this, SWT.RIGHT);
		l.setText(TextFactory.getText("ExtractorConfigurationPanel.apply_content_decoding")); //$NON-NLS-1$
		l.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));
		
		_decode_content = new Combo(this, SWT.SINGLE | SWT.READ_ONLY);
		_decode_content.setItems(new String[] { DECODE_OPTION_NONE, DECODE_OPTION_HTML, DECODE_OPTION_JAVASCRIPT });
		
		// Select the default decoding mode based on the MIME type
		int decode_selection = 0;
		// Picks the default from the Content-Type base value, following the item order 0 none, 1
		// HTML/XML, 2 Javascript. For example "application/xhtml+xml" contains "html" and gives 1,
		// "text/javascript" gives 2, and "text/plain" stays 0.
		HeaderValueAttributesMap content_type = response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (content_type != null)
		{
			String mime = content_type.getBaseValue();
			if (mime != null)
			{
				if (mime.indexOf("html") >= 0 || mime.indexOf("xml") >= 0) //$NON-NLS-1$ //$NON-NLS-2$
					decode_selection = 1;
				else if (mime.indexOf("javascript") >= 0) //$NON-NLS-1$
					decode_selection = 2;
			}
		}
		_decode_content.select(decode_selection);
		_decode_content.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		l = new Label(this, SWT.RIGHT);
		l.setText(TextFactory.getText("ExtractorConfigurationPanel.convert")); //$NON-NLS-1$
		l.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));
		
		_secondary_conversion = new Combo(this, SWT.SINGLE | SWT.READ_ONLY);
		_secondary_conversion.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		_secondary_conversion.setItems(TextFactory.getTextForAll(new String[] { "None", //$NON-NLS-1$
				"ExtractorConfigurationPanel.convert_decode", "ExtractorConfigurationPanel.convert_encode" })); //$NON-NLS-1$ //$NON-NLS-2$
		_secondary_conversion.select(DEFAULT_CONVERSION_MODE);
	}
	
	/**
	 * A null value means the anchor is a line boundary: the text field is disabled and the
	 * checkbox ticked. Any non-null buffer, even an empty one, enables the field and fills it with
	 * the decoded text.
	 */
	void setAnchor(int anchor, ByteBuffer value)
	{
		_anchors[anchor].setEnabled(value != null);
		_newline_boundary[anchor].setSelection(value == null);
		if (value != null)
			_anchors[anchor].setText(convertAnchor(value));
	}
	
	/**
	 * Keeps setAnchor's convention by returning null when the line-boundary box is ticked;
	 * otherwise it returns the field text encoded in the response charset.
	 */
	private byte[] getAnchor(int anchor)
	{
		if (_newline_boundary[anchor].getSelection())
			return null;
		ByteBuffer bb = _charset.encode(_anchors[anchor].getText());
		return ByteBufferUtils.toByteArray(bb);
	}
	
	@Override
	public void setExtractorData(HttpExtractor existing_extractor)
	{
		// If the extractor is of another type, the widgets keep the defaults set by the
		// constructor; only the listener wiring below still runs.
		if (existing_extractor instanceof StringDelimitedExtractor)
		{
			StringDelimitedExtractor extractor = (StringDelimitedExtractor)existing_extractor;
			
			_message_filter_picker.setSelection(extractor.getHttpMessageFilter());
			setAnchor(0, extractor.getPrefixAnchor());
			setAnchor(1, extractor.getSuffixAnchor());
			_instance_counter.setSelection(extractor.getMatchCount());
			_variable_name.setText(extractor.getVariableName());
			
			// Element 0 is treated as the content-level decoder and element 1 as the second-stage
			// conversion.
			List<IVariableDecoder> decoderseq = getDecodersAsNormalizedSequence(extractor);
			IVariableDecoder l1decoder = decoderseq.get(0);
			if (l1decoder instanceof EntityDecoder)
				selectDecoderMode(DECODE_OPTION_HTML);
			else if (l1decoder instanceof JavascriptDecoder)
				selectDecoderMode(DECODE_OPTION_JAVASCRIPT);
			else
				selectDecoderMode(DECODE_OPTION_NONE);
			
			// The second-stage decoder is kept so that getConfiguredDecoder can return this same
			// instance when the user keeps the same kind of conversion.
			_second_stage_decoder = decoderseq.get(1);
			if (_second_stage_decoder instanceof URLEncoder)
				_secondary_conversion.select(CONVERSION_OPTION_ENCODE);
			else if (_second_stage_decoder instanceof URLDecoder)
				_secondary_conversion.select(CONVERSION_OPTION_DECODE);
			else
				_secondary_conversion.select(CONVERSION_OPTION_NONE);
		}
		else if (existing_extractor == null)
		{
			// A new extractor starts with empty text anchors, the first instance, HTML decoding
			// and the content filter, which replaces the MIME-based choice made in the
			// constructor.
			setAnchor(0, ByteBuffer.allocate(0));
			setAnchor(1, ByteBuffer.allocate(0));
			_instance_counter.setSelection(1);
			selectDecoderMode(DECODE_OPTION_HTML);
			_second_stage_decoder = IVariableDecoder.NULL_DECODER;
			_secondary_conversion.select(DEFAULT_CONVERSION_MODE);
			_message_filter_picker.setSelection(HttpMessageFilters.CONTENT);
		}
		
		// Listeners are attached only after the widgets are filled, so the setText and
		// setSelection calls above do not trigger position searches.
		_prefix_position = new PrefixPosition();
		_anchors[0].addModifyListener(_prefix_position);
		_newline_boundary[0].addSelectionListener(_prefix_position);
		// The instance spinner goes to the prefix listener because the count only decides which
		// prefix occurrence is used.
		_instance_counter.addModifyListener(_prefix_position);
		_suffix_position = new AnchorPosition(1);
		_anchors[1].addModifyListener(_suffix_position);
		_newline_boundary[1].addSelectionListener(_suffix_position);
		_variable_name.addListener(SWT.Modify, _check_state_listener);
		_decode_content.addListener(SWT.Selection, _check_state_listener);
		_secondary_conversion.addListener(SWT.Selection, _check_state_listener);
		_message_filter_picker.addListener(_check_state_listener);
		checkConfiguration();
	}
	
	private void selectDecoderMode(String mode)
	{
		_decode_content.select(_decode_content.indexOf(mode));
	}
	
	/**
	 * Finds and caches the document position of one anchor; the suffix (index 1) searches from the
	 * end of the cached prefix position.
	 */
	class AnchorPosition implements ModifyListener, SelectionListener
	{
		AnchorPosition(int index)
		{
			_index = index;
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent evt)
		{
			// Listeners can be shared across widgets, so events from any other widget are ignored.
			if (evt.widget != _newline_boundary[_index])
				return;
			// Switching between a line boundary and text invalidates both cached positions.
			clearCachedPositions();
			_anchors[_index].setEnabled(!_newline_boundary[_index].getSelection());
			checkConfiguration();
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetDefaultSelected(SelectionEvent evt)
		{
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
		 */
		@Override
		public void modifyText(ModifyEvent evt)
		{
			if (evt.widget != _anchors[_index])
				return;
			String value = _anchors[_index].getText();
			// Clears this anchor's cached position and every later one, but keeps the old position
			// as a possible starting point.
			Position pos = getOldPosition();
			// If the new text extends the old text, every match of the new text is also a match of
			// the old one, so a forward search from the old match is enough. For example, with
			// "ab" cached at 10, the search for "abc" starts at 10. On a miss the entry stays null
			// and getPosition searches again from scratch.
			if (pos != null && canQuickFind(value))
			{
				try
				{
					IRegion quickfind = findNext(pos.offset, value);
					if (quickfind != null)
					{
						pos.offset = quickfind.getOffset();
						pos.length = value.length();
						_positions[_index] = pos;
					}
				}
				catch (BadLocationException ble)
				{
					Debug.log.out("StringDelimitedExtractorConfigurationPanel$AnchorPosition", ble); //$NON-NLS-1$
				}
			}
			_last_value = value;
			checkConfiguration();
		}
		
		protected boolean canQuickFind(String value)
		{
			return value.startsWith(_last_value);
		}
		
		protected IRegion findNext(int offset, String value) throws BadLocationException
		{
			// The adapter's flags give a forward, case-sensitive, literal search with no
			// whole-word matching.
			return getFinder().find(offset, value, true, true, false, false);
		}
		
		/**
		 * Performs find of the first newline in the response, after the content prefix that has
		 * been found.
		 * 
		 * @return the position of the first line break, or the end of the document if there is none
		 */
		private Position firstNewline()
		{
			// Searches for both "\n" and "\r" starting at the prefix offset and keeps the earlier
			// hit. With "\r" at 49 and "\n" at 50 the result is 49; with only "\n" at 50, min is
			// -1 so max gives 50; with neither, the result is the end of the document. It reads
			// _positions[_index - 1], so the prefix position must already be cached.
			int newline;
			int carriage_return;
			try
			{
				IRegion newline_region =
				                getFinder().find(_positions[_index - 1].getOffset(), "\n", true, true, false, false); //$NON-NLS-1$
				IRegion carriage_return_region =
				                getFinder().find(_positions[_index - 1].getOffset(), "\r", true, true, false, false); //$NON-NLS-1$
				newline = (newline_region == null) ? -1 : newline_region.getOffset();
				carriage_return = (carriage_return_region == null) ? -1 : carriage_return_region.getOffset();
			}
			catch (BadLocationException e)
			{
				// Fall back to the end of the document
				return new Position(_config_listener.getResponseDisplayDocument().getLength(), 0);
			}
			
			int max = Math.max(newline, carriage_return);
			int min = Math.min(newline, carriage_return);
			int result = 0;
			if (min < 0)
				result = max;
			else
				result = min;
			if (result < 0)
				return new Position(_config_listener.getResponseDisplayDocument().getLength(), 0);
			return new Position(result, 0);
		}
		
		protected Position getOldPosition()
		{
			// Entries at and after this index are cleared because each later anchor is searched
			// relative to the earlier one.
			Position pos = _positions[_index];
			for (int idx = _index; idx < _positions.length; ++idx)
				_positions[idx] = null;
			return pos;
		}
		
		/**
		 * By default, this locates the next match of the search value after the previous anchor's
		 * position.
		 * 
		 * @return the match location, or <code>null</code> if no match was found
		 * @throws BadLocationException
		 */
		protected IRegion locateOffset() throws BadLocationException
		{
			// Starts after the end of the previous anchor, so a prefix at 10 with length 5 starts
			// the suffix search at 15. The prefix index has no previous entry, so PrefixPosition
			// supplies its own version.
			Position last = _positions[_index - 1];
			return findNext(last.offset + last.length, _last_value);
		}
		
		public Position getPosition()
		{
			// The search runs lazily and refreshes _last_value from the field. A position is
			// cached only on success, so a miss is searched again on the next call.
			Position pos = _positions[_index];
			if (pos == null)
			{
				_last_value = _anchors[_index].getText();
				try
				{
					IRegion found = locateOffset();
					if (found != null)
					{
						pos = new Position(found.getOffset(), found.getLength());
						_positions[_index] = pos;
					}
				}
				catch (BadLocationException ble)
				{
					Debug.log.out("StringDelimitedExtractorConfigurationPanel$AnchorPosition", ble); //$NON-NLS-1$
				}
			}
			return pos;
		}
		
		private FindReplaceDocumentAdapter getFinder()
		{
			// A new adapter is created on every call, so searches always use the document the
			// listener currently returns.
			return new FindReplaceDocumentAdapter(_config_listener.getResponseDisplayDocument());
		}
		
		/**
		 * Holds the text the cached position was found for, which canQuickFind compares against.
		 */
		String _last_value = ""; //$NON-NLS-1$
		
		protected final int _index;
	}
	
	/**
	 * Searches the prefix from the start of the document and also reacts to the instance spinner,
	 * so it can find the Nth occurrence.
	 */
	class PrefixPosition extends AnchorPosition
	{
		
		PrefixPosition()
		{
			super(0);
		}
		
		@Override
		public void modifyText(ModifyEvent evt)
		{
			if (evt.widget == _instance_counter)
				modifyInstance();
			else
				super.modifyText(evt);
		}
		
		@Override
		protected IRegion locateOffset() throws BadLocationException
		{
			_last_instance = _instance_counter.getSelection();
			int offset = -1;
			IRegion found = null;
			int instances = _last_instance;
			// Each search starts one character past the last match, so overlapping matches count.
			// For example, "aa" in "aaaa" with a count of 2 matches at 0 and then at 1. If there
			// are fewer than N matches, null is returned.
			do
			{
				found = findNext(offset + 1, _last_value);
				if (found == null)
					return found;
				offset = found.getOffset();
			} while (--instances > 0);
			return found;
		}
		
		@Override
		protected boolean canQuickFind(String value)
		{
			// When the count is above 1, the Nth match of the longer text need not follow the old
			// Nth match of the shorter text, so the quick find only runs for the first instance.
			return _last_instance == 1 && super.canQuickFind(value);
		}
		
		private void modifyInstance()
		{
			// When the count rises, this steps forward from the cached match once per extra
			// instance; going from 2 to 4 at offset 30 runs two searches from 31 onward. The
			// position is cached again only if every step matched. For a lower count, forwards is
			// negative, so the cache stays cleared and getPosition searches from scratch.
			int instance = _instance_counter.getSelection();
			Position pos = getOldPosition();
			if (pos != null && _last_value.length() > 0)
			{
				try
				{
					int forwards;
					for (forwards = instance - _last_instance; forwards > 0; --forwards)
					{
						IRegion found = findNext(pos.offset + 1, _last_value);
						if (found == null)
							break;
						pos.offset = found.getOffset();
					}
					if (forwards == 0)
						_positions[_index] = pos;
				}
				catch (BadLocationException ble)
				{
					Debug.log.out("StringDelimitedExtractorConfigurationPanel$PrefixPosition", ble);
				}
			}
			// Records the count the cache now matches, for the next step difference and for
			// canQuickFind.
			_last_instance = instance;
			checkConfiguration();
		}
		
		private int _last_instance;
	}
	
	@Override
	public void activate()
	{
		checkConfiguration();
	}
	
	@Override
	void checkConfiguration()
	{
		// The selected filter is sent to the listener before the positions are searched in the
		// listener's document.
		_config_listener.updateHttpMessageFilter(_message_filter_picker.getSelection());
		
		locateAnnotationPositions();
		// An invalid configuration reports no message, but the result and positions are still
		// passed on.
		if (!isConfigOk())
			_message = null;
		_config_listener.updateState(_message, isConfigOk(), _result, _positions);
	}
	
	private boolean isConfigOk()
	{
		// Each anchor needs text or a ticked line-boundary box, and the variable name must be
		// filled.
		return verifyFieldFilled(_anchors[0], _newline_boundary[0]) && verifyFieldFilled(_anchors[1], _newline_boundary[1])
		                && verifyFieldFilled(_variable_name);
	}
	
	@Override
	public void suggestVariables(String[] variables)
	{
		// Replaces the suggestion list and selects the first entry when there is one.
		_variable_name.setItems(variables);
		if (variables.length > 0)
			_variable_name.select(0);
	}
	
	public void setVariablesOk(boolean ok)
	{
		// A null background returns the combo to its default colour.
		_variable_name.setBackground(ok ? null : ColorCache.RED_BG);
	}
	
	private static boolean verifyFieldFilled(Text t, Button b)
	{
		return verifyFieldFilled(t) || b.getSelection();
	}
	
	private void locateAnnotationPositions()
	{
		_message = null;
		_result = null;
		Position prefix;
		// A start-of-line prefix is the empty position (0,0), so the value starts at the beginning
		// of the document.
		if (_newline_boundary[0].getSelection())
		{
			prefix = new Position(0, 0);
			_positions[0] = prefix;
		}
		else
			prefix = _prefix_position.getPosition();
		
		if (prefix == null)
		{
			_message = TextFactory.getText("ExtractorConfigurationPanel.message_not_found"); //$NON-NLS-1$
			return;
		}
		
		Position suffix;
		if (_newline_boundary[1].getSelection())
		{
			// An end-of-line suffix is cached directly as the first line break found by
			// firstNewline.
			suffix = _suffix_position.firstNewline();
			_positions[1] = suffix;
		}
		else
			suffix = _suffix_position.getPosition();
		
		if (suffix == null)
		{
			_message = TextFactory.getText("ExtractorConfigurationPanel.message_not_found"); //$NON-NLS-1$
			return;
		}
		
		// The value runs from the end of the prefix to the start of the suffix. For example, a
		// prefix at 10 with length 6 and a suffix at 30 give get(16, 14). A suffix before
		// value_start gives a negative length, and the document's BadLocationException text
		// becomes the message.
		int value_start = prefix.offset + prefix.length;
		try
		{
			_result = _config_listener.getResponseDisplayDocument().get(value_start, suffix.offset - value_start);
			_result = getConfiguredDecoder().toDecodedForm(CharBuffer.wrap(_result));
		}
		catch (BadLocationException ble)
		{
			_message = ble.getLocalizedMessage();
		}
	}
	
	private String convertAnchor(ByteBuffer anchor)
	{
		return _charset.decode(anchor).toString();
	}
	
	private IVariableDecoder getConfiguredDecoder()
	{
		IVariableDecoder o;
		// Indexes follow the item order set in the constructor.
		switch (_secondary_conversion.getSelectionIndex())
		{
			case CONVERSION_OPTION_DECODE:
				o = URLDecoder.INSTANCE;
				break;
			case CONVERSION_OPTION_ENCODE:
				o = URLEncoder.FORM_URL_ENCODER;
				break;
			default:
				o = IVariableDecoder.NULL_DECODER;
		}
		
		// Reuse the existing second-stage decoder when it is of the selected kind
		if (o.getClass() == _second_stage_decoder.getClass())
			o = _second_stage_decoder;
		
		// A multi-pass decoder is wrapped by the content decoder directly. Otherwise a two-stage
		// chain is built in which the content decoder, wrapped around the null decoder, runs
		// before o.
		if (o instanceof IMultiPassVariableDecoder)
			return wrapDecoder((IMultiPassVariableDecoder)o);
		return new MultiStageBufferedVariableDecoder(new IVariableDecoder[] { wrapDecoder(IVariableDecoder.NULL_DECODER),
		                o });
	}
	
	private IVariableDecoder wrapDecoder(IMultiPassVariableDecoder basedecoder)
	{
		String selection = _decode_content.getText();
		// The choice is read from the combo's label, so it relies on the localized DECODE_OPTION
		// strings.
		if (selection.equals(DECODE_OPTION_JAVASCRIPT))
			return new JavascriptDecoder(basedecoder);
		
		if (selection.equals(DECODE_OPTION_HTML))
			try
			{
				return EntityDecoder.getHtmlEntityDecoder(basedecoder);
			}
			catch (IOException ex)
			{
				// If the HTML decoder cannot be loaded, the option is removed from the combo for
				// this panel, "None" is selected, an error dialog is shown, and the base decoder
				// is used undecorated.
				_decode_content.remove(DECODE_OPTION_HTML);
				selectDecoderMode(DECODE_OPTION_NONE);
				ErrorDialog.openError(getShell(),
				                null,
				                null,
				                new Status(IStatus.ERROR,
				                                "com.dalvinia.wpicore", "ExtractorConfigurationPanel.html_decoder_unavailable", ex)); //$NON-NLS-1$ //$NON-NLS-2$
				return basedecoder;
			}
		
		return basedecoder;
	}
	
	@Override
	protected StringDelimitedExtractor createActor()
	{
		// Null anchors returned by getAnchor mark line boundaries in the built extractor.
		return new StringDelimitedExtractor(getAnchor(0),
		                getAnchor(1),
		                _instance_counter.getSelection(),
		                getConfiguredDecoder(),
		                _variable_name.getText(),
		                _message_filter_picker.getSelection());
	}
	
	@Override
	public String[] getVariableNames()
	{
		return new String[] { _variable_name.getText() };
	}
	
	/**
	 * Only filter-picker events change the anchors; every event rechecks the configuration.
	 */
	private final Listener _check_state_listener = new Listener()
	{
		public void handleEvent(Event event)
		{
			if (event.widget == _message_filter_picker.getComboWidget())
			{
				clearCachedPositions();
				// A header-value or start-line filter makes both anchors line boundaries. The
				// whole-headers filter keeps a text prefix and ends at a line end. Any other
				// filter uses text for both anchors, and their existing text is kept.
				if (_message_filter_picker.getSelection() instanceof HttpHeaderMessageFilter ||
				                _message_filter_picker.getSelection() == HttpMessageFilters.START_LINE)
				{
					setAnchor(0, null);
					setAnchor(1, null);
				}
				else if (_message_filter_picker.getSelection() == HttpMessageFilters.HEADERS)
				{
					_newline_boundary[0].setSelection(false);
					_anchors[0].setEnabled(true);
					setAnchor(1, null);
				}
				else
				{
					_newline_boundary[0].setSelection(false);
					_anchors[0].setEnabled(true);
					_newline_boundary[1].setSelection(false);
					_anchors[1].setEnabled(true);
				}
			}
			checkConfiguration();
		}
	};
	
	void clearCachedPositions()
	{
		_positions[0] = null;
		_positions[1] = null;
	}
	
	/**
	 * Holds the conversion decoder from a loaded extractor so getConfiguredDecoder can reuse it.
	 */
	private IVariableDecoder _second_stage_decoder = IVariableDecoder.NULL_DECODER;
	
	private ExtractorConfigurationListener _config_listener;
	
	/**
	 * A null message means no error is shown; _result holds the decoded value between the anchors.
	 */
	private String _message = null;
	private CharSequence _result = null;
	private AnchorPosition _prefix_position;
	private AnchorPosition _suffix_position;
	/**
	 * A null entry means the anchor has not been found or its cache was invalidated.
	 */
	final Position[] _positions = new Position[2];
	final Button[] _newline_boundary = new Button[2];
	final Text[] _anchors = new Text[2];
	/**
	 * The picker selecting which part of the HTTP message is searched
	 */
	private HttpMessageFilterPicker _message_filter_picker;
	/**
	 * The combo-box containing the variable name
	 */
	private Combo _variable_name;
	/**
	 * The spinner containing the number of instances to match before stopping search
	 */
	Spinner _instance_counter;
	/**
	 * The combo-box selecting which decoders to apply to the content before capturing the variable
	 * value
	 */
	private Combo _decode_content;
	
	/**
	 * These localized labels serve as combo items and as the comparison keys in wrapDecoder and
	 * selectDecoderMode.
	 */
	private static final String DECODE_OPTION_NONE = TextFactory.getText("None");
	private static final String DECODE_OPTION_HTML = TextFactory.getText("HTMLXML");
	private static final String DECODE_OPTION_JAVASCRIPT = TextFactory.getText("Javascript");
	
	/**
	 * The combo-box selecting which secondary encoding/compression/processing schema to apply to
	 * the initially decoded values
	 */
	private Combo _secondary_conversion;
	private final Charset _charset;
	
	/**
	 * These values must match the item order given to _secondary_conversion in the constructor.
	 */
	private static final int CONVERSION_OPTION_NONE = 0;
	private static final int CONVERSION_OPTION_DECODE = 1;
	private static final int CONVERSION_OPTION_ENCODE = 2;
	
	/**
	 * Index 1 means URL decoding is selected when no extractor data says otherwise.
	 */
	private static final int DEFAULT_CONVERSION_MODE = CONVERSION_OPTION_DECODE;
}
