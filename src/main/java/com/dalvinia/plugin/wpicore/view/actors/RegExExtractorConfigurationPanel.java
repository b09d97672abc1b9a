/*
 * Configures a regular-expression extractor for one HTTP response in an SWT panel and previews the
 * result live. Every widget change goes through _check_state_listener to checkConfiguration. That
 * method calls locateAnnotationPositions, which builds an extractor with createActor and runs it
 * on the displayed response text in a worker thread with a 60-second limit. The run fills the
 * shared fields _message, _result, _match_locations and _pattern_valid, and checkConfiguration
 * then reports them to the ExtractorConfigurationListener. setExtractorData loads an existing
 * extractor or sets defaults, and two combos choose the decoder chain that getConfiguredDecoder
 * builds.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.param.OutOfDataError;
import com.webperfcenter.param.ParameterProvider;
import com.webperfcenter.trainer.model.HTTPTestCase;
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
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor.CaptureParameter;
import com.dalvinia.net.http.extractor.RegExExtractorMatch;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Panel for a RegExExtractor; the widgets hold the whole configuration, and createActor rebuilds
 * the actor from them on every check.
 */
public class RegExExtractorConfigurationPanel
    extends AbstractExtractorConfigurationPanel
{
    /**
     * Stores the collaborators and lays out a two-column grid: filter picker, description, pattern
     * box, instance spinner beside the preset box, capture group editor, then the decode and
     * conversion combos with their labels.
     */
    public RegExExtractorConfigurationPanel (Composite parent,
      ExtractorConfigurationListener result_listener, HttpResponse response, Repository repo,
      HTTPTestCase testcase)
    {
        super (parent, SWT.NONE);
        _config_listener = result_listener;
        // Read once; convertUserStateValue uses it to turn extracted bytes back into text for the
        // preview.
        _charset = response.getContentTextCharset();
        _response = response;
        _repo = repo;
        _testcase = testcase;
        setLayout (new GridLayout (2, false));
        // Offers every filter available for this response; choosing one re-runs the check through
        // the shared listener.
        _message_filter_picker = new HttpMessageFilterPicker (HttpMessageFilters.getAllFilters (response));
        _message_filter_picker.createControl (this);
        _message_filter_picker.getControl().setLayoutData (new GridData (SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
        _message_filter_picker.addListener (_check_state_listener);
        Label l = new Label (this, SWT.LEFT | SWT.WRAP);
        l.setText (TextFactory.getText ("RegExExtractorConfigurationPanel.description"));
        l.setLayoutData (new GridData (SWT.LEFT, SWT.FILL, true, false, 2, 1));
        l = new Label (this, SWT.LEFT);
        l.setText (TextFactory.getText ("Regular_Expression"));
        l.setLayoutData (new GridData (SWT.LEFT, SWT.FILL, true, false, 2, 1));
        _pattern = new Text (this, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
        _pattern.setLayoutData (new GridData (SWT.FILL, SWT.FILL, true, false, 2, 1));
        _pattern.addListener (SWT.Modify, _check_state_listener);
        l = new Label (this, SWT.RIGHT);
        l.setText (TextFactory.getText ("ExtractorConfigurationPanel.instance_count"));
        l.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, true, false));
        _instance_counter = new Spinner (this, SWT.BORDER);
        // A minimum of 1 guarantees that createActor always produces at least one parameter list.
        _instance_counter.setMinimum (1);
        _instance_counter.setMaximum (Integer.MAX_VALUE);
        _instance_counter.setDigits (0);
        _instance_counter.setSelection (1);
        _instance_counter.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, false, false));
        _instance_counter.addListener (SWT.Modify, _check_state_listener);
        _preset_box = new Composite (this, SWT.NONE);
        _preset_box.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, true, false));
        _preset_box.setLayout (new GridLayout (2, false));
        // Stays hidden until suggestVariables receives at least one suggestion.
        _preset_box.setVisible (false);
        l = new Label (_preset_box, SWT.RIGHT);
        l.setText (TextFactory.getText ("ExtractorConfigurationPanel.recommendations"));
        l.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, false, false));
        _presets = new Combo (_preset_box, SWT.READ_ONLY);
        _presets.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, true, false));
        _presets.addListener (SWT.Selection, new Listener(){
        	@Override
        	public void handleEvent (Event event)
        	{
        		// The chosen suggestion is a whitespace-separated list of names, applied the same
        		// way as the first suggestion.
        		assignPresetVariables (_presets.getItem (_presets.getSelectionIndex()));
        		checkConfiguration();
        	}});
        _presets.setEnabled (false);
        _capture_groups = new CaptureGroupEditor (this, _repo, _testcase);
        _capture_groups.getControl().setLayoutData (new GridData (SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        // Slot 0 is null so that group 0, the whole match, gets no variable by default; this is
        // the same layout assignPresetVariables produces.
        _capture_groups.setNumberOfVisibleBoxes (2);
        _capture_groups.setAllUnused();
        ArrayList<String> names = new ArrayList<> ();
        names.add (null);
        names.add ("");
        _capture_groups.setVariableNames (names);
        _capture_groups.addListener (_check_state_listener);
        l = new Label (this, SWT.RIGHT);
        l.setText (TextFactory.getText ("ExtractorConfigurationPanel.apply_content_decoding"));
        l.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, false, false)); // label subject to panel resizing
        _decode_content = new Combo (this, SWT.READ_ONLY | SWT.DROP_DOWN);
        _decode_content.setItems (new String[] { DECODE_OPTION_NONE, DECODE_OPTION_HTML, DECODE_OPTION_JAVASCRIPT});
        HeaderValueAttributesMap content_type = response.getHeaders().getHeaderValueMap (HeaderID.CONTENT_TYPE);
        // Index into the decode items: 0 None, 1 HTML/XML, 2 JavaScript.
        int decode_selection = 0;
        if (content_type != null)
        {
            String mime = content_type.getBaseValue();
            if (mime != null)
            {
                // The markup test runs first, so "text/html" or "application/xml" gives 1,
                // "application/javascript" gives 2, and a missing header or other type keeps 0.
                if (mime.indexOf ("html") >= 0 || mime.indexOf ("xml") >= 0)
                    decode_selection = 1;
                else if (mime.indexOf ("javascript") >= 0)
                    decode_selection = 2;
            }
        }
        _decode_content.select (decode_selection);
        _decode_content.addListener (SWT.Selection, _check_state_listener);
        _decode_content.setLayoutData (new GridData (SWT.LEFT, SWT.CENTER, false, false));
        l = new Label (this, SWT.RIGHT);
        l.setText (TextFactory.getText ("ExtractorConfigurationPanel.convert"));
        l.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, false, false)); // label subject to panel resizing
        _secondary_conversion = new Combo (this, SWT.READ_ONLY | SWT.DROP_DOWN);
        _secondary_conversion.setLayoutData (new GridData (SWT.LEFT, SWT.CENTER, false, false));
        _secondary_conversion.setItems (TextFactory.getTextForAll (new String[] { "None",
          "ExtractorConfigurationPanel.convert_decode", "ExtractorConfigurationPanel.convert_encode"}));
        // Item order is None, decode, encode, so the default selects URL decoding.
        _secondary_conversion.select (DEFAULT_CONVERSION_MODE);
        _secondary_conversion.addListener (SWT.Selection, _check_state_listener);
    }

    /**
     * Fills the widgets from an existing RegExExtractor, or sets defaults when given null. Any
     * other extractor type leaves the widgets as they are. Either way the preview is recomputed at
     * the end.
     */
    @Override
    public void setExtractorData (HttpExtractor existing_extractor)
    {
        if (existing_extractor instanceof RegExExtractor)
        {
            //  setup appropriate values according to selected pre-existing instance
            _message_filter_picker.setSelection (((RegExExtractor) existing_extractor).getHttpMessageFilter());
            RegExExtractor extractor = (RegExExtractor)existing_extractor;
            _pattern.setText (extractor.getPattern().toString());
            List<List<CaptureParameter>> params = extractor.getParameters();
            // createActor stores one list per instance and fills only the last one, so the
            // instance count is the list size. For example, [null, null, params] means 3.
            int instances = params.size();
            _instance_counter.setSelection (instances);
            ArrayList<String> variable_names = new ArrayList<> ();
            ArrayList<DataSource> match_data_sources = new ArrayList<> ();
            for (CaptureParameter cp : params.get (instances - 1)) // use last instance parameters only
            {
                // A null entry keeps the group index aligned; the group at that position is not
                // captured.
                if (cp == null)
                {
                    variable_names.add (null);
                    match_data_sources.add (null);
                }
                else
                {
                    String var = cp.getUserVariableName();
                    variable_names.add (var);  // variable/data source name as originally saved.
                    match_data_sources.add (cp.getDataSourceMatch());
                }
            }
            _capture_groups.setAllUnused(); // TODO - assuring that all capture group variables are `acknowledged`
            _capture_groups.setVariableNames (variable_names);
            _capture_groups.setDataSources (match_data_sources);
            // Element 0 decides the first combo. Element 1 is kept so getConfiguredDecoder can
            // reuse that exact instance while the user leaves the conversion choice unchanged.
            List<IVariableDecoder> decoders = getDecodersAsNormalizedSequence (extractor);
            IVariableDecoder l1decoder = decoders.get (0);
            if (l1decoder instanceof EntityDecoder)
                selectDecoderMode (DECODE_OPTION_HTML);
            else if (l1decoder instanceof JavascriptDecoder)
                selectDecoderMode (DECODE_OPTION_JAVASCRIPT);
            else
                selectDecoderMode (DECODE_OPTION_NONE);
            // The encoder is tested before the decoder, and anything else counts as no conversion.
            _second_stage_decoder = decoders.get (1);
            if (_second_stage_decoder instanceof URLEncoder)
                _secondary_conversion.select (CONVERSION_OPTION_ENCODE);
            else if (_second_stage_decoder instanceof URLDecoder)
                _secondary_conversion.select (CONVERSION_OPTION_DECODE);
            else
                _secondary_conversion.select (CONVERSION_OPTION_NONE);
        }
        else if (existing_extractor == null) // new actor creation
        {
            // Defaults for a new actor: content filter, empty pattern, one instance, HTML decoding
            // and URL decoding as the conversion.
            _message_filter_picker.setSelection (HttpMessageFilters.CONTENT); // default
            _pattern.setText ("");
            _instance_counter.setSelection (1);
            selectDecoderMode (DECODE_OPTION_HTML);
            _second_stage_decoder = IVariableDecoder.NULL_DECODER;
            _secondary_conversion.select (DEFAULT_CONVERSION_MODE);
        }
        // Runs in every branch so the listener receives a state that matches the loaded widgets.
        checkConfiguration();
    }

    private void selectDecoderMode (String mode)
    {
        // If the mode was removed from the combo (HTML after a failed decoder load), indexOf gives
        // -1 and SWT ignores the out-of-range index, so the selection stays unchanged.
        _decode_content.select (_decode_content.indexOf (mode));
    }

    /**
     * Pushes the current filter, re-runs the extraction, converts the match offsets into JFace
     * Positions and reports the outcome. The ok flag needs both a complete configuration and a
     * compilable pattern.
     */
    void checkConfiguration()
    {
        _config_listener.updateHttpMessageFilter (_message_filter_picker.getSelection());
        locateAnnotationPositions();
        Position[] locations;
        // Null means no run produced matches (incomplete config, error or timeout). An empty list
        // means a run found nothing; both give zero Positions.
        if (_match_locations == null)
            locations = new Position[0];
        else
        {
            locations = new Position[_match_locations.size()];
            for (int i = 0; i < locations.length; i++)
            {
                RegExExtractorMatch match = _match_locations.get(i);
                locations[i] = new Position (match._start, match._length);
            }
        }
        _capture_groups.getControl().layout();
        // If the configuration is incomplete, _pattern_valid may still hold an earlier value, but
        // isConfigOk is false, so the flag reported is false anyway.
        _config_listener.updateState (_message, isConfigOk() && _pattern_valid, _result, locations);
    }

    @Override
    public String[] getVariableNames()
    {
        return _capture_groups.getVariableNames();
    }

    @Override
    public DataSource[] getDataSources()
    {
        return _capture_groups.getDatasources();
    }

    /**
     * Splits on runs of whitespace and puts null first, so "user id" becomes [null, "user", "id"]:
     * group 0 unnamed, group 1 user, group 2 id. Leading whitespace would yield an empty first
     * name.
     */
    private void assignPresetVariables (String presets)
    {
        ArrayList<String> names = new ArrayList<> (Arrays.asList (presets.split ("\\s+")));
        names.add (0, null);
        _capture_groups.setVariableNames (names);
    }

    @Override
    public void suggestVariables (String[] variables)
    {
        // The first suggestion is applied straight away; an empty array disables and hides the
        // picker without changing the names.
        if (variables.length > 0)
            assignPresetVariables (variables[0]);
        _presets.setEnabled (variables.length > 0);
        _presets.setItems (variables);
        _preset_box.setVisible (variables.length > 0);
        // Needed because the preset box may have changed visibility.
        layout();
    }

    @Override
    public void setVariablesOk (boolean ok)
    {
        // this implementation uses user-entered values directly.
    }

    private boolean isConfigOk()
    {
        // Both the pattern text and the capture group names must be filled before an actor is
        // built.
        return verifyFieldFilled (_pattern) && _capture_groups.verifyVariableNamesFilled();
    }

    /**
     * If configuration is regarded as complete, perform validation on the fly.
     * This method creates an empty user state, generates a matching HttpTransaction
     * object and generates the regex extractor actor based on the current UI elements' values.
     * The extraction then is attempted, and the resulting user state variables are scanned into a text buffer
     * which in turn gets passed on to the configuration listener by checkConfiguration().
     */
    private void locateAnnotationPositions()
    {
        // Cleared first so that each exit path leaves only what the current run produced.
        _message = null;
        _result = null;
        _match_locations = null;
        try
        {
            // Pattern.compile inside createActor may throw PatternSyntaxException, which is caught
            // at the bottom. A null return means the configuration is incomplete.
            final RegExExtractor extractor = createActor();
            if (extractor == null)
                return;
            // Set only once compilation has succeeded.
            _pattern_valid = true;
            final UserState state = new UserState();
            // An empty provider, so a preview run draws on no external parameter data.
            state.setParameterProvider (ParameterProvider.newEmptyParameterProvider());
            _match_locations = new ArrayList<> ();
            final HttpTransaction sample_transaction = new HttpTransaction();
            sample_transaction.setResponse (_response);
            // The extractor scans this text taken from the response display document, so the match
            // offsets it records index into that text.
            final String content_string
              = new FindReplaceDocumentAdapter (_config_listener.getResponseDisplayDocument()).toString();
            final IVariableDecoder decoder = getConfiguredDecoder();
            // A new executor per call. get blocks the UI thread for up to 60 seconds, and
            // shutdownNow in the finally block interrupts the worker and discards the executor.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            try
            {
                // Run action with potential of consuming indefinite amount of time within protective shell.
                executor.submit (new Callable<Void>() {
                    @Override
                    public Void call() throws Exception
                    {
                        extractor.extractData (_response, state,
                          new DataSourceAssembler (state, sample_transaction),
                          _match_locations, decoder, content_string);
                        return null; // return not used
                    }}).get (60, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Debug.log.out ("Interrupted - ", e);
            }
            catch (ExecutionException e)
            {
                // Unwraps these two causes so the outer handlers can turn them into messages. Any
                // other failure is only logged, leaving _message and _result null.
                if (e.getCause() instanceof ExtractorSourceNotFoundException)
                    throw (ExtractorSourceNotFoundException) e.getCause();
                else if (e.getCause() instanceof OutOfDataError)
                    throw (OutOfDataError) e.getCause();
                else
                    Debug.log.out ("Error -", e);
            }
            catch (TimeoutException e)
            {
                // On timeout the user is warned and the matches are cleared, so no annotations are
                // shown. _pattern_valid stays true because the pattern did compile.
                Debug.log.out ("Timeout regex evaluation - ", e);
                Display.getCurrent().beep();
                MessageDialog.openWarning (
                  PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                  TextFactory.getText ("RegExExtractorConfigurationPanel.slow_regex_title"),
                  TextFactory.getText ("RegExExtractorConfigurationPanel.slow_regex_message"));
                _match_locations = null;
                return;
            }
            finally
            {
                executor.shutdownNow();
            }
            // Reached only when the extraction finished within the limit.
            String[] var_names = getVariableNames();
            StringBuilder buffer = new StringBuilder();
            int count = 0;
            // Builds one "name=value" line per named variable that the run set, joined by
            // newlines. For example, names [null, "user", "id"] with only user set to alice give
            // "user=alice".
            for (String name : var_names)
            {
                if (name != null && state.getUserVariableNames().contains (name))
                {
                    if (count > 0)
                        buffer.append ("\n");
                    buffer.append (name);
                    buffer.append ('=');
                    buffer.append (convertUserStateValue (state.getVariable (name)));
                    count++;
                }
            }
            _result = buffer;
        }
        catch (ExtractorSourceNotFoundException e)
        {
            // No message part that the selected filter accepts was found in the response.
            _message = TextFactory.getText ("RegExExtractorConfigurationPanel.message_not_found");
        }
        catch (OutOfDataError oode) // regex evaluated, but did not match
        {
            _message = TextFactory.getText ("RegExExtractorConfigurationPanel.unmatchable");
        }
        catch (PatternSyntaxException pse)
        {
            // Makes checkConfiguration report not-ok even though the fields are filled.
            _pattern_valid = false;
            _message = TextFactory.getText ("RegExExtractorConfigurationPanel.invalid_expression");
        }
    }

    private CharSequence convertUserStateValue (byte[] value)
    {
        // Decodes the raw bytes with the response's text charset; the resulting CharBuffer serves
        // directly as the CharSequence.
        return _charset.decode (ByteBuffer.wrap (value)); // TODO - consider displaying binary items with labels
    }

    /**
     * Maps the conversion combo to a second-stage decoder and then wraps it with the first-stage
     * decoder chosen in the decode combo.
     */
    private IVariableDecoder getConfiguredDecoder()
    {
        // get secondary stage decoder instance, if configured
        IVariableDecoder o;
        // These cases rely on the combo item order None, decode, encode.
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
            break;
        }
        // use prior instance if secondary stage decoder was not changed
        if (o.getClass() == _second_stage_decoder.getClass())
            o = _second_stage_decoder;
        // configure first stage decoder in sequence
        if (o instanceof IMultiPassVariableDecoder)
            return wrapDecoder ((IMultiPassVariableDecoder) o);
        else
            return new MultiStageBufferedVariableDecoder (
              new IVariableDecoder[] { wrapDecoder (IVariableDecoder.NULL_DECODER), o });
    }

    /**
     * Chooses the first stage by comparing the combo text with the localized option strings, so
     * the item texts and these constants must come from the same lookups.
     */
    private IVariableDecoder wrapDecoder (IMultiPassVariableDecoder basedecoder)
    {
        String selection = _decode_content.getText();
        if (selection.equals (DECODE_OPTION_JAVASCRIPT))
            return new JavascriptDecoder (basedecoder);
        else if (selection.equals (DECODE_OPTION_HTML))
        {
            try
            {
                return EntityDecoder.getHtmlEntityDecoder (basedecoder);
            }
            catch (IOException ex)
            {
                // If the HTML entity tables cannot load, the option is removed for the rest of
                // this panel's life and None is selected, so later runs skip it. The base decoder
                // is returned unwrapped.
                _decode_content.remove (DECODE_OPTION_HTML);
                selectDecoderMode (DECODE_OPTION_NONE);
                ErrorDialog.openError (getShell(), null, null,
                  new Status (IStatus.ERROR, "com.dalvinia.wpicore",
                    "ExtractorConfigurationPanel.html_decoder_unavailable", ex));
                return basedecoder;
            }
        }
        else
            return basedecoder;
    }

    /**
     * Create/configure actor based on current UI input.
     * @return RegExExtractor instance or null if not available
     */
    protected RegExExtractor createActor()
    {
        // The null return lets locateAnnotationPositions end quietly while the user is still
        // typing.
        if (!isConfigOk())
            return null;
        ArrayList<CaptureParameter> params = new ArrayList<> ();
        String[] names = getVariableNames();
        DataSource[] datasources = getDataSources();
        // Names and data sources are read as parallel arrays indexed by capture group. A name
        // captures into that variable; otherwise a data source captures with the fixed placeholder
        // name and a data source match; otherwise a null entry skips the group.
        for (int i = 0; i < names.length; i++)
        {
            if (names[i] != null)
                params.add (new CaptureParameter (names[i]));
            else if (datasources[i] != null)
                params.add (new CaptureParameter ("*ignored", datasources[i]));
            else
                params.add (null);
        }
        // Pads with nulls so the parameters sit at the chosen instance. For example, 3 gives
        // [null, null, params] and 1 gives just [params].
        int instances = _instance_counter.getSelection();
        ArrayList<List<CaptureParameter>> params_list = new ArrayList<> (instances);
        while (--instances > 0)
            params_list.add (null);
        params_list.add (params);
        // MULTILINE lets ^ and $ match at each line break of the response text.
        return new RegExExtractor (Pattern.compile (_pattern.getText(), Pattern.MULTILINE),
          params_list, getConfiguredDecoder(), _message_filter_picker.getSelection(), null);
    }

    /**
     * Shared by every input widget; each event runs the whole extraction synchronously on the UI
     * thread.
     */
    private final Listener _check_state_listener = new Listener() {

        @Override
        public void handleEvent (Event event)
        {
            // TODO - combine multiple events and put through async operation
            checkConfiguration();
        }};

    /** Filter for choosing the kind of message to feed to the extractor. */
    private HttpMessageFilterPicker _message_filter_picker;

    /**
     * Receives filter changes and the preview state, and supplies the document that the pattern is
     * matched against.
     */
    private ExtractorConfigurationListener _config_listener;

    /**
     * The response's text charset, used only to render extracted values.
     */
    private final Charset _charset;

    /** Local reference to the http response which presents the data source for the new regex */
    private final HttpResponse _response;

    /**
     * Ensure validation events are called now that the panel providing the context
     * for the annotation validation is activated.
     * TODO : Remove requirement for this.
     */
    public void activate()
    {
        // Re-runs the check once the response display, whose document locateAnnotationPositions
        // reads, is available.
        checkConfiguration();
    }

    /**
     * Instance of decoder currently associated with actor.
     * This instance must be reused whenever possible to compare decoder queried at the user's choice
     * so to avoid redundant second-stage decoder instances if the user set secondary state but did not act upon it.
     * The decoder here is taken from getDecodersAsNormalizedSequence() which repositions the previously
     * configured "second stage decoder" to the second position of a newly built sequence.
     */
    private IVariableDecoder _second_stage_decoder = IVariableDecoder.NULL_DECODER;

    /** Repository handed to the capture group editor */
    private final Repository _repo;

    /**
     * Passed with the repository to the capture group editor.
     */
    private final HTTPTestCase _testcase;

    /** Activity status message currently reflected in the UI */
    private String _message = null;

    /** Current user state captured from current extractor configuration on applicable response content */
    private CharSequence _result = null;

    /** Current positions by which to annotate source document of HTTP response */
    private ArrayList<RegExExtractorMatch> _match_locations = null;

    /** Whether pattern entered is syntactically correct */
    private boolean _pattern_valid = false;

    /** Regular expression pattern */
    private Text _pattern;

    /** List of hints given suggestions for variable names */
    private Combo _presets;

    /** Sub widget providing UI for selecting among 'recommended variables'. */
    private Composite _preset_box;

    /** Text boxes, labels and associated listeners subject to repeat in a loop */
    private CaptureGroupEditor _capture_groups;

    /** Which occurrence of the pattern match the variables are extracted from */
    private Spinner _instance_counter;

    //  Localized text items for content encoding selection

    /** Select box selecting whether some content decoding should be applied to the primary target group */
    private Combo _decode_content;

    /**
     * Localized strings used both as combo items and as the values compared in selectDecoderMode
     * and wrapDecoder.
     */
    private static final String DECODE_OPTION_NONE = TextFactory.getText ("None");

    private static final String DECODE_OPTION_HTML = TextFactory.getText ("HTMLXML");

    private static final String DECODE_OPTION_JAVASCRIPT = TextFactory.getText ("Javascript");

    /** Select box for choosing among additional decoding/encoding actions */
    private Combo _secondary_conversion;

    /**
     * Indexes into the conversion combo items; the order must match the setItems call in the
     * constructor.
     */
    private static final int CONVERSION_OPTION_NONE = 0;

    private static final int CONVERSION_OPTION_DECODE = 1;

    private static final int CONVERSION_OPTION_ENCODE = 2;

    private static final int DEFAULT_CONVERSION_MODE = CONVERSION_OPTION_DECODE;
}
