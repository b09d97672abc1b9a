package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.UserDefinedNvpParserConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.UserDefinedRegexParserConfiguration;

import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Pane that stacks one editor per kind of parser configuration and shows only the one chosen by
 * setParser. Only that editor holds the pane's listener, so hidden editors never report edits.
 */
public final class ParserConfigurationEditPane extends Composite
    {
    /**
     * Create a {@link ParserConfigurationEditPane}
     *
     * @param parent Parent SWT Container
     * @param style SWT Container style bits
     */
    public ParserConfigurationEditPane(Composite parent,
                                       int style)
        {
        super(parent,
              style);
        // A StackLayout shows only its topControl. setParser sets it, and the pane stays blank
        // until then.
        _stack_layout = new StackLayout();
        setLayout(_stack_layout);
        }

    /**
     * Interface for editing the Configuration of a Parser. Implemented by
     * multiple classes, each of which is specialized to handle a certain
     * type of Configuration.
     */
    public static abstract class ParserConfigurationEditor
        {
        /**
         * Create the UI widgets for this Configuration editor.
         *
         * @param parent SWT Container (Probably the Pane this Editor is in).
         */
        abstract public void createEditor(Composite parent);

        /**
         * Determine whether this Configuration editor can handle the
         * configuration of the supplied Parser.
         *
         * @param p Current Parser
         * @return true if the editor determined it can handle this
         * configuration and should be the 'current' editor.
         */
        abstract public boolean canEdit(Parser p);

        /**
         * Update the configuration editor with the supplied Parser.
         *
         * @param p Current Parser
         */
        abstract public void setConfiguration(Parser p);

        /** Temporary if/until container. */
        protected Composite _editor;

        /**
         * Current listener. Can be null. Subclasses must be aware that
         * it can be null and check.
         */
        protected ParserConfigurationEditListener _listener;
        }

    /**
     * Colletion of all Editors. Used to determine which editor
     * should be 'active' when setParser is called.
     */
    private ParserConfigurationEditor [] _editors =
        {
        new NullParserConfigurationEditor(),
        new NvpParserConfigurationEditor(),
        new RegexParserConfigurationEditor()
        };

    /**
     * The Pane uses a StackLayout to stack the various editors on top
     * of one another and make the top one current.
     */
    private StackLayout _stack_layout;

    /**
     * Null configuration editor. The Null Configuration is used to handle Parsers that
     * do not utilize a Configuration. There is nothing to edit.
     */
    public static class NullParserConfigurationEditor extends ParserConfigurationEditor
        {
        @Override
        public void createEditor(Composite parent)
            {
            // An existing container is reused, so widgets are only added into whatever _editor
            // already holds.
            if (_editor == null)
                _editor = new Composite(parent,
                                        0);
            _editor.setLayout(new GridLayout(1, false));
            _name = new Label(_editor,
                              0);
            _name.setLayoutData(new GridData(SWT.FILL,
                                             SWT.FILL,
                                             true,
                                             true,
                                             1,
                                             1));
            _name.setText(TextFactory.getText("ParserConfigurationEditPane.not_customizable"));
            }

        @Override
        public boolean canEdit(Parser config)
            {
            // A null parser and a parser with no configuration both fall to this editor. The other
            // editors reject both cases, so exactly one editor claims them.
            if (config == null)
                return true;

            if (config.getConfiguration() == null)
                return true;

            return false;
            }

        @Override
        public void setConfiguration(Parser config)
            {
            // Nothing to do. Nothing changes.
            }

        private Label _name;
        }

    /**
     * Editor for configuration objects of the type {@link UserDefinedNvpParserConfiguration}.
     */
    public static class NvpParserConfigurationEditor extends ParserConfigurationEditor
        {
        @Override
        public void createEditor(Composite parent)
            {
            if (_editor == null)
                _editor = new Composite(parent,
                                        0);
            _editor.setLayout(new GridLayout(3, true));
            Label l = new Label(_editor,
                                0);
            l.setLayoutData(new GridData(SWT.BEGINNING,
                                         SWT.BEGINNING,
                                         false,
                                         false,
                                         1,
                                         1));
            l.setText(TextFactory.getText("ParserConfigurationEditPane.name_value_delimiter"));

            _name_value_text = new Text(_editor,
                                        SWT.BORDER);
            _name_value_text.setLayoutData(new GridData(SWT.FILL,
                                                        SWT.BEGINNING,
                                                        true,
                                                        false,
                                                        2,
                                                        1));
            // Only one character is kept, because fireParserEvent uses just the first byte of this
            // field.
            _name_value_text.setTextLimit(1);

            l = new Label(_editor,
                          0);
            l.setLayoutData(new GridData(SWT.BEGINNING,
                                         SWT.BEGINNING,
                                         false,
                                         false,
                                         1,
                                         1));
            l.setText(TextFactory.getText("ParserConfigurationEditPane.field_delimiters"));
            _field_delimiter_text = new Text(_editor,
                                             SWT.BORDER);
            _field_delimiter_text.setLayoutData(new GridData(SWT.FILL,
                                                             SWT.BEGINNING,
                                                             true,
                                                             false,
                                                             2,
                                                             1));

            // Every keystroke in either field rebuilds the configuration and sends a new Parser to
            // the listener.
            _name_value_text.addModifyListener(new ModifyListener()
                {
                @Override
                public void modifyText(ModifyEvent e)
                    {
                    fireParserEvent();
                    }
                });

            _field_delimiter_text.addModifyListener(new ModifyListener()
                {
                @Override
                public void modifyText(ModifyEvent e)
                    {
                    fireParserEvent();
                    }
                });
            }

        @Override
        public boolean canEdit(Parser config)
            {
            if (config == null)
                return false;

            // A null configuration fails instanceof, so this editor never claims a parser that the
            // null editor handles.
            if (config.getConfiguration() instanceof UserDefinedNvpParserConfiguration)
                return true;

            return false;
            }

        @Override
        public void setConfiguration(Parser untyped_config)
            {
            // setText raises ModifyEvent. The listener is detached while loading so that loading
            // is not reported as a user edit, and it is restored afterwards.
            ParserConfigurationEditListener save_listener = _listener;
            _listener = null;

            // This cast relies on canEdit having accepted this parser. setParser guarantees that.
            UserDefinedNvpParserConfiguration config = (UserDefinedNvpParserConfiguration) untyped_config.getConfiguration();

            // The delimiter is cast to char and made into a one-character string, so a delimiter
            // of '=' shows as "=".
            String new_nvp = ""+(char) (config.getNvpDelimiter());
            // Text is only replaced when it differs, which leaves the caret and selection alone
            // when nothing changed.
            if (!new_nvp.equals(_name_value_text.getText()))
                _name_value_text.setText(new_nvp);

            if (!new String(config.getFieldDelimiters()).equals(_field_delimiter_text.getText()))
                _field_delimiter_text.setText(new String(config.getFieldDelimiters()));

            _listener = save_listener;
            }

        private void fireParserEvent()
            {
            if (_listener==null)
                return;

            // An empty delimiter field sends nothing, because the byte at index 0 below would not
            // exist. An empty field-delimiter list is still sent.
            if (_name_value_text.getText().length() <= 0)
                return;

            // getBytes() uses the platform default charset. Only the first byte of the name-value
            // text becomes the delimiter.
            _listener.parserConfigurationEdited(new UserDefinedNvpParserConfiguration(_field_delimiter_text.getText().getBytes(),
                                                                                      _name_value_text.getText().getBytes()[0])
                                                    .construct());
            }

        /** Control that holds the character used to separate name-value pairs in an entry. */
        private Text _name_value_text;

        /** Control that holds the list of characters used to separate *entries* from one another.  */
        private Text _field_delimiter_text;
        }

    /**
     * Editor for a Regular Expression based Parser. As it currently stands,
     * it allows any old expression to be entered.
     */
    public static class RegexParserConfigurationEditor extends ParserConfigurationEditor
        {
        @Override
        public void createEditor(Composite parent)
            {
            if (_editor == null)
                _editor = new Composite(parent,
                                        0);
            _editor.setLayout(new GridLayout(3, true));
            Label l = new Label(_editor,
                                0);
            l.setLayoutData(new GridData(SWT.BEGINNING,
                                         SWT.BEGINNING,
                                         false,
                                         false,
                                         1,
                                         1));
            l.setText(TextFactory.getText("ParserConfigurationEditPane.regex_pattern"));

            _pattern = new Text(_editor,
                                SWT.BORDER);
            _pattern.setLayoutData(new GridData(SWT.FILL,
                                                SWT.BEGINNING,
                                                true,
                                                false,
                                                2,
                                                1));

            _error_report_line = new Label(_editor,
                                           0);
            _error_report_line.setLayoutData(new GridData(SWT.FILL,
                                                          SWT.BEGINNING,
                                                          true,
                                                          false,
                                                          3,
                                                          1));

            _pattern.addModifyListener(new ModifyListener()
                {
                @Override
                public void modifyText(ModifyEvent e)
                    {
                    fireParserEvent();
                    }
                });
            }

        /**
         * Runs on every pattern change. With no listener set, the pattern is not checked and the
         * error label keeps its old text.
         */
        private void fireParserEvent()
            {
            if (_listener == null)
                return;

            try
                {
                // A pattern that fails to compile throws before the listener is called, so the
                // listener keeps the last Parser that compiled.
                UserDefinedRegexParserConfiguration config = new UserDefinedRegexParserConfiguration(_pattern.getText());
                // The error text is cleared only after the pattern has compiled.
                _error_report_line.setText("");
                _listener.parserConfigurationEdited(config.construct());
                }
            catch (final PatternSyntaxException e)
                {
                _error_report_line.setText(TextFactory.getText("ParserConfigurationEditPane.regex_does_not_compile"));
                }
            }

        @Override
        public boolean canEdit(Parser config)
            {
            if (config == null)
                return false;

            if (config.getConfiguration() instanceof UserDefinedRegexParserConfiguration)
                return true;

            return false;
            }

        @Override
        public void setConfiguration(Parser untyped_config)
            {
            // The listener is detached so that loading the stored pattern is not reported back as
            // an edit.
            ParserConfigurationEditListener save_listener = _listener;
            _listener = null;

            UserDefinedRegexParserConfiguration config = (UserDefinedRegexParserConfiguration) untyped_config.getConfiguration();
            if (!config.getPattern().equals(_pattern.getText()))
                _pattern.setText(config.getPattern());

            _listener = save_listener;
            }

        /**
         * Control used to enter the Regex pattern.
         */
        private Text _pattern;

        /**
         * Label used to display compilation errors on the regex pattern. Updated
         * on each {@link #fireParserEvent()} invocation.
         */
        private Label _error_report_line;
        }

    /**
     * Interface for classes interested in knowing when the contents
     * of a {@link ParserConfigurationEditPane} change.
     */
    public static interface ParserConfigurationEditListener
        {
        /**
         * This event is fired when the contents of a {@link ParserConfigurationEditPane}
         * change. Do not keep a reference to the 'config' object. It may be regenerated
         * on each callback. Extract the information you need at the time of the call.
         *
         * @param config Updated Parser.
         */
        void parserConfigurationEdited(Parser config);
        }

    /**
     * Set a listener. Listener can be null.
     *
     * @param listener Class to notify when the editable fields colletively
     * cause the {@link ParserConfigurationEditPane} to generate a new
     * Parser.
     */
    public void setListener(ParserConfigurationEditListener listener)
        {
        // Only the current editor receives the listener now. Other editors get it when setParser
        // makes them current.
        _listener = listener;
        if (_current_editor != null)
            _current_editor._listener = listener;
        }

    /**
     * Shows the first editor whose canEdit accepts p and builds its widgets on first use. Its
     * configuration is loaded before it takes the listener. If no editor accepts p, the pane is
     * left as it was.
     */
    public void setParser(Parser p)
        {
        for (ParserConfigurationEditor editor : _editors)
            {
            if (!editor.canEdit(p))
                continue;

            if (editor._editor == null)
                editor.createEditor(this); // This will set _editor.
            editor.setConfiguration(p);

            _stack_layout.topControl = editor._editor;

            // The previous editor is detached so that its hidden widgets cannot report edits.
            if (_current_editor!=null)
                _current_editor._listener = null;
            _current_editor = editor;
            _current_editor._listener = _listener;

            // StackLayout only changes the visible control during layout.
            layout();
            break;
            }
        }

    private ParserConfigurationEditListener _listener = null;

    private ParserConfigurationEditor _current_editor = null;
    }
